/*
 * Starts the host with no repositories and drives the two settings servlets over HTTP. A valid
 * post redirects with opStatus=true, and the next GET shows the saved values in the form fields. A
 * repository post keeps only the values flagged specific. A post missing a field renders an error
 * page with the exception's message and trace.
 */
package org.dortevia.cruson.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.dortevia.cruson.HostClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The settings pages, as the host serves them.
 */
public class SettingsPagesTest {

	private static final String CONFIG = "/plugins/servlet/crusonConfig";
	private static final String REPO_CONFIG = "/plugins/servlet/crusonRepoConfig";

	private HostClient host;

	@Before
	public void startHost() throws Exception {
		host = new HostClient(Collections.<String, File>emptyMap());
	}

	@After
	public void stopHost() throws Exception {
		host.stop();
	}

	@Test
	public void globalSettingsAreSavedAndShown() throws Exception {
		String saved = host.post(CONFIG, "sonarDefaultURL=http://sonar/&sourceFolders=src/main/java,src/test/java&fileExtensions=java,xml");
		// HostClient does not follow redirects, so the answer is the 302 status with the Location
		// pointing back to the same page.
		assertTrue(saved, saved.matches("302 .*/crusonConfig\\?opStatus=true"));

		String page = host.get(CONFIG + "?opStatus=true");
		assertTrue(page, page.startsWith("200 "));
		assertTrue(page, page.contains("Settings saved."));
		assertTrue(page, page.contains("name=\"sonarDefaultURL\" value=\"http://sonar/\""));
		// Lists show joined by commas without spaces, as they were posted.
		assertTrue(page, page.contains("name=\"sourceFolders\" value=\"src/main/java,src/test/java\""));
		assertTrue(page, page.contains("name=\"fileExtensions\" value=\"java,xml\""));
	}

	@Test
	public void repositorySettingsAreSavedAndShownAsItsOwnThenDisabled() throws Exception {
		host.post(CONFIG, "sonarDefaultURL=http://sonar/&sourceFolders=src/main/java&fileExtensions=java");
		String saved = host.post(REPO_CONFIG, "repositoryName=R&repoStatus=on&repoGroupId=org.example&repoArtifactId=app"
				+ "&sonarRepoURLSpecific=on&sonarRepoURL=http://other/&repoFileExtensionsSpecific=on&repoFileExtensions=groovy");
		assertTrue(saved, saved.matches("302 .*" + REPO_CONFIG + "\\?repoName=R&opStatus=true"));

		String page = host.get(REPO_CONFIG + "?repoName=R");
		assertTrue(page, page.contains("name=\"repoStatus\" checked"));
		assertTrue(page, page.contains("name=\"repoGroupId\" value=\"org.example\""));
		assertTrue(page, page.contains("name=\"repoArtifactId\" value=\"app\""));
		assertTrue(page, page.contains("name=\"sonarRepoURLSpecific\" checked"));
		assertTrue(page, page.contains("name=\"sonarRepoURL\" value=\"http://other/\""));
		assertTrue(page, page.contains("name=\"repoFileExtensionsSpecific\" checked"));
		assertTrue(page, page.contains("name=\"repoFileExtensions\" value=\"groovy\""));
		// the source folders stay the defaults
		assertTrue(page, page.contains("name=\"repoSourceFoldersSpecific\" />"));
		assertTrue(page, page.contains("name=\"repoSourceFolders\" value=\"src/main/java\""));

		// A post without repoStatus, as a browser sends for an unchecked box, turns the repository
		// off again.
		host.post(REPO_CONFIG, "repositoryName=R&repoGroupId=org.example");
		assertFalse(host.get(REPO_CONFIG + "?repoName=R").contains("name=\"repoStatus\" checked"));
	}

	@Test
	public void aFailingPostRendersTheErrorPage() throws Exception {
		// fileExtensions is left out, so the value read for it is null. The page shows the
		// NullPointerException's message, which names the null variable value, and a trace through
		// CrusonServletHelper.createListFromString.
		String page = host.post(CONFIG, "sonarDefaultURL=http://sonar/&sourceFolders=src/main/java");
		assertTrue(page, page.contains("<h1>Cruson error</h1>"));
		assertTrue(page, page.contains("because \"value\" is null"));
		assertTrue(page, page.contains("at org.dortevia.cruson.servlet.CrusonServletHelper.createListFromString"));
	}
}
