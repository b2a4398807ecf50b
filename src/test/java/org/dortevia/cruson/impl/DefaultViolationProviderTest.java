/*
 * Checks which paths the violation provider accepts and how it groups parsed issues by line. A
 * path counts only once Cruson is enabled for the repository and its extension and leading source
 * folder match the defaults. With SVN on, the path must also begin with trunk/, and without SVN it
 * must not.
 */
package org.dortevia.cruson.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dortevia.cruson.data.ViolationData;
import org.dortevia.cruson.json.GsonResultParserImpl;
import org.junit.Test;

import stubs.host.Host;

/**
 * Which files are asked for, and how their issues are grouped by line.
 */
public class DefaultViolationProviderTest {

	private static final String FILE = "src/main/java/A.java";

	private final CrusonPropertiesResolverImpl resolver = new CrusonPropertiesResolverImpl(Host.inMemoryPluginSettings());
	private final DefaultViolationProvider provider = new DefaultViolationProvider(resolver, new DefaultUrlCreator(resolver));

	@Test
	public void onlyFilesOfAnEnabledRepositoryWithASupportedExtensionUnderASourceFolderAreSupported() {
		resolver.setDefaultSourceFolderNames(Arrays.asList("src/main/java"));
		resolver.setDefaultSupportedExtensions(Arrays.asList("java"));
		// The defaults alone are not enough, because repository R has not been enabled yet.
		assertFalse("disabled", provider.isCrusonSupported("R", FILE));

		resolver.enableCruson("R");
		assertTrue(provider.isCrusonSupported("R", FILE));
		assertFalse("extension", provider.isCrusonSupported("R", "src/main/java/A.xml"));
		assertFalse("source folder", provider.isCrusonSupported("R", "src/test/java/A.java"));
		assertFalse("trunk without SVN", provider.isCrusonSupported("R", "trunk/" + FILE));

		resolver.enableSvnProject("R");
		assertTrue(provider.isCrusonSupported("R", "trunk/" + FILE));
		assertFalse("SVN without trunk", provider.isCrusonSupported("R", FILE));
	}

	@Test
	public void issuesWithoutALineOrOnLineZeroGoToLineOne() {
		Map<Integer, List<ViolationData>> lines = provider.createViolationMap(new GsonResultParserImpl().parseJsonViolations(
				"{\"issues\":[{\"line\":3,\"severity\":\"MAJOR\",\"message\":\"a\"},{\"severity\":\"INFO\",\"message\":\"b\"},"
						+ "{\"line\":0,\"severity\":\"MINOR\",\"message\":\"c\"},{\"line\":3,\"severity\":\"MINOR\",\"message\":\"d\"}]}"));
		assertEquals(2, lines.size());
		assertEquals("b", lines.get(1).get(0).getMessage());
		assertEquals("c", lines.get(1).get(1).getMessage());
		assertEquals("d", lines.get(3).get(1).getMessage());
	}
}
