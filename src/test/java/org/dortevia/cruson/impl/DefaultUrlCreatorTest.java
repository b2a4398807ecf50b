/*
 * Checks the issues-search URL built from a repository path. The URL is the SonarQube URL plus
 * api/issues/search/, with componentRoots made of groupId, artifactId or module and the trimmed
 * path, plus a fixed json format and page size 500.
 */
package org.dortevia.cruson.impl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import stubs.host.Host;

/**
 * How a repository path becomes the component that SonarQube is asked for.
 */
public class DefaultUrlCreatorTest {

	private final CrusonPropertiesResolverImpl resolver = new CrusonPropertiesResolverImpl(Host.inMemoryPluginSettings());
	private final DefaultUrlCreator urlCreator = new DefaultUrlCreator(resolver);

	@Test
	public void svnTrunkArtifactIdAndModulePrefixesAreTrimmed() {
		resolver.setSonarUrl("R", "http://sonar/");
		resolver.setGroupId("R", "org.example");
		resolver.setArtifactId("R", "app");
		// With SVN on, trunk/ and then app/ are cut, so trunk/app/src/main/java/A.java yields
		// src/main/java/A.java.
		resolver.enableSvnProject("R");
		assertEquals("http://sonar/api/issues/search/?componentRoots=org.example:app:src/main/java/A.java&format=json&pageSize=500",
				urlCreator.createViolationsUrl("R", "trunk/app/src/main/java/A.java"));

		// With modules set, the module found after trunk/app/ replaces the artifactId:
		// core/src/main/java/A.java gives org.example:core:src/main/java/A.java.
		resolver.enableMultiModuleProject("R");
		resolver.setModuleNames("R", Arrays.asList("web", "core"));
		assertEquals("http://sonar/api/issues/search/?componentRoots=org.example:core:src/main/java/A.java&format=json&pageSize=500",
				urlCreator.createViolationsUrl("R", "trunk/app/core/src/main/java/A.java"));
	}
}
