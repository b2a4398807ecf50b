/*
 * Drives a CrusonPropertiesResolverImpl over an in-memory settings map. Empty or null repository
 * values fall back to the defaults, while values set for the repository win. A list stored as its
 * toString text reads back as a list.
 */
package org.dortevia.cruson.impl;

import static org.junit.Assert.assertEquals;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import stubs.host.Host;

/**
 * The fallbacks of the repository settings to the defaults, and how stored values read.
 */
public class CrusonPropertiesResolverImplTest {

	private final PluginSettingsFactory settings = Host.inMemoryPluginSettings();
	private final CrusonPropertiesResolverImpl resolver = new CrusonPropertiesResolverImpl(settings);

	@Test
	public void repositorySettingsFallBackToTheDefaults() {
		List<String> empty = Collections.<String>emptyList();
		resolver.setDefaultSonarUrl("http://sonar/");
		resolver.setDefaultSourceFolderNames(Arrays.asList("src/main/java"));
		resolver.setDefaultSupportedExtensions(Arrays.asList("java"));
		// Empty lists and a null URL count as unset, so repository R reads the defaults until its
		// own values are set below.
		resolver.setSourceFolderNames("R", empty);
		resolver.setSupportedExtensions("R", empty);
		resolver.setSonarUrl("R", null);

		assertEquals("http://sonar/", resolver.getSonarUrl("R"));
		assertEquals(Arrays.asList("src/main/java"), resolver.getSourceFolderNames("R"));
		assertEquals(Arrays.asList("java"), resolver.getSupportedExtensions("R"));

		resolver.setSonarUrl("R", "http://other/");
		resolver.setSupportedExtensions("R", Arrays.asList("groovy"));
		assertEquals("http://other/", resolver.getSonarUrl("R"));
		assertEquals(Arrays.asList("groovy"), resolver.getSupportedExtensions("R"));
	}

	@Test
	public void aStoredStringReadsAsAList() {
		// The resolver must parse this key's "[a, b]" text into two entries, dropping the brackets
		// and the space after the comma.
		settings.createGlobalSettings().put("cruson.R.source.folders", "[src/main/java, src/test/java]");
		assertEquals(Arrays.asList("src/main/java", "src/test/java"), resolver.getSourceFolderNames("R"));
	}
}
