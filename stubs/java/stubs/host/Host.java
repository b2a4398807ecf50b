/*
 * Stand-in for FishEye/Crucible, the host that loads this plug-in and can't be had here. It does
 * the host's part and no more: reads atlassian-plugin.xml, registers its own services (plugin
 * settings in memory, Velocity templates from the classpath, resource URLs), creates the
 * descriptor's components, servlets and gutter renderers by constructor autowiring, and serves with
 * embedded Jetty the servlets under /plugins/servlet/, the web resources under
 * /download/resources/, and a file view and a diff view that show the gutter renderers' HTML.
 */
package stubs.host;

import com.atlassian.fisheye.ui.filedecoration.DiffLineDecorator;
import com.atlassian.fisheye.ui.filedecoration.DiffType;
import com.atlassian.fisheye.ui.filedecoration.GutterRenderResult;
import com.atlassian.fisheye.ui.filedecoration.GutterRenderer;
import com.atlassian.fisheye.ui.filedecoration.LineDecorator;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.web.util.HtmlUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Host {

	private static final Logger LOG = LoggerFactory.getLogger(Host.class);
	private static final String DESCRIPTOR = "atlassian-plugin.xml";
	static final String SERVLET_PATH = "/plugins/servlet";
	static final String RESOURCES_PATH = "/download/resources";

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
		final Map<String, String> resources = new HashMap<String, String>();
		List<String> styles = new ArrayList<String>();
		NodeList modules = plugin.getChildNodes();
		for (int i = 0; i < modules.getLength(); i++) {
			Node node = modules.item(i);
			if (!(node instanceof Element)) {
				continue;
			}
			Element module = (Element) node;
			String key = module.getAttribute("key");
			if ("web-resource".equals(module.getTagName())) {
				String moduleCompleteKey = plugin.getAttribute("key") + ":" + key;
				NodeList resourceList = module.getElementsByTagName("resource");
				for (int r = 0; r < resourceList.getLength(); r++) {
					Element resource = (Element) resourceList.item(r);
					String name = resource.getAttribute("name");
					resources.put(moduleCompleteKey + "/" + name, resource.getAttribute("location"));
					if (name.endsWith(".css")) {
						styles.add(beans.getBean(WebResourceUrlProvider.class).getStaticPluginResourceUrl(moduleCompleteKey, name, UrlMode.AUTO));
					}
				}
			}
			if (!module.hasAttribute("class")) {
				continue;
			}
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
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				String location = resources.get(request.getPathInfo().substring(1));
				InputStream in = location == null ? null : Host.class.getClassLoader().getResourceAsStream(location);
				if (in == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				response.setContentType(getServletContext().getMimeType(location));
				try {
					IO.copy(in, response.getOutputStream());
				} finally {
					in.close();
				}
			}
		}), RESOURCES_PATH + "/*");
		ViewServlet views = new ViewServlet(beans.getBeansOfType(GutterRenderer.class).values(), repositories, styles);
		context.addServlet(new ServletHolder(views), "/browse/*");
		context.addServlet(new ServletHolder(views), "/diff/*");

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
		beans.registerSingleton("pluginSettingsFactory", inMemoryPluginSettings());

		final VelocityEngine velocity = new VelocityEngine();
		velocity.setProperty("resource.loaders", "classpath");
		velocity.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		velocity.init();
		beans.registerSingleton("templateRenderer", (TemplateRenderer) (templateName, context, writer) ->
				velocity.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer));

		// urlMode is ignored and no base URL is added, unlike the real provider, which gives an
		// absolute URL for UrlMode.ABSOLUTE; only AUTO exists in this stub's UrlMode.
		beans.registerSingleton("webResourceUrlProvider", (WebResourceUrlProvider) (moduleCompleteKey, resourceName, urlMode) ->
				RESOURCES_PATH + "/" + moduleCompleteKey + "/" + resourceName);
	}

	/**
	 * Plugin settings whose global settings are a map in memory.
	 */
	public static PluginSettingsFactory inMemoryPluginSettings() {
		// Settings live only in this map, a new one per call, and are lost with the process,
		// whereas the host keeps plugin settings stored persistently.
		final Map<String, Object> settings = Collections.synchronizedMap(new HashMap<String, Object>());
		final PluginSettings globalSettings = new PluginSettings() {
			public Object get(String key) {
				return settings.get(key);
			}

			// put takes any object, whereas SAL's PluginSettings accepts only String,
			// List<String>, Properties or Map<String, String> and throws IllegalArgumentException
			// otherwise. A null value here stays as a mapping rather than removing the key, though
			// get answers null either way.
			public Object put(String key, Object value) {
				return settings.put(key, value);
			}
		};
		return () -> globalSettings;
	}

	/**
	 * The file view, /browse/<repository>/<path>, and the diff view,
	 * /diff/<repository>?from=<path>&to=<path>: a table of the lines, each led by the gutter cells
	 * of every decorator that the gutter renderers give.
	 */
	private static final class ViewServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		private final Collection<GutterRenderer> renderers;
		private final Map<String, File> repositories;
		private final List<String> styles;

		ViewServlet(Collection<GutterRenderer> renderers, Map<String, File> repositories, List<String> styles) {
			this.renderers = renderers;
			this.repositories = repositories;
			this.styles = styles;
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String[] repositoryAndPath = request.getPathInfo().substring(1).split("/", 2);
			String repository = repositoryAndPath[0];
			File folder = repositories.get(repository);
			if (folder == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.println("<html><head>");
			for (String style : styles) {
				out.println("<link rel=\"stylesheet\" href=\"" + style + "\"/>");
			}
			out.println("</head><body><table>");
			if ("/browse".equals(request.getServletPath())) {
				showFile(out, folder, repository, repositoryAndPath[1]);
			} else {
				showDiff(out, folder, repository, request.getParameter("from"), request.getParameter("to"));
			}
			out.println("</table></body></html>");
		}

		private void showFile(PrintWriter out, File folder, String repository, String path) throws IOException {
			List<String> lines = read(folder, path);
			List<LineDecorator> decorators = new ArrayList<LineDecorator>();
			for (GutterRenderer renderer : renderers) {
				decorators.addAll(renderer.getAnnotationDecorators(repository, path, null));
			}
			for (int i = 0; i < lines.size(); i++) {
				List<GutterRenderResult> gutter = new ArrayList<GutterRenderResult>();
				for (LineDecorator decorator : decorators) {
					// the file view numbers lines from 0
					gutter.add(decorator.decorateLine(i));
				}
				row(out, gutter, String.valueOf(i + 1), lines.get(i));
			}
		}

		/**
		 * Common, changed, removed and added rows from the line diff, numbered from 1.
		 */
		private void showDiff(PrintWriter out, File folder, String repository, String fromPath, String toPath) throws IOException {
			List<String> from = read(folder, fromPath);
			List<String> to = read(folder, toPath);
			List<DiffLineDecorator> decorators = new ArrayList<DiffLineDecorator>();
			for (GutterRenderer renderer : renderers) {
				decorators.addAll(renderer.getAnnotationDecorators(DiffType.UNIFIED, repository, fromPath, null, toPath, null));
			}
			List<AbstractDelta<String>> deltas = DiffUtils.diff(from, to).getDeltas();
			int f = 0;
			int t = 0;
			for (int d = 0; d <= deltas.size(); d++) {
				int commonEnd = d < deltas.size() ? deltas.get(d).getSource().getPosition() : from.size();
				for (; f < commonEnd; f++, t++) {
					final int fromline = f + 1;
					final int toline = t + 1;
					diffRow(out, decorators, decorator -> decorator.decorateLineCommon(fromline, toline), " " + fromline + " " + toline, to.get(t));
				}
				if (d == deltas.size()) {
					break;
				}
				int removed = deltas.get(d).getSource().size();
				int added = deltas.get(d).getTarget().size();
				for (int k = 0; k < Math.max(removed, added); k++) {
					final int fromline = f + 1;
					final int toline = t + 1;
					if (k < removed && k < added) {
						diffRow(out, decorators, decorator -> decorator.decorateLineChanged(fromline, toline), "~" + fromline + " " + toline, to.get(t));
						f++;
						t++;
					} else if (k < removed) {
						diffRow(out, decorators, decorator -> decorator.decorateLineRemoved(fromline), "-" + fromline, from.get(f));
						f++;
					} else {
						diffRow(out, decorators, decorator -> decorator.decorateLineAdded(toline), "+" + toline, to.get(t));
						t++;
					}
				}
			}
		}

		private static void diffRow(PrintWriter out, List<DiffLineDecorator> decorators,
				Function<DiffLineDecorator, GutterRenderResult> decorate, String number, String text) {
			List<GutterRenderResult> gutter = new ArrayList<GutterRenderResult>();
			for (DiffLineDecorator decorator : decorators) {
				gutter.add(decorate.apply(decorator));
			}
			row(out, gutter, number, text);
		}

		private static void row(PrintWriter out, List<GutterRenderResult> gutter, String number, String text) {
			out.print("<tr>");
			for (GutterRenderResult result : gutter) {
				out.print("<td class=\"gutter\">" + (result.getInnerHtml() == null ? "" : result.getInnerHtml()) + "</td>");
			}
			out.println("<td>" + number + "</td><td><pre>" + HtmlUtils.htmlEscape(text) + "</pre></td></tr>");
		}

		private static List<String> read(File folder, String path) throws IOException {
			return Files.readAllLines(new File(folder, path).toPath(), StandardCharsets.UTF_8);
		}
	}
}
