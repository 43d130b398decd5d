// Stand-in for RMsis, the requirements manager inside JIRA, which can't be had here: a JDK HttpServer on
// localhost that answers the REST calls the plug-in makes, each answer computed from the data file loaded
// at start (stubs/rmsis-data.json) and kept in memory. Every answer is JSON {"result": {...}}; unknown
// input answers {"result": {"hasErrors": true, "error": "..."}}; an unknown path answers 404.
package stubs.rmsis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single synchronized handler serves one request at a time: it merges parameters from the query
 * string and the form body (a body value replaces a query value of the same name), picks the
 * answer by method and path, and wraps it under "result". Lookups that fail throw
 * IllegalArgumentException, which the handler turns into the error result with status 200. A
 * created requirement is appended to its project's array in the loaded data, so later key, filter
 * and report calls see it until the server stops; nothing is written back to the file.
 */
public class RMsisServer {
    private static final String API = "/rest/service/1.0/";
    private static final List<String> TABLES = Arrays.asList("PLANNED_TABLE", "UNPLANNED_TABLE", "RELEASES_TABLE",
            "TRACEABILITY_TABLE", "REVERSE_TRACEABILITY_TABLE", "TEST_CASES_TABLE", "TEST_RUNS_TABLE");
    // the fields every requirement carries, empty until they are set in RMsis
    private static final List<String> REQUIRED_FIELDS = Arrays.asList("description", "priority", "release",
            "feasibility", "status", "criticality", "technicalRisk");

    private final HttpServer server;
    private final JSONArray projects;

    private RMsisServer(int port, String dataFile) throws IOException {
        projects = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getJSONArray("projects");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on the given port (0: any free port) with the given data file. */
    public static RMsisServer start(int port, String dataFile) throws IOException {
        RMsisServer rmsis = new RMsisServer(port, dataFile);
        rmsis.server.start();
        return rmsis;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8), params);
        JSONObject result;
        try {
            switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                case "GET " + API + "project/list":
                    result = projectList();
                    break;
                case "GET " + API + "requirement/getByKey":
                    result = requirement(params.get("requirementKey"), params.get("version"));
                    break;
                case "POST " + API + "requirement/create":
                    result = create(params.get("projectKey"), params.get("summary"), params.get("description"));
                    break;
                case "GET " + API + "rm/getFilteredData":
                    result = filteredData(params.get("projectKey"), params.get("filterName"), params.get("tableName"));
                    break;
                case "GET " + API + "requirement/getReport":
                    result = report(params.get("projectKey"), params.get("reportName"));
                    break;
                default:
                    send(exchange, 404, "{}");
                    return;
            }
        } catch (IllegalArgumentException e) {
            result = new JSONObject().put("hasErrors", true).put("error", e.getMessage());
        }
        send(exchange, 200, new JSONObject().put("result", result).toString());
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (null == query || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject projectList() {
        JSONArray list = new JSONArray();
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.getJSONObject(i);
            list.put(new JSONObject().put("id", project.getLong("id")).put("name", project.getString("name"))
                    .put("projectKey", project.getString("projectKey")));
        }
        return new JSONObject().put("projectList", list);
    }

    private JSONObject project(String projectKey) {
        for (int i = 0; i < projects.length(); i++) {
            if (projects.getJSONObject(i).getString("projectKey").equals(projectKey)) {
                return projects.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("Project " + projectKey + " not found");
    }

    /** The given version of the requirement, else its highest. */
    private JSONObject requirement(String key, String version) {
        JSONObject found = null;
        for (int i = 0; i < projects.length(); i++) {
            JSONArray requirements = projects.getJSONObject(i).getJSONArray("requirements");
            for (int j = 0; j < requirements.length(); j++) {
                JSONObject requirement = requirements.getJSONObject(j);
                int v = requirement.getInt("version");
                if (requirement.getString("key").equals(key) && (null == version ? null == found
                        || v > found.getInt("version") : String.valueOf(v).equals(version))) {
                    found = requirement;
                }
            }
        }
        if (null == found) {
            throw new IllegalArgumentException("Requirement " + key + (null == version ? "" : " version " + version) + " not found");
        }
        return new JSONObject().put("requirement", found);
    }

    /** Adds a requirement with the project's next key. */
    private JSONObject create(String projectKey, String summary, String description) {
        JSONArray requirements = project(projectKey).getJSONArray("requirements");
        long id = 0;
        int number = 0;
        for (int i = 0; i < projects.length(); i++) {
            JSONArray all = projects.getJSONObject(i).getJSONArray("requirements");
            for (int j = 0; j < all.length(); j++) {
                id = Math.max(id, all.getJSONObject(j).getLong("id"));
            }
        }
        for (int j = 0; j < requirements.length(); j++) {
            String key = requirements.getJSONObject(j).getString("key");
            number = Math.max(number, Integer.parseInt(key.substring(key.lastIndexOf("-R") + 2)));
        }
        JSONObject requirement = new JSONObject();
        for (String field : REQUIRED_FIELDS) {
            requirement.put(field, "");
        }
        String now = new Date().toString();
        String key = projectKey + "-R" + (number + 1);
        requirement.put("id", id + 1).put("version", 1).put("key", key).put("text", summary)
                .put("description", null == description ? "" : description).put("createdAt", now).put("updatedAt", now);
        requirements.put(requirement);
        return new JSONObject().put("requirement",
                new JSONObject().put("id", id + 1).put("requirementKey", key).put("text", summary));
    }

    /** The table's rows whose cells equal every value of the named filter. */
    private JSONObject filteredData(String projectKey, String filterName, String tableName) {
        JSONObject project = project(projectKey);
        if (!TABLES.contains(tableName)) {
            throw new IllegalArgumentException("Table " + tableName + " not found");
        }
        JSONObject filter = project.getJSONObject("filters").optJSONObject(filterName);
        if (null == filter) {
            throw new IllegalArgumentException("Filter " + filterName + " not found");
        }
        JSONObject table = project.getJSONObject("tables").optJSONObject(tableName);
        JSONArray columns = null == table ? new JSONArray() : table.getJSONArray("columns");
        JSONArray data = new JSONArray();
        for (Object row : null == table ? new JSONArray() : table.getJSONArray("data")) {
            boolean meets = true;
            for (String column : filter.keySet()) {
                meets &= filter.getString(column).equals(((JSONObject) row).optString(column));
            }
            if (meets) {
                data.put(row);
            }
        }
        return new JSONObject().put("columns", columns).put("data", data);
    }

    /** One row per value of the report's column in its table, with its count. */
    private JSONObject report(String projectKey, String reportName) {
        JSONObject project = project(projectKey);
        JSONObject report = project.getJSONObject("reports").optJSONObject(reportName);
        if (null == report) {
            throw new IllegalArgumentException("Report " + reportName + " not found");
        }
        String groupBy = report.getString("groupBy");
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        JSONObject table = project.getJSONObject("tables").getJSONObject(report.getString("table"));
        for (Object row : table.getJSONArray("data")) {
            String value = ((JSONObject) row).optString(groupBy);
            counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
        }
        JSONArray content = new JSONArray();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            content.put(new JSONObject().put(groupBy, count.getKey()).put("Count", count.getValue()));
        }
        return new JSONObject().put("reportColumns", new JSONArray().put(groupBy).put("Count")).put("reportContent", content);
    }
}
