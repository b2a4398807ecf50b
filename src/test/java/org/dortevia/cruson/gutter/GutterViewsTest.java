/*
 * Runs the host on one repository folder and a local SonarQube server fed from a JSON file. It
 * saves global and repository settings through the settings servlets, then splits the rendered
 * file and diff pages into table rows to see which lines carry crusonInfo markup. B.java is A.java
 * with the import removed and a comment line added. notes.txt has an issue but an extension that
 * is not configured. Each test gets fresh servers on free ports, stopped afterwards.
 */
package org.dortevia.cruson.gutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dortevia.cruson.HostClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.sonar.SonarServer;

/**
 * The gutter of the host's file and diff views, with the issues of the SonarQube
 * stand-in and settings saved through the settings pages, and the web resources it names.
 */
public class GutterViewsTest {

	private static final String SOURCES = "src/main/java/org/example/";
	/**
	 * The component keeps the source folder in its path, giving ids such as
	 * org.example:app:src/main/java/org/example/A.java, built from the groupId and artifactId
	 * saved for repo at setup.
	 */
	private static final String COMPONENT = "org.example:app:" + SOURCES;

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private HttpServer sonar;
	private HostClient host;
	private String sonarUrl;

	@Before
	public void start() throws Exception {
		File repository = folder.newFolder("repository");
		write(new File(repository, SOURCES + "A.java"), "package org.example;", "import java.util.List;", "class A {", "\tint x;", "}");
		write(new File(repository, SOURCES + "B.java"), "package org.example;", "class A {", "\t// added", "\tint x;", "}");
		write(new File(repository, SOURCES + "notes.txt"), "notes");
		File issues = folder.newFile("issues.json");
		write(issues, "{\"issues\":[",
				"{\"component\":\"" + COMPONENT + "A.java\",\"line\":2,\"severity\":\"MINOR\",\"message\":\"Remove <List> & \\\"more\\\".\"},",
				"{\"component\":\"" + COMPONENT + "A.java\",\"line\":4,\"severity\":\"MAJOR\",\"message\":\"Make x final.\"},",
				"{\"component\":\"" + COMPONENT + "A.java\",\"line\":4,\"severity\":\"CRITICAL\",\"message\":\"Rename x.\"},",
				"{\"component\":\"" + COMPONENT + "notes.txt\",\"line\":1,\"severity\":\"MAJOR\",\"message\":\"Notes.\"}]}");
		// Port 0 lets the system pick a free port, so the URL is built from the port actually
		// bound.
		sonar = SonarServer.start(0, issues.getPath());
		sonarUrl = "http://localhost:" + sonar.getAddress().getPort() + "/";
		host = new HostClient(Collections.singletonMap("repo", repository));
		// fileExtensions must be sent: SettingsPagesTest shows that a global post without it ends
		// in the error page.
		host.post("/plugins/servlet/crusonConfig", "sonarDefaultURL=" + sonarUrl + "&sourceFolders=src/main/java&fileExtensions=java");
		host.post("/plugins/servlet/crusonRepoConfig", "repositoryName=repo&repoStatus=on&repoGroupId=org.example&repoArtifactId=app");
	}

	@After
	public void stop() throws Exception {
		host.stop();
		sonar.stop(0);
	}

	@Test
	public void fileViewShowsTheIssuesOfEachLine() throws Exception {
		String[] rows = rows(host.get("/browse/repo/" + SOURCES + "A.java"));
		assertEquals(5, rows.length);
		assertTrue(rows[1], rows[1].contains("imgMINOR") && rows[1].contains("Remove &lt;List&gt; &amp; &quot;more&quot;."));
		assertTrue(rows[3], rows[3].contains("imgCRITICAL") && rows[3].contains("Make x final.") && rows[3].contains("Rename x."));
		assertTrue(rows[3], rows[3].contains("href=\"" + sonarUrl + "resource/index/" + COMPONENT + "A.java?"));
		for (int i : new int[] { 0, 2, 4 }) {
			assertFalse(rows[i], rows[i].contains("crusonInfo"));
		}
		// notes.txt has an issue in the JSON, but txt is not a configured extension, so its page
		// gets no Cruson markup at all.
		assertFalse(host.get("/browse/repo/" + SOURCES + "notes.txt").contains("crusonInfo"));
	}

	@Test
	public void diffViewDecoratesNewSideLinesOnly() throws Exception {
		String[] rows = rows(host.get("/diff/repo?from=" + SOURCES + "A.java&to=" + SOURCES + "B.java"));
		// package (1>1), import removed (-2), class (3>2), added (+3), x (4>4), brace (5>5)
		assertEquals(6, rows.length);
		assertTrue(rows[1], rows[1].contains("<td>-2</td>") && !rows[1].contains("crusonInfo"));
		assertTrue(rows[2], rows[2].contains("class A {") && rows[2].contains("imgMINOR"));
		assertTrue(rows[3], rows[3].contains("<td>+3</td>") && !rows[3].contains("crusonInfo"));
		assertTrue(rows[4], rows[4].contains("imgCRITICAL"));
		assertFalse(rows[0] + rows[5], (rows[0] + rows[5]).contains("crusonInfo"));
	}

	@Test
	public void theIconsAndTheStyleSheetAreServed() throws Exception {
		String page = host.get("/browse/repo/" + SOURCES + "A.java");
		Matcher icon = Pattern.compile("<img src=\"([^\"]+)\"").matcher(page);
		Matcher style = Pattern.compile("<link rel=\"stylesheet\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(page, icon.find() && style.find());
		assertTrue(host.get(icon.group(1)).startsWith("200 "));
		// Fetching the first icon and the stylesheet checks that the descriptor's web resources
		// are served, and the CSS must hold the hover rule that reveals the popup.
		assertTrue(host.get(style.group(1)).matches("(?s)200 .*\\.crusonInfo:hover \\.popup.*"));
	}

	@Test
	public void aSonarUrlAnswering404LeavesThePageUndecorated() throws Exception {
		// A repository-specific URL under nothing/ sends the issue query to a path the local
		// server does not answer, yet the page must still render without decoration.
		host.post("/plugins/servlet/crusonRepoConfig", "repositoryName=repo&repoStatus=on&repoGroupId=org.example&repoArtifactId=app"
				+ "&sonarRepoURLSpecific=on&sonarRepoURL=" + sonarUrl + "nothing/");
		String page = host.get("/browse/repo/" + SOURCES + "A.java");
		assertTrue(page, page.startsWith("200 ") && page.contains("class A {"));
		assertFalse(page, page.contains("crusonInfo"));
	}

	private static String[] rows(String page) {
		assertTrue(page, page.startsWith("200 "));
		// Keeps the text between the first <tr> and the last </tr> and splits it at each row
		// boundary, so rows come back without their outer tags.
		return page.substring(page.indexOf("<tr>") + 4, page.lastIndexOf("</tr>")).split("</tr>\\s*<tr>");
	}

	private static void write(File file, String... lines) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}
}
