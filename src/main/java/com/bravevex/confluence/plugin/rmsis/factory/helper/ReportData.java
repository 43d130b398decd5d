/*
 * Serializable holder for a report request that is to be run later: the REST path, the request
 * parameters, the processor that formats the response, and the HTTP method. It is built through
 * the nested builder and is the value type stored by LazyReportStoreFactory. The constructor and
 * setters keep the references they are given, so a map passed in stays shared with the caller.
 */
package com.bravevex.confluence.plugin.rmsis.factory.helper;

import com.atlassian.sal.api.net.Request;
import com.bravevex.confluence.plugin.rmsis.processors.ReportProcessor;

import java.io.Serializable;
import java.util.Map;

public class ReportData implements Serializable {
    private String restURL;
    private Map<String, String> postParams;
    private ReportProcessor processor;
    private Request.MethodType method;

    public ReportData(String restURL, Map<String, String> postParams, ReportProcessor processor, Request.MethodType method) {
        this.restURL = restURL;
        this.postParams = postParams;
        this.processor = processor;
        this.method = method;
    }

    public String getRestURL() {
        return restURL;
    }

    public void setRestURL(String restURL) {
        this.restURL = restURL;
    }

    public Map<String, String> getPostParams() {
        return postParams;
    }

    public void setPostParams(Map<String, String> postParams) {
        this.postParams = postParams;
    }

    public ReportProcessor getProcessor() {
        return processor;
    }

    public void setProcessor(ReportProcessor processor) {
        this.processor = processor;
    }

    public Request.MethodType getMethod() {
        return method;
    }

    public void setMethod(Request.MethodType method) {
        this.method = method;
    }

    /**
     * The chained setters return this builder. Any field that is never set reaches the ReportData
     * constructor as null.
     */
    public static class ReportDataBuilder{
        private String restURL;
        private Map<String, String> postParams;
        private ReportProcessor processor;
        private Request.MethodType method;

        public ReportDataBuilder setRestURL(String restURL) {
            this.restURL = restURL;
            return this;
        }

        public ReportDataBuilder setPostParams(Map<String, String> postParams) {
            this.postParams = postParams;
            return this;
        }

        public ReportDataBuilder setProcessor(ReportProcessor processor) {
            this.processor = processor;
            return this;
        }

        public ReportDataBuilder setMethod(Request.MethodType method) {
            this.method = method;
            return this;
        }

        public ReportData build(){
            return new ReportData(restURL, postParams, processor, method);
        }
    }
}
