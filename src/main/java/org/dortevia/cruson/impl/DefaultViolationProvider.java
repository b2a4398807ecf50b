/*
 * Finds SonarQube issues for a file under review and groups them by line. getViolationsData first
 * checks that the repository is enabled and that the file passes the extension, source-folder and
 * trunk rules; only then does it build the URL, fetch the JSON through HttpClient, parse it into
 * Issues and index the result by line number. Unsupported files get an empty map without any
 * request.
 */
package org.dortevia.cruson.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dortevia.cruson.CrusonPropertiesResolver;
import org.dortevia.cruson.CrusonResultParser;
import org.dortevia.cruson.HttpClient;
import org.dortevia.cruson.UrlCreator;
import org.dortevia.cruson.ViolationProvider;
import org.dortevia.cruson.data.Issues;
import org.dortevia.cruson.data.ViolationData;
import org.dortevia.cruson.http.impl.HttpClientImpl;
import org.dortevia.cruson.json.GsonResultParserImpl;

public class DefaultViolationProvider implements ViolationProvider {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultViolationProvider.class);
	private static final String TRUNK = "trunk";
	
	private final HttpClient httpClient;
	private final CrusonPropertiesResolver crusonPropertiesResolver;
	private final CrusonResultParser gsonParser;
	private final UrlCreator urlCreator;
	
	/**
	 * Builds the default HTTP client and Gson parser; the package-private constructor below takes
	 * them as arguments instead.
	 */
	public DefaultViolationProvider(CrusonPropertiesResolver crusonPropertiesResolver, UrlCreator urlCreator) {
		this(crusonPropertiesResolver, new HttpClientImpl(), new GsonResultParserImpl(), urlCreator);
	}

	DefaultViolationProvider(CrusonPropertiesResolver crusonPropertiesResolver, HttpClient httpClient, CrusonResultParser gsonParser,
			final UrlCreator urlCreator) {
		this.crusonPropertiesResolver = crusonPropertiesResolver;
		this.httpClient = httpClient;
		this.gsonParser = gsonParser;
		this.urlCreator = urlCreator;
		LOG.debug("DefaultViolationProvider initialized");
	}

	@Override
	public Map<Integer, List<ViolationData>> getViolationsData(final String repository, final String resource) {

		LOG.debug("GetViolations: {} {}",repository,resource);

		if (isCrusonSupported(repository, resource)) {
			
			final String violationUrl = urlCreator.createViolationsUrl(repository, resource);
			
			return getViolations(violationUrl);
		}
		
		LOG.debug("{} NOT SUPPORTED {}",repository,resource);
		
		return Collections.emptyMap();
	}

	/**
	 * All four checks run and read their settings before the results are combined, even when an
	 * earlier one already fails.
	 */
	boolean isCrusonSupported(final String repository, final String resource) {
		final boolean enabled = crusonPropertiesResolver.isCrusonEnabled(repository);
		final boolean resourceSupported = isResourceSupported(resource, repository);
		final boolean sourceFolderExists = resourceContainsSourceFolder(resource, repository);
		final boolean svn = isSvnWithTrunkOrNoSvn(resource, repository);

		return enabled && resourceSupported && sourceFolderExists && svn;
	}

	/**
	 * Matches anywhere in the path, so folder "src/main/java" accepts "app/src/main/java/A.java";
	 * with no configured folders no file is supported.
	 */
	boolean resourceContainsSourceFolder(final String resource, final String repository) {
		final List<String> sourceFolderNames = crusonPropertiesResolver.getSourceFolderNames(repository);
		
		if(sourceFolderNames.isEmpty()){
			return false;
		}
		
		for (final String sourceFolderName : sourceFolderNames) {			
			if(resource.contains(sourceFolderName)){
				return true;
			}
		}
		
		return false;
	}

	/**
	 * True when the flag and the path agree: an SVN repository needs a path starting with "trunk",
	 * and a non-SVN repository rejects a path that does.
	 */
	private boolean isSvnWithTrunkOrNoSvn(final String resource, final String repository) {
		final Boolean svnProject = crusonPropertiesResolver.isSvnProject(repository);
		final boolean startsWith = resource.startsWith(TRUNK);
		
		return startsWith == svnProject;
	}
	
	/**
	 * Plain suffix test, so extension ".java" accepts "A.java"; an empty extension list rejects
	 * every file.
	 */
	boolean isResourceSupported(String fileName, String crucibleRepository) {

		final List<String> extensionList = crusonPropertiesResolver.getSupportedExtensions(crucibleRepository);

		for (String extension : extensionList) {
			if(fileName.endsWith(extension)){
				return true;
			}
		}
		
		return false;
	}
	
	Map<Integer, List<ViolationData>> getViolations(final String sonarUrl) {

		// On a non-200 status the client returns an empty issues document, so no violations.
		final String jsonAsString = httpClient.getJsonAsString(sonarUrl);

		LOG.debug("Violation json: {}",jsonAsString);

		final Issues issues = gsonParser.parseJsonViolations(jsonAsString);

		return createViolationMap(issues);
	}

	Map<Integer, List<ViolationData>> createViolationMap(final Issues issues) {
		final Map<Integer, List<ViolationData>> result = new HashMap<Integer, List<ViolationData>>();

		for (final ViolationData violationData : issues.getIssues()) {
			
			Integer lineNumber = violationData.getLine();
			
			if(lineNumber==null || Integer.valueOf(0).equals(lineNumber)){
				lineNumber=1;
			}
			
			List<ViolationData> list = result.get(lineNumber);
			
			if (list == null) {
				list = new LinkedList<ViolationData>();
				result.put(lineNumber, list);
			}
			
			list.add(violationData);
		}
		
		LOG.trace("Violations: {}",result);
		
		return result;
	}

}
