/*
 * Parses a JSON response text once, in the constructor, and exposes whether it reports an error,
 * the error text and the nested result object. The text is expected to be an object holding a
 * "result" object. When the text does not parse or lacks that object, the instance is marked as
 * failed, and if a status_code is present the error names it. Otherwise the error state comes from
 * the result's hasErrors and error fields.
 */
package com.bravevex.confluence.plugin.rmsis.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RMsisJSON {

    private static final Logger LOG = LoggerFactory.getLogger(RMsisJSON.class);
    private static final String PARSE_EXP = "An error occurred while parsing JIRA response";
    private static final String DEFAULT_ERROR = "There is an error in response";
    private static final String JIRA_STATUS_ERROR = "JIRA server return status code: ";
    private static final String RESULT_KEY = "result";
    private static final String HAS_ERROR_KEY = "hasErrors";
    private static final String ERROR_KEY = "error";
    private static final String STATUS_CODE_KEY = "status_code";

    private JSONObject jsonObject;
    private JSONObject resultObject;
    private Boolean hasError = false;
    private String error;
    private String statusCode;


    public RMsisJSON(String jsonString) {

        setJsonObject(jsonString);
    }

    public Boolean hasError() {

        return this.hasError;
    }

    public String getError() {

        return this.error;
    }

    public JSONObject getResultObject() {
        return resultObject;
    }

    private void setJsonObject(String jsonString) {

        try {

            this.jsonObject = new JSONObject(jsonString);
            // If getJSONObject throws here because "result" is missing or not an object,
            // validateResultObject is skipped and the catch marks a parse error even though the
            // text parsed.
            setResultObject();
            validateResultObject();

        } catch (JSONException je) {

            this.hasError = true;
            this.error = PARSE_EXP;
            checkForStatusCode();
            LOG.error(je.getMessage(), je);
        }
    }

    private void setResultObject() throws JSONException {

        this.resultObject = this.jsonObject.getJSONObject(RESULT_KEY);
    }

    /**
     * Replaces the parse error with the status code sent by the server, if any.
     */
    private void checkForStatusCode() {

        // Null when the text itself could not be parsed, which leaves the generic parse message in
        // place.
        if (this.jsonObject == null) {
            return;
        }

        try {
                this.statusCode = this.jsonObject.getString(STATUS_CODE_KEY);
                this.error = JIRA_STATUS_ERROR + this.statusCode;
        } catch (JSONException je) {

            LOG.error(je.getMessage(), je);
        }
    }

    private void validateResultObject() {

        try {

            // A missing hasErrors reads as false.
            this.hasError = this.resultObject.optBoolean(HAS_ERROR_KEY);

        } catch (JSONException je) {

            LOG.error(je.getMessage(), je);
            this.hasError = false;
        }

        if (this.hasError) {
            try {

                // Falls back to the default message when the result has no error field, so
                // {"hasErrors":true} gives "There is an error in response".
                this.error = this.resultObject.optString(ERROR_KEY, DEFAULT_ERROR);

            } catch (Exception je) {

                LOG.error(je.getMessage(), je);
                this.error = DEFAULT_ERROR;
            }

        }
    }
}
