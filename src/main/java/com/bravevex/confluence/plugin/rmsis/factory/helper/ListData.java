/*
 * Serializable record of everything needed to run a list request later: the REST path, the unique
 * id, the column selection, the request parameters, the dynamic flag, the result processor and the
 * HTTP method. DefaultListMacro fills it through the nested builder and stores it in
 * LazyListStoreFactory under a fresh uuid, so the fetch can be carried out after the page has
 * first rendered. The constructor and setters keep the references they are given and copy nothing,
 * so later changes to a passed list or map show through here.
 */
package com.bravevex.confluence.plugin.rmsis.factory.helper;

import com.atlassian.sal.api.net.Request;
import com.bravevex.confluence.plugin.rmsis.processors.ListProcessor;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ListData implements Serializable {
    private String restURL;
    /**
     * In DefaultListMacro this is the macro's unique_id parameter with the page id appended. It is
     * the Bandana key under which a static response is saved.
     */
    private String uniqueId;
    private boolean displayAllColumns;
    /**
     * Holds the requested column names, with the whitespace around each comma removed: "Key ,
     * Summary" becomes ["Key", "Summary"]. It is an empty list when displayAllColumns is true.
     */
    private List<String> columnsList;
    /**
     * In DefaultListMacro this holds projectKey, filterName, tableName and a timestamp taken when
     * the page rendered, so a deferred run sends that earlier timestamp.
     */
    private Map<String, String> postParams;
    /**
     * When false, a response saved in Bandana under uniqueId is reused instead of fetching a new
     * one.
     */
    private boolean isDynamicContent;
    private ListProcessor processor;
    private Request.MethodType method;

    public ListData(String restURL, String uniqueId, boolean displayAllColumns, List<String> columnsList, Map<String, String> postParams, boolean isDynamicContent, ListProcessor processor, Request.MethodType method){
        this.restURL = restURL;
        this.uniqueId = uniqueId;
        this.displayAllColumns = displayAllColumns;
        this.columnsList = columnsList;
        this.postParams = postParams;
        this.isDynamicContent = isDynamicContent;
        this.processor = processor;
        this.method = method;
    }

    public String getRestURL() {
        return restURL;
    }

    public void setRestURL(String restURL) {
        this.restURL = restURL;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public boolean isDisplayAllColumns() {
        return displayAllColumns;
    }

    public void setDisplayAllColumns(boolean displayAllColumns) {
        this.displayAllColumns = displayAllColumns;
    }

    public List<String> getColumnsList() {
        return columnsList;
    }

    public void setColumnsList(List<String> columnsList) {
        this.columnsList = columnsList;
    }

    public Map<String, String> getPostParams() {
        return postParams;
    }

    public void setPostParams(Map<String, String> postParams) {
        this.postParams = postParams;
    }

    public boolean isDynamicContent() {
        return isDynamicContent;
    }

    public void setDynamicContent(boolean dynamicContent) {
        isDynamicContent = dynamicContent;
    }

    public ListProcessor getProcessor() {
        return processor;
    }

    public void setProcessor(ListProcessor processor) {
        this.processor = processor;
    }

    public Request.MethodType getMethod() {
        return method;
    }

    public void setMethod(Request.MethodType method) {
        this.method = method;
    }

    /**
     * Each setter returns the builder so calls can be chained. Fields left unset reach the
     * constructor as null, or as false for the booleans.
     */
    public static class ListDataBuilder{
        private String restURL;
        private String uniqueId;
        private boolean displayAllColumns;
        private List<String> columnsList;
        private Map<String, String> postParams;
        private boolean isDynamicContent;
        private ListProcessor processor;
        private Request.MethodType method;

        public ListDataBuilder setRestURL(String restURL) {
            this.restURL = restURL;
            return this;
        }

        public ListDataBuilder setUniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public ListDataBuilder setDisplayAllColumns(boolean displayAllColumns) {
            this.displayAllColumns = displayAllColumns;
            return this;
        }

        public ListDataBuilder setColumnsList(List<String> columnsList) {
            this.columnsList = columnsList;
            return this;
        }

        public ListDataBuilder setPostParams(Map<String, String> postParams) {
            this.postParams = postParams;
            return this;
        }

        public ListDataBuilder setIsDynamicContent(boolean isDynamicContent) {
            this.isDynamicContent = isDynamicContent;
            return this;
        }

        public ListDataBuilder setProcessor(ListProcessor processor) {
            this.processor = processor;
            return this;
        }

        public ListDataBuilder setMethod(Request.MethodType method) {
            this.method = method;
            return this;
        }

        public ListData build(){
            return new ListData(restURL, uniqueId, displayAllColumns, columnsList, postParams, isDynamicContent, processor, method);
        }
    }
}
