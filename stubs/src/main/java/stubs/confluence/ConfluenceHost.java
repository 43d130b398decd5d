// Stand-in for the Confluence server that this plug-in runs in, which can't be had here. main starts the
// RMsis stand-in, then Jetty with the plug-in loaded from its descriptor (see Plugin):
//   GET /pages/{pageId}/{macroName}?<macro parameters>  a page view of the macro, with the reserved
//       parameters outputType (default display), body and schemaVersion (default the macro's own; a lower
//       one runs the macro's migrator first)
//   /rest/<path>/<version>/*                           the plug-in's REST resources
//   GET /download/resources/<plugin key>:<resource key>/<name>  its atl.general web resources
// Settings (system properties): confluence.port 8090, rmsis.port 8091, rmsis.url http://localhost:<rmsis.port>
// (empty: no application link), rmsis.data stubs/rmsis-data.json, confluence.pages 1,2.
package stubs.confluence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.xhtml.MacroMigration;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import stubs.rmsis.RMsisServer;

public class ConfluenceHost {
    private static final List<String> RESERVED = Arrays.asList("outputType", "body", "schemaVersion");

    public static void main(String[] args) throws Exception {
        RMsisServer rmsis = RMsisServer.start(Integer.getInteger("rmsis.port", 8091),
                System.getProperty("rmsis.data", "stubs/rmsis-data.json"));
        Server server = start(Integer.getInteger("confluence.port", 8090),
                System.getProperty("rmsis.url", "http://localhost:" + rmsis.getPort()),
                System.getProperty("confluence.pages", "1,2"));
        System.out.println("Confluence stand-in at " + server.getURI() + ", RMsis stand-in on port " + rmsis.getPort());
        server.join();
    }

    /** Starts the host on localhost at the given port (0: any free port), the primary JIRA link to rmsisUrl. */
    public static Server start(int port, String rmsisUrl, String pageIds) throws Exception {
        PageManager pageManager = new InMemoryComponents.Pages(pageIds);
        Plugin plugin = new Plugin(Arrays.<Object>asList(new InMemoryComponents.Bandana(), new InMemoryComponents.Caches(),
                pageManager, new InMemoryComponents.ContentProperties(), new InMemoryComponents.Permissions(),
                PrimaryJiraLink.service(rmsisUrl)));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new PageView(plugin, pageManager)), "/pages/*");
        context.addServlet(new ServletHolder(new WebResources(plugin)), "/download/resources/*");
        for (Map.Entry<String, HttpServlet> rest : plugin.restServlets.entrySet()) {
            context.addServlet(new ServletHolder(rest.getValue()), rest.getKey());
        }
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    private static class PageView extends HttpServlet {
        private final Plugin plugin;
        private final PageManager pageManager;

        PageView(Plugin plugin, PageManager pageManager) {
            this.plugin = plugin;
            this.pageManager = pageManager;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String[] path = String.valueOf(request.getPathInfo()).split("/");
            final Page page = path.length == 3 && path[1].matches("\\d+") ? pageManager.getPage(Long.parseLong(path[1])) : null;
            String name = path.length == 3 ? path[2] : "";
            Macro macro = plugin.macros.get(name);
            if (null == page || null == macro) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            Map<String, String> params = new LinkedHashMap<String, String>();
            for (String param : request.getParameterMap().keySet()) {
                if (!RESERVED.contains(param)) {
                    params.put(param, request.getParameter(param));
                }
            }
            final String outputType = null == request.getParameter("outputType") ? "display" : request.getParameter("outputType");
            String body = null == request.getParameter("body") ? "" : request.getParameter("body");
            int schemaVersion = null == request.getParameter("schemaVersion") ? plugin.schemaVersions.get(name)
                    : Integer.parseInt(request.getParameter("schemaVersion"));
            ConversionContext context = new ConversionContext() {
                @Override
                public ContentEntityObject getEntity() {
                    return page;
                }

                @Override
                public String getOutputType() {
                    return outputType;
                }
            };
            MacroMigration migrator = plugin.migrators.get(name);
            if (schemaVersion < plugin.schemaVersions.get(name) && null != migrator) {
                MacroDefinition definition = migrator.migrate(new MacroDefinition(params, schemaVersion), context);
                params = definition.getParameters();
                schemaVersion = definition.getSchemaVersion();
            }
            String output;
            try {
                output = macro.execute(params, body, context);
            } catch (MacroExecutionException e) {
                output = "<div class=\"error\">Error rendering macro '" + name + "': " + e.getMessage() + "</div>";
            }
            StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">"
                    + "<meta name=\"ajs-context-path\" content=\"\"><title>Page " + page.getId() + "</title>\n");
            // Each atl.general resource gets a script tag, whatever its type, unlike Confluence,
            // which batches web resources and links style sheets with link tags.
            for (String resource : plugin.generalResources.keySet()) {
                html.append("<script src=\"/download/resources/").append(plugin.key).append(':').append(resource).append("\"></script>\n");
            }
            StringBuilder parameters = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                parameters.append(parameters.length() == 0 ? "" : "|").append(param.getKey()).append('=').append(param.getValue());
            }
            html.append("</head><body>\n<div class=\"wiki-content\" data-macro-name=\"").append(name)
                    .append("\" data-macro-schema-version=\"").append(schemaVersion).append("\" data-macro-parameters=\"")
                    .append(StringEscapeUtils.escapeHtml(parameters.toString())).append("\">\n").append(output)
                    .append("\n</div>\n</body></html>\n");
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(html.toString());
        }
    }

    private static class WebResources extends HttpServlet {
        private final Plugin plugin;

        WebResources(Plugin plugin) {
            this.plugin = plugin;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String prefix = "/" + plugin.key + ":";
            String path = String.valueOf(request.getPathInfo());
            String location = path.startsWith(prefix) ? plugin.generalResources.get(path.substring(prefix.length())) : null;
            if (null == location) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Anything not ending in .js is served as plain text, so a style sheet arrives as
            // text/plain, unlike Confluence, which serves CSS as text/css.
            response.setContentType(location.endsWith(".js") ? "application/javascript;charset=UTF-8" : "text/plain;charset=UTF-8");
            try (InputStream in = ConfluenceHost.class.getResourceAsStream("/" + location)) {
                IOUtils.copy(in, response.getOutputStream());
            }
        }
    }
}
