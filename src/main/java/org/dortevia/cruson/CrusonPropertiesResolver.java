/*
 * Declares the plugin's configuration contract: global defaults for the Sonar URL, source folder
 * names and supported extensions, plus settings for each repository, all read and written by the
 * repository name passed as the first argument.
 */
package org.dortevia.cruson;

import java.util.List;

/**
 * This Interface is responsible for proper management of plugin configuration.
 * 
 */
public interface CrusonPropertiesResolver {
	public String getDefaultSonarUrl();

	public void setDefaultSonarUrl(final String sonarUrl);

	public List<String> getDefaultSourceFolderNames();

	public void setDefaultSourceFolderNames(List<String> sourceFolderNames);

	public List<String> getDefaultSupportedExtensions();

	public void setDefaultSupportedExtensions(final List<String> supportedExtensions);

	/**
	 * Takes a key rather than a repository name, and the enable and disable methods below take the
	 * same key.
	 */
	public Boolean isCrusonEnabled(String key);

	public void enableCruson(String key);

	public void disableCruson(String key);

	public String getSonarUrl(String repository);

	public void setSonarUrl(String repository, String sonarUrl);

	public String getGroupId(String repository);

	public void setGroupId(String repository, String groupId);

	public String getArtifactId(String repository);

	public void setArtifactId(String repository, String artifactId);

	public List<String> getSourceFolderNames(String repository);

	public void setSourceFolderNames(String repository, final List<String> sourceFolderNames);

	public List<String> getSupportedExtensions(String repository);

	public void setSupportedExtensions(String repository, final List<String> supportedExtensions);

	/**
	 * The multi-module and SVN flags are toggled by enable and disable pairs instead of a setter
	 * taking a value.
	 */
	public Boolean isMultiModuleProject(String repository);

	public void enableMultiModuleProject(String repository);

	public void disableMultiModuleProject(String repository);

	/**
	 * These members leave out the public modifier, but interface methods are public anyway.
	 */
	List<String> getModuleNames(String repository);

	void setModuleNames(String repository, List<String> moduleNames);

    Boolean isSvnProject(String repository);

    void enableSvnProject(String repository);

    void disableSvnProject(String repository);

}
