/*
 * Reads and writes the plugin's Cruson settings in the host's global plugin settings store, one
 * key per setting. Per-repository keys are built by putting the repository name into a %s pattern,
 * so repository "core" turns REPOSITORY_ENABLE into "cruson.core.enable"; global defaults use
 * fixed keys. Every getter goes through the raw extractPropertyValue lookup, then either keeps a
 * String value or falls back to a default, or turns the value into a list. Setters write the same
 * keys through storeProperty or directly, so a value set here is what the matching getter reads
 * next.
 */
package org.dortevia.cruson.impl;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dortevia.cruson.CrusonPropertiesResolver;

public class CrusonPropertiesResolverImpl implements CrusonPropertiesResolver {

	/**
	 * Keys without %s name global defaults; the %s keys below are per repository and must be
	 * formatted with the repository name before any lookup or store.
	 */
	static final String FECRU_RESOURCES_SUFFIX = "cruson.fecru.url.suffix";
	static final String DEFAULT_SONAR_URL = "cruson.sonar.default.url";
	static final String DEFAULT_SOURCE_FOLDERS = "cruson.default.source.folders";
	static final String DEFAULT_SUPPORTED_EXTENSIONS = "cruson.default.extensions";
	static final String REPOSITORY_ENABLE = "cruson.%s.enable";
	static final String REPOSITORY_GROUPID = "cruson.%s.groupId";
	static final String REPOSITORY_ARTIFACTID = "cruson.%s.artifactId";
	static final String REPOSITORY_SONAR_URL = "cruson.%s.url";
	static final String REPOSITORY_SOURCE_FOLDERS = "cruson.%s.source.folders";
	static final String REPOSITORY_SUPPORTED_EXTENSIONS = "cruson.%s.extensions";
	static final String REPOSITORY_MULTIMODULE = "cruson.%s.multiModule";
	static final String REPOSITORY_MULTIMODULE_ARTIFACTS = "cruson.%s.multiModuleArtifacts";
	static final String REPOSITORY_SVN = "cruson.%s.svn";
	
	private static final Logger LOG = LoggerFactory.getLogger(CrusonPropertiesResolverImpl.class);

	/**
	 * All reads and writes share this one store; nothing is cached here, so each getter sees the
	 * current stored value.
	 */
	private final PluginSettings globalSettings;

	public CrusonPropertiesResolverImpl(PluginSettingsFactory pluginSettingsFactory) {
		globalSettings = pluginSettingsFactory.createGlobalSettings();
	}

	@Override
	public String getDefaultSonarUrl() {
		return extractPropertyValue(DEFAULT_SONAR_URL, "");
	}

	@Override
	public String getSonarUrl(String repository) {
		// Falls back in two steps: for repository "core" it reads "cruson.core.url"; if that is
		// missing or not a String the global default URL is used, and if that is missing too the
		// result is an empty string.
		String formattedProperty = String.format(REPOSITORY_SONAR_URL, repository);
		return extractPropertyValue(formattedProperty, getDefaultSonarUrl());
	}
	
	@Override
	public String getGroupId(String repository) {
		String formattedProperty = String.format(REPOSITORY_GROUPID, repository);
		return extractPropertyValue(formattedProperty, "");
	}

	@Override
	public String getArtifactId(String repository) {
		String formattedProperty = String.format(REPOSITORY_ARTIFACTID, repository);
		return extractPropertyValue(formattedProperty, "");
	}

	@Override
	public List<String> getDefaultSourceFolderNames() {
		return extractPropertyList(DEFAULT_SOURCE_FOLDERS);
	}

	@Override
	public List<String> getSourceFolderNames(String repository) {
		String formattedProperty = String.format(REPOSITORY_SOURCE_FOLDERS, repository);
		List<String> propertyList = extractPropertyList(formattedProperty);
		// An empty per-repository list falls back to the global default list, which may itself be
		// empty; getSupportedExtensions follows the same rule.
		if (propertyList.isEmpty()) {
			return getDefaultSourceFolderNames();
		}
		return propertyList;
	}

	@Override
	public List<String> getDefaultSupportedExtensions() {
		return extractPropertyList(DEFAULT_SUPPORTED_EXTENSIONS);
	}

	@Override
	public List<String> getSupportedExtensions(String repository) {
		String formattedProperty = String.format(REPOSITORY_SUPPORTED_EXTENSIONS, repository);
		List<String> propertyList = extractPropertyList(formattedProperty);
		if (propertyList.isEmpty()) {
			return getDefaultSupportedExtensions();
		}
		return propertyList;
	}

	@Override
	public Boolean isCrusonEnabled(String repository) {
		String formattedProperty = String.format(REPOSITORY_ENABLE, repository); 
		// Boolean.valueOf gives true only for the text "true", ignoring case; a missing or
		// non-String value uses the default "false", so a repository stays disabled until
		// enableCruson stores "true".
		return Boolean.valueOf(extractPropertyValue(formattedProperty, Boolean.FALSE.toString()));
	}

	@Override
	public Boolean isMultiModuleProject(String repository) {
		String formattedProperty = String.format(REPOSITORY_MULTIMODULE, repository); 
		return Boolean.valueOf(extractPropertyValue(formattedProperty, Boolean.FALSE.toString()));
	}

	@Override
	public List<String> getModuleNames(String repository){
		String formattedProperty = String.format(REPOSITORY_MULTIMODULE_ARTIFACTS, repository); 
		return extractPropertyList(formattedProperty);
	}
	
	@Override
	public void setModuleNames(String repository, List<String> moduleNames){
		// Stored as the list object itself; getModuleNames reads it back through
		// extractPropertyList, which accepts either a List or its bracketed text form.
		storeProperty(repository, REPOSITORY_MULTIMODULE_ARTIFACTS, moduleNames);
	}

	@Override
	public Boolean isSvnProject(String repository) {
		String formattedProperty = String.format(REPOSITORY_SVN, repository); 
		return Boolean.valueOf(extractPropertyValue(formattedProperty, Boolean.FALSE.toString()));
	}

	@Override
	public void setDefaultSonarUrl(String defaultSonarUrl) {
		// Writes straight to the fixed key, since there is no repository name to format in.
		globalSettings.put(DEFAULT_SONAR_URL, defaultSonarUrl);
	}

	@Override
	public void setDefaultSourceFolderNames(List<String> defaultSourceFolderNames) {
		globalSettings.put(DEFAULT_SOURCE_FOLDERS, defaultSourceFolderNames);
	}

	@Override
	public void setDefaultSupportedExtensions(List<String> defaultSupportedExtensions) {
		globalSettings.put(DEFAULT_SUPPORTED_EXTENSIONS, defaultSupportedExtensions);
	}

	@Override
	public void enableCruson(String repository) {
		// Flags are stored as the text "true" or "false", the form the is... getters parse back.
		storeProperty(repository, REPOSITORY_ENABLE, Boolean.TRUE.toString());
	}

	@Override
	public void disableCruson(String repository) {
		storeProperty(repository, REPOSITORY_ENABLE, Boolean.FALSE.toString());
	}

	@Override
	public void setSonarUrl(String repository, String sonarUrl) {
		storeProperty(repository, REPOSITORY_SONAR_URL, sonarUrl);
	}
	
	@Override
	public void setGroupId(String repository, String groupId) {
		storeProperty(repository, REPOSITORY_GROUPID, groupId);
	}
	
	@Override
	public void setArtifactId(String repository, String artifactId) {
		storeProperty(repository, REPOSITORY_ARTIFACTID, artifactId);
	}
	
	@Override	
	public void setSourceFolderNames(String repository, List<String> sourceFolders) {
		storeProperty(repository, REPOSITORY_SOURCE_FOLDERS, sourceFolders);
	}

	@Override
	public void setSupportedExtensions(String repository, List<String> supportedExtensions) {
		storeProperty(repository, REPOSITORY_SUPPORTED_EXTENSIONS, supportedExtensions);
	}

	@Override
	public void enableMultiModuleProject(String repository){
		storeProperty(repository, REPOSITORY_MULTIMODULE, Boolean.TRUE.toString());
	}

	@Override
	public void disableMultiModuleProject(String repository){
		storeProperty(repository, REPOSITORY_MULTIMODULE, Boolean.FALSE.toString());
	}
	
	@Override
	public void enableSvnProject(String repository){
		storeProperty(repository, REPOSITORY_SVN, Boolean.TRUE.toString());
	}

	@Override
	public void disableSvnProject(String repository){
		storeProperty(repository, REPOSITORY_SVN, Boolean.FALSE.toString());
	}

	/**
	 * Shared raw lookup: returns the stored object, or null when the key is absent, and logs the
	 * value with its runtime class to show how it was stored.
	 */
	private Object extractPropertyValue(final String formattedProperty) {
		final Object value = globalSettings.get(formattedProperty);
		String message = new StringBuilder("Get: ")
				.append(formattedProperty)
				.append(" '").append(value).append("' ")
				.append(" Class: ").append(value!=null?value.getClass():" NullClass ").toString();
		LOG.debug(message);
		return value;
	}

	/**
	 * Accepts a stored List as is, or a String in list text form: "[src, test]" loses its brackets
	 * and spaces and splits on commas into ["src", "test"]. Null or any other type gives a new
	 * empty list.
	 */
	private List<String> extractPropertyList(final String formattedProperty) {
		List<String> result=new LinkedList<String>();
		final Object propertyValue = extractPropertyValue(formattedProperty);
		if(propertyValue instanceof List){
			result=(List<String>)propertyValue;
		} else if(propertyValue instanceof String){
			final String stringVal = (String)propertyValue;
			final String[] splittedProps = stringVal.replace("[","").replace("]","").replace(" ","").split(",");
			result = Arrays.asList(splittedProps);			
		}
		LOG.debug("Returning empty List for: {}", formattedProperty);
		return result;
	}

	/**
	 * Only a String value is returned; null or any other type, such as a stored List, yields
	 * defaultValue.
	 */
	private String extractPropertyValue(String formattedProperty, String defaultValue) {
		final Object propertyValue = extractPropertyValue(formattedProperty);
		if (propertyValue instanceof String) {
			return (String) propertyValue;
		}
		LOG.debug("Returning defaultValue: '{}' for: {}", defaultValue, formattedProperty);
		return defaultValue;
	}
	
	/**
	 * propertyName must be one of the %s patterns; for example REPOSITORY_SVN with "core" writes
	 * the key "cruson.core.svn".
	 */
	private void storeProperty(String repository, String propertyName, Object propertyValue){
		String formattedProperty = String.format(propertyName, repository); 
		globalSettings.put(formattedProperty, propertyValue);
	}

}
