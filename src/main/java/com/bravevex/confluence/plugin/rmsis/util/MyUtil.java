/*
 * Static helpers for building request data and finding the primary Jira application link. Both
 * POST-data builders merge the caller's parameters with the plugin version values and a fresh
 * random token from getRequestConstants. One returns a URL-encoded form string and the other
 * returns a map. normalizeUrl and getUUID are small independent helpers.
 */
package com.bravevex.confluence.plugin.rmsis.util;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.bravevex.confluence.plugin.rmsis.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MyUtil {

	
	/**
	 * Builds a new map on each call, so the random entry differs between calls, while the version
	 * entries come from Constants.
	 */
	private static Map<String, String> getRequestConstants() {
		Map <String, String> map = new HashMap<String, String>();		
		map.put("pluginVersion", Constants.PLUGIN_VERSION);
		map.put("rmsisStartVersion", Constants.RMSIS_START_VERSION);
		map.put("rmsisEndVersion", Constants.RMSIS_END_VERSION);
		map.put("random", UUID.randomUUID().toString().replaceAll("-", ""));
		
		return map;
	}
	
	private static String getRequestConstants(boolean hasPreData) throws UnsupportedEncodingException {
		StringBuilder data = new StringBuilder();
        boolean first = true;
		Map <String, String> map = getRequestConstants();
		
		for(Map.Entry<String,String> entry : map.entrySet()) {
            // A separator goes before every pair except the first, unless text already precedes
            // this output. With hasPreData true, the result starts with "&".
            if (!first || hasPreData) {
                data.append("&");
            }
            data.append(entry.getKey());
            data.append("=");
            data.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            first = false;
		}
		
		return data.toString();
	}
	
    public static String getPostData(Map<String, String> postParams) throws UnsupportedEncodingException {
        StringBuilder data = new StringBuilder();
        boolean first = true;
        for (String key : postParams.keySet()) {
            if (!first) {
                data.append("&");
            }
            data.append(key);
            data.append("=");
            data.append(URLEncoder.encode(postParams.get(key), "UTF-8"));
            first = false;
        }
        
        // Appends the constants, with a leading "&" only when caller pairs were written. For an
        // empty postParams, the result holds just the constants.
        data.append(MyUtil.getRequestConstants(!data.toString().equals("")));
        
        return data.toString();
    }
    
    public static Map<String, String> getPostDataSerialized(Map<String, String> postParams) throws UnsupportedEncodingException {
    	Map<String, String> map = new HashMap<String, String>();
        // Caller values are copied as given, while the constant values below are URL-encoded. A
        // caller key equal to a constant name is overwritten by the constant.
        for (String key : postParams.keySet()) {        	
        	map.put(key, postParams.get(key));
        }
        
        Map <String, String> constants = getRequestConstants();
		
		for(Map.Entry<String,String> entry : constants.entrySet()) {
			map.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
        
        
        return map;
    }

    public static String normalizeUrl(URI uri) {
        String url = uri.toString();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
    
    public static ApplicationLink getPrimaryJiraApplink(ApplicationLinkService appLinkService) {
		Iterable<ApplicationLink> applicationLinks = appLinkService.getApplicationLinks(JiraApplicationType.class);
		
		for (ApplicationLink applicationLink : applicationLinks) {
			if (applicationLink.isPrimary()) {
				return applicationLink;
			}
		}
		
		// Reached when no Jira link is marked primary, including when none exists, so callers must
		// handle null.
		return null;
    }
    
    public static String getUUID() {
    	return UUID.randomUUID().toString().replaceAll("-", "");
    }

}
