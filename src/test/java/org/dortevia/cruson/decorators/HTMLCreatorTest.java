/*
 * Builds an HTMLCreator over in-memory settings and a URL function that answers "/" plus the
 * resource name. It feeds the creator three parsed issues of one component, in the order MINOR,
 * BLOCKER, MAJOR. It then compares the whole HTML with the expected markup.
 */
package org.dortevia.cruson.decorators;

import static org.junit.Assert.assertEquals;

import org.dortevia.cruson.impl.CrusonPropertiesResolverImpl;
import org.dortevia.cruson.impl.DefaultUrlCreator;
import org.dortevia.cruson.json.GsonResultParserImpl;
import org.junit.Test;

import stubs.host.Host;

/**
 * The HTML of a line's issues.
 */
public class HTMLCreatorTest {

	@Test
	public void theHighestSeverityMarksTheLineAndEachMessageIsEscaped() {
		CrusonPropertiesResolverImpl resolver = new CrusonPropertiesResolverImpl(Host.inMemoryPluginSettings());
		resolver.setDefaultSonarUrl("http://sonar/");
		// The lambda ignores module and mode, so each icon's src is just "/" and the severity
		// name, which keeps host paths out of the expected string.
		HTMLCreator creator = new HTMLCreator((module, name, urlMode) -> "/" + name, new DefaultUrlCreator(resolver));

		String html = creator.getHtml("R", new GsonResultParserImpl().parseJsonViolations("{\"issues\":["
				+ "{\"component\":\"g:a:A.java\",\"severity\":\"MINOR\",\"message\":\"x < y\"},"
				+ "{\"component\":\"g:a:A.java\",\"severity\":\"BLOCKER\",\"message\":\"\\\"q\\\" & r\"},"
				+ "{\"component\":\"g:a:A.java\",\"severity\":\"MAJOR\",\"message\":\"z\"}]}").getIssues());

		// The outer div takes imgBLOCKER although BLOCKER is the second issue, while the list
		// keeps input order. <, & and quotes in messages come out as entities, but the & between
		// the link's query parameters stays raw.
		assertEquals("<div class=\"crusonInfo\"><div class=\"imgBLOCKER\"></div><div class=\"popup\"><ul>"
				+ "<li><img src=\"/MINOR\"></img>x &lt; y</li><br/>"
				+ "<li><img src=\"/BLOCKER\"></img>&quot;q&quot; &amp; r</li><br/>"
				+ "<li><img src=\"/MAJOR\"></img>z</li><br/></ul>"
				+ "<a href=\"http://sonar/resource/index/g:a:A.java?display_title=true&tab=violations\" target=\"_blank\">Sonar Qube Issues</a>"
				+ "</div></div>", html);
	}
}
