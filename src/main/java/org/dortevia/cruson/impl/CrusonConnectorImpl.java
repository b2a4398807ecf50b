/*
 * Maps a repository file to its Sonar violations, grouped by line number. getViolationsData first
 * checks the per-repository settings from CrusonPropertiesResolver. For a supported file it builds
 * a violations API URL from the group id, artifact id and a dotted class path, fetches the JSON
 * through HttpClient, parses it with CrusonResultParser and buckets the results by line.
 * Unsupported files yield an empty map. Settings are re-read from the resolver on each call, and
 * the class keeps no mutable state of its own.
 */
package org.dortevia.cruson.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dortevia.cruson.CrusonConnector;
import org.dortevia.cruson.CrusonPropertiesResolver;
import org.dortevia.cruson.data.ViolationData;
import org.dortevia.cruson.http.HttpClient;
import org.dortevia.cruson.json.CrusonResultParser;

public class CrusonConnectorImpl implements CrusonConnector {

    private static final Logger LOG = LoggerFactory.getLogger(CrusonConnectorImpl.class);

    private static final String TRUNK = "trunk";
    private static final String SLASH = "/";

    /**
     * The arguments are the Sonar base URL, group id, artifact id and dotted resource path, in
     * that order. "api" is appended directly, so the base URL must end with a slash.
     */
    private static final String VIOLATIONS_RQ_PATTERN = "%sapi/violations/?resource=%s:%s:%s"
            + "&depth=0&format=json";

    private final HttpClient httpClient;
    private final CrusonPropertiesResolver crusonPropertiesResolver;
    private final CrusonResultParser gsonParser;

    public CrusonConnectorImpl(CrusonPropertiesResolver crusonPropertiesResolver,
            HttpClient httpClient, CrusonResultParser gsonParser) {
        this.crusonPropertiesResolver = crusonPropertiesResolver;
        this.httpClient = httpClient;
        this.gsonParser = gsonParser;
        LOG.debug("CrusonConnectorImpl initialized");
    }

    @Override
    public Map<Integer, List<ViolationData>> getViolationsData(String repository, String resource) {
        LOG.debug("GetViolations: {} {}", repository, resource);
        // The support check must come first, because URL building assumes a source folder and a
        // known extension are present in the path.
        if (isCrusonSupported(repository, resource)) {
            String sonarUrl = createSonarUrl(repository, resource);
            return getViolations(sonarUrl);
        }
        LOG.info("{} NOT SUPPORTED {}", repository, resource);
        return Collections.emptyMap();
    }

    /**
     * Example with source folder "src/main/java/" and extension "java":
     * "trunk/app/src/main/java/org/x/Foo.java" becomes "org/x/Foo.java", then "org.x.Foo.java",
     * then "org.x.Foo".
     */
    String createSonarUrl(String repository, String resource) {
        String groupId = crusonPropertiesResolver.getGroupId(repository);
        String resourcePath = extractResourcePath(resource, repository);
        resourcePath = replaceSlashes(resourcePath);
        resourcePath = removeExtensions(resourcePath, repository);

        String artifactId = extractArtifactId(repository, resource);

        String sonarUrl = crusonPropertiesResolver.getSonarUrl(repository);
        String finalUrl = String.format(VIOLATIONS_RQ_PATTERN, sonarUrl, groupId, artifactId,
                resourcePath);
        LOG.debug("Sonar URL: {}", finalUrl);
        return finalUrl;
    }

    /**
     * All four checks are evaluated before combining, so each resolver lookup runs even when an
     * earlier check already failed; the file is supported only if every check passes.
     */
    boolean isCrusonSupported(String repository, String resource) {
        boolean enabled = crusonPropertiesResolver.isCrusonEnabled(repository);
        boolean resourceSupported = isResourceSupported(resource, repository);
        boolean sourceFolderExists = resourceContainsSourceFolder(resource, repository);
        boolean svn = isSvnWithTrunkOrNoSvn(resource, repository);

        if (enabled && resourceSupported && sourceFolderExists && svn) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A plain substring match anywhere in the path counts. An empty folder list means nothing is
     * supported.
     */
    private boolean resourceContainsSourceFolder(String resource, String repository) {
        List<String> sourceFolderNames = crusonPropertiesResolver.getSourceFolderNames(repository);
        if (sourceFolderNames.isEmpty()) {
            return false;
        }
        for (String sourceFolderName : sourceFolderNames) {
            if (resource.contains(sourceFolderName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file's position under "trunk" must agree with the SVN setting. For SVN projects the path
     * must start with "trunk"; for other projects it must not.
     */
    private boolean isSvnWithTrunkOrNoSvn(String resource, String repository) {
        Boolean svnProject = crusonPropertiesResolver.isSvnProject(repository);
        boolean startsWith = resource.startsWith(TRUNK);
        if (startsWith == svnProject) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The raw response goes straight to the parser, and whatever list it returns is grouped by
     * line.
     */
    Map<Integer, List<ViolationData>> getViolations(String sonarUrl) {
        String jsonAsString = httpClient.getJsonAsString(sonarUrl);
        LOG.debug("Violation json: {}", jsonAsString);
        List<ViolationData> violations = gsonParser.parseJsonViolations(jsonAsString);
        return createViolationMap(violations);
    }

    /**
     * The configured artifact id is the default. In a multi-module project, the first module name
     * in list order that appears in the path replaces it; if none match, the default is kept.
     */
    String extractArtifactId(String repository, String resource) {
        String artifactId = crusonPropertiesResolver.getArtifactId(repository);
        if (crusonPropertiesResolver.isMultiModuleProject(repository)) {
            List<String> multiModuleNames = crusonPropertiesResolver.getModuleNames(repository);
            for (String moduleName : multiModuleNames) {
                if (resource.contains(moduleName)) {
                    artifactId = moduleName;
                    break;
                }
            }
        }
        LOG.debug("Repository '{}' -> ArtifactId: '{}'", repository, artifactId);
        return artifactId;
    }

    /**
     * Folders are tried in configured order, and text is cut after the first occurrence of the
     * first folder found. The empty result is not reached from getViolationsData, since the
     * support check already requires a match.
     */
    String extractResourcePath(String resource, String repository) {
        List<String> sourceFolderNames = crusonPropertiesResolver.getSourceFolderNames(repository);
        for (String sourceFolderName : sourceFolderNames) {
            if (resource.contains(sourceFolderName)) {
                // Everything after the first occurrence of the folder name is returned.
                return resource.substring(resource.indexOf(sourceFolderName) + sourceFolderName.length());
            }
        }
        return "";
    }

    String replaceSlashes(String fileName) {
        return fileName.replace(SLASH, ".");
    }

    String removeExtensions(String fileName, String crucibleRepository) {
        String result = fileName;
        List<String> extensionList = crusonPropertiesResolver
                .getSupportedExtensions(crucibleRepository);
        for (String extension : extensionList) {
            if (result.endsWith(extension)) {
                // The extra minus one also drops the dot before the extension. Extensions are
                // therefore expected without their dot, e.g. "java".
                result = result.substring(0, result.length() - extension.length() - 1);
                break;
            }
        }
        return result;
    }

    boolean isResourceSupported(String fileName, String crucibleRepository) {
        List<String> extensionList = crusonPropertiesResolver
                .getSupportedExtensions(crucibleRepository);
        for (String extension : extensionList) {
            if (fileName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Violations sharing a line go into one list in parse order. Lines with no violations get no
     * key.
     */
    Map<Integer, List<ViolationData>> createViolationMap(List<ViolationData> violations) {
        Map<Integer, List<ViolationData>> result = new HashMap<Integer, List<ViolationData>>();
        for (ViolationData violationData : violations) {
            Integer lineNumber = violationData.getLine();
            List<ViolationData> list = result.get(lineNumber);
            if (list == null) {
                list = new LinkedList<ViolationData>();
                result.put(lineNumber, list);
            }
            list.add(violationData);
        }
        return result;
    }
}
