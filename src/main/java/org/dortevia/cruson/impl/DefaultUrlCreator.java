/*
 * Builds SonarQube URLs for a file in a repository from settings read through
 * CrusonPropertiesResolver: an issues-search URL and a resource popup URL. createViolationsUrl
 * chooses the artifact id, preferring a matching module name over the configured artifact id, and
 * shortens the file path to the part the issues query uses.
 */
package org.dortevia.cruson.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dortevia.cruson.CrusonPropertiesResolver;
import org.dortevia.cruson.UrlCreator;

public class DefaultUrlCreator implements UrlCreator {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultUrlCreator.class);
	/**
	 * The Sonar URL is joined directly to "api/...", so without a trailing slash the two run
	 * together; each request asks for a page of 500 issues.
	 */
	private static final String ISSUES_RQ_PATTERN = "%sapi/issues/search/?componentRoots=%s:%s:%s&format=json&pageSize=500";
	private static final String POPUP_URL_PATTERN = "%sresource/index/%s?display_title=true&tab=violations";

	private final CrusonPropertiesResolver crusonPropertiesResolver;

	public DefaultUrlCreator(CrusonPropertiesResolver crusonPropertiesResolver){
		this.crusonPropertiesResolver = crusonPropertiesResolver;
	}

	@Override
	public String createSQPopupUrl(String repository, String resourceId) {
		final String sonarUrl = crusonPropertiesResolver.getSonarUrl(repository);
		final String finalUrl = String.format(POPUP_URL_PATTERN,sonarUrl, resourceId);

		LOG.debug("SonarQube popup URL: {}",finalUrl);

		return finalUrl;
	}

	@Override
	public String createViolationsUrl(String repository, String resource) {
		final String sonarUrl = crusonPropertiesResolver.getSonarUrl(repository);
		final String groupId = crusonPropertiesResolver.getGroupId(repository);
		final String artifactId =  crusonPropertiesResolver.getArtifactId(repository);
		final Boolean multiModuleProject = crusonPropertiesResolver.isMultiModuleProject(repository);
		
		final String multimoduleArtifactId =extractMultimoduleArtifactId(repository, resource, multiModuleProject); 
		// Example: with SVN on, artifactId "app" and module "core", resource
		// "trunk/app/core/src/A.java" becomes "src/A.java", and "core" replaces "app" in the
		// query.
		final String cleanedResource = trimResourceOfSvnTrunkAndRootFolderAndMultimoduleName(repository, resource, artifactId, multiModuleProject);
		
		String artifactIdToUse=multimoduleArtifactId;
		if("".equals(multimoduleArtifactId)){
			artifactIdToUse=artifactId;
		}
		final String finalUrl = String.format(ISSUES_RQ_PATTERN,sonarUrl, groupId, artifactIdToUse, cleanedResource);
		
		LOG.debug("SonarQube violation URL: {}",finalUrl);
		
		return finalUrl;
	}
	
	/**
	 * The trunk step removes the first "trunk/" anywhere in the path, while the artifact and
	 * module names are removed only as a leading folder, in that order, each module tested against
	 * the already shortened path.
	 */
	private String trimResourceOfSvnTrunkAndRootFolderAndMultimoduleName(String repository, String resource, String artifactId, Boolean multiModuleProject) {
		String result=resource;
		
		if(crusonPropertiesResolver.isSvnProject(repository)){
			result=result.replaceFirst("trunk/", "");
		}
		
		if(result.startsWith(artifactId+"/")){
			result=result.replaceFirst(artifactId+"/","");
		}

		if(multiModuleProject){
			final List<String> moduleNames = crusonPropertiesResolver.getModuleNames(repository);
			for (String moduleName : moduleNames) {
				if(result.startsWith(moduleName+"/")){
					result=result.replaceFirst(moduleName+"/","");
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns the first module name, in stored order, that appears anywhere in the resource; an
	 * empty string means no match or not multi-module, and the caller then uses the plain artifact
	 * id.
	 */
	String extractMultimoduleArtifactId(String repository, String resource, Boolean multiModuleProject) {
		
		if(multiModuleProject){
			final List<String> multiModuleNames = crusonPropertiesResolver.getModuleNames(repository);
			
			for (String moduleName : multiModuleNames) {
				if(resource.contains(moduleName)){
					LOG.debug("Repository '{}' -> ArtifactId: '{}'", repository, moduleName);
					return moduleName;			
				}
			}
		}
	
		return "";
	}
}
