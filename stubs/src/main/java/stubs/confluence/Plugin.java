// Part of the Confluence stand-in host: loads the plug-in as Confluence does, from the atlassian-plugin.xml
// on the classpath. Each xhtml-macro, macro-migrator and REST resource is created from its class by
// constructor injection of the host's components; REST resources anew for each request, as Jersey does.
package stubs.confluence;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.xhtml.MacroMigration;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class Plugin {
    final String key;
    final Map<String, Macro> macros = new HashMap<String, Macro>();
    final Map<String, Integer> schemaVersions = new HashMap<String, Integer>();
    final Map<String, MacroMigration> migrators = new HashMap<String, MacroMigration>();
    /** REST servlets by the path they are served at, /rest/path/version/* */
    final Map<String, HttpServlet> restServlets = new LinkedHashMap<String, HttpServlet>();
    /** atl.general web resources: "resource key/name" to their location on the classpath */
    final Map<String, String> generalResources = new LinkedHashMap<String, String>();
    private final List<Object> components;

    Plugin(List<Object> components) throws Exception {
        this.components = components;
        Element root;
        try (InputStream in = Plugin.class.getResourceAsStream("/atlassian-plugin.xml")) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        key = root.getAttribute("key");
        // Only xhtml-macro, macro-migrator, rest and web-resource modules are read, and only the
        // atl.general context of the last. Any other module in the descriptor is ignored, unlike
        // Confluence, which loads every module type it supports.
        for (Element macro : elements(root, "xhtml-macro")) {
            macros.put(macro.getAttribute("name"), (Macro) create(Class.forName(macro.getAttribute("class"))));
            String version = macro.getAttribute("schema-version");
            schemaVersions.put(macro.getAttribute("name"), version.isEmpty() ? 1 : Integer.parseInt(version));
        }
        for (Element migrator : elements(root, "macro-migrator")) {
            migrators.put(migrator.getAttribute("macro-name"), (MacroMigration) create(Class.forName(migrator.getAttribute("class"))));
        }
        for (Element rest : elements(root, "rest")) {
            List<Element> packages = elements(rest, "package");
            String[] names = new String[packages.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = packages.get(i).getTextContent().trim();
            }
            restServlets.put("/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*", restServlet(names));
        }
        for (Element webResource : elements(root, "web-resource")) {
            for (Element context : elements(webResource, "context")) {
                if ("atl.general".equals(context.getTextContent().trim())) {
                    for (Element resource : elements(webResource, "resource")) {
                        generalResources.put(webResource.getAttribute("key") + "/" + resource.getAttribute("name"),
                                resource.getAttribute("location"));
                    }
                }
            }
        }
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /** A new instance of the class, its constructor's parameters taken from the host's components by type. */
    Object create(Class<?> type) {
        Constructor<?> constructor = type.getConstructors()[0];
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            for (Object component : components) {
                if (parameterTypes[i].isInstance(component)) {
                    // A parameter that no component matches stays null, unlike Confluence's Spring
                    // container, which refuses to create the component. Where several components
                    // match, the last one in the list wins, where Spring would report the
                    // ambiguity.
                    arguments[i] = component;
                }
            }
        }
        try {
            return constructor.newInstance(arguments);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    /** Jersey for the packages of a rest module, JSON written by Jackson from the JAXB annotations. */
    private HttpServlet restServlet(String[] packages) {
        PackagesResourceConfig config = new PackagesResourceConfig(packages);
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        return new ServletContainer(config) {
            @Override
            protected void initiate(ResourceConfig rc, WebApplication wa) {
                wa.initiate(rc, new IoCComponentProviderFactory() {
                    @Override
                    public IoCComponentProvider getComponentProvider(Class<?> c) {
                        return getComponentProvider(null, c);
                    }

                    @Override
                    public IoCComponentProvider getComponentProvider(ComponentContext cc, final Class<?> c) {
                        if (null == c.getAnnotation(Path.class)) {
                            return null;
                        }
                        return new IoCInstantiatedComponentProvider() {
                            @Override
                            public Object getInstance() {
                                return Plugin.this.create(c);
                            }

                            @Override
                            public Object getInjectableInstance(Object o) {
                                return o;
                            }
                        };
                    }
                });
            }
        };
    }
}
