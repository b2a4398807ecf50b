/*
 * Stand-in for FishEye/Crucible, the host that loads this plug-in and can't be had here. It does
 * the host's part and no more: reads atlassian-plugin.xml, registers its own services (plugin
 * settings in memory, Velocity templates from the classpath, resource URLs), creates the
 * descriptor's components, servlets and gutter renderers by constructor autowiring, and serves the
 * servlets under /plugins/servlet/ with embedded Jetty.
 */
package stubs.host;

import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Host {

	private static final Logger LOG = LoggerFactory.getLogger(Host.class);
	private static final String DESCRIPTOR = "atlassian-plugin.xml";
	static final String SERVLET_PATH = "/plugins/servlet";

	private Host() {
	}

	/**
	 * Arguments: the port, then a repository=folder pair for each repository the views show.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, File> repositories = new LinkedHashMap<String, File>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			repositories.put(pair[0], new File(pair[1]));
		}
		start(Integer.parseInt(args[0]), repositories).join();
	}

	public static Server start(int port, Map<String, File> repositories) throws Exception {
		Element plugin;
		try (InputStream in = Host.class.getClassLoader().getResourceAsStream(DESCRIPTOR)) {
			plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		registerServices(beans);

		ServletContextHandler context = new ServletContextHandler();
		Map<String, String> servlets = new LinkedHashMap<String, String>();
		NodeList modules = plugin.getChildNodes();
		for (int i = 0; i < modules.getLength(); i++) {
			Node node = modules.item(i);
			if (!(node instanceof Element) || !((Element) node).hasAttribute("class")) {
				continue;
			}
			Element module = (Element) node;
			String key = module.getAttribute("key");
			beans.registerBeanDefinition(key, new RootBeanDefinition(Class.forName(module.getAttribute("class")),
					AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
			if ("servlet".equals(module.getTagName())) {
				servlets.put(key, module.getElementsByTagName("url-pattern").item(0).getTextContent().trim());
			}
		}
		for (Map.Entry<String, String> servlet : servlets.entrySet()) {
			context.addServlet(new ServletHolder((Servlet) beans.getBean(servlet.getKey())), SERVLET_PATH + servlet.getValue());
		}
		beans.preInstantiateSingletons();

		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		LOG.info("Host started on port {}", server.getURI().getPort());
		return server;
	}

	/**
	 * The services the host hands to plug-ins, which the descriptor's component-imports name.
	 */
	private static void registerServices(DefaultListableBeanFactory beans) {
		final Map<String, Object> settings = Collections.synchronizedMap(new HashMap<String, Object>());
		final PluginSettings globalSettings = new PluginSettings() {
			public Object get(String key) {
				return settings.get(key);
			}

			public Object put(String key, Object value) {
				return settings.put(key, value);
			}
		};
		beans.registerSingleton("pluginSettingsFactory", (PluginSettingsFactory) () -> globalSettings);

		final VelocityEngine velocity = new VelocityEngine();
		velocity.setProperty("resource.loaders", "classpath");
		velocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		velocity.init();
		beans.registerSingleton("templateRenderer", (TemplateRenderer) (templateName, context, writer) ->
				velocity.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer));

		beans.registerSingleton("webResourceUrlProvider", (WebResourceUrlProvider) (moduleCompleteKey, resourceName, urlMode) ->
				"/download/resources/" + moduleCompleteKey + "/" + resourceName);
	}
}
