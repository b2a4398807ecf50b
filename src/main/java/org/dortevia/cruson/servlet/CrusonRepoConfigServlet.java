/*
 * Serves the settings page for one repository, identified by its name. A GET reads the repoName
 * parameter and asks the properties resolver for that repository's Sonar URL, group and artifact
 * ids, SVN flag, source folders, file extensions and module names, then renders crusonRepo.vm. For
 * the URL, the folders and the extensions it also sets a flag that says whether the value differs
 * from the global default. A POST reads the form, where the name arrives as repositoryName, and
 * either disables the repository or enables it and stores each group of settings. It then
 * redirects back to the GET with opStatus=true.
 */
package org.dortevia.cruson.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.dortevia.cruson.CrusonPropertiesResolver;

public class CrusonRepoConfigServlet extends HttpServlet {

	private static final long serialVersionUID = 4664621047109365577L;

	private static final Logger LOG = LoggerFactory.getLogger(CrusonRepoConfigServlet.class);

	//Views variables names
	static final String REPO_NAME ="repoName";
	static final String OPERATION_STATUS ="opStatus";
	/**
	 * The form posts the name back under this key, while the GET request and the redirect use
	 * REPO_NAME.
	 */
	static final String REPOSITORY_NAME ="repositoryName";
	static final String REPO_STATUS ="repoStatus";
	static final String REPO_GROUP_ID ="repoGroupId";
	static final String REPO_ARTIFACT_ID ="repoArtifactId";
	static final String REPO_SONAR_URL_SPECIFIC ="sonarRepoURLSpecific";
	static final String REPO_SONAR_URL ="sonarRepoURL";
	static final String REPO_SRC_FOLDER_NAMES ="repoSourceFolders";
	static final String REPO_SRC_FOLDER_NAMES_SPECIFIC ="repoSourceFoldersSpecific";
	static final String REPO_FILE_EXTENSIONS ="repoFileExtensions";
	static final String REPO_FILE_EXTENSIONS_SPECIFIC ="repoFileExtensionsSpecific";
	static final String REPO_MULTI_MODULE ="repoMultiModule";
	static final String REPO_MODULE_NAMES ="repoModuleNames";
	static final String REPO_SVN_PROJECT ="repoSvn";
	
	private final CrusonPropertiesResolver crusonPropertiesResolver;

	private final TemplateRenderer templateRenderer;

	@Autowired
	public CrusonRepoConfigServlet(TemplateRenderer templateRenderer, CrusonPropertiesResolver crusonPropertiesResolver) {
		this.crusonPropertiesResolver = crusonPropertiesResolver;
		this.templateRenderer = templateRenderer;
		LOG.debug("CrusonRepoConfigServlet initialized");
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			response.setContentType("text/html");
			final Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put(OPERATION_STATUS, Boolean.valueOf(request.getParameter(OPERATION_STATUS)));
			String repoName = request.getParameter(REPO_NAME);
			paramsMap.put(REPOSITORY_NAME, repoName);

			// Each fill step puts its own distinct keys into paramsMap, so reordering these calls
			// does not change what the template receives.
			fillSonarUrl(paramsMap, repoName);
			
			fillBasicRepoParams(paramsMap, repoName);

			fillSourceFolders(paramsMap, repoName);

			fillSupportedExtensions(paramsMap, repoName);

			fillMultiModuleParams(paramsMap, repoName);

			LOG.debug("Repo config template parameters map: {}", paramsMap);

			templateRenderer.render("crusonRepo.vm", paramsMap, response.getWriter());
		} catch (Exception e) {
			CrusonServletHelper.handleException(e, response, templateRenderer, LOG);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			LOG.debug("Repo config HTTP post paramsMap: {}", req.getParameterMap());

			String repoName = req.getParameter(REPOSITORY_NAME);
			
			// The result is true only for the exact text "on". A missing parameter gives false and
			// takes the disable branch.
			Boolean enableCruson = CrusonServletHelper.checkboxStatus(req.getParameter(REPO_STATUS));
			if (enableCruson) {
				crusonPropertiesResolver.enableCruson(repoName);
				crusonPropertiesResolver.setArtifactId(repoName, req.getParameter(REPO_ARTIFACT_ID));
				crusonPropertiesResolver.setGroupId(repoName, req.getParameter(REPO_GROUP_ID));

				storeSvnSettings(req, repoName);
				storeSourceFolderNames(req, repoName);
				storeFileExtensions(req, repoName);				
				storeSonarUrl(req, repoName);
				storeMultiModuleSettings(req, repoName);
			} else {
				// On this path only disableCruson is called, and none of the other submitted
				// fields are written.
				crusonPropertiesResolver.disableCruson(repoName);
			}
			// The redirect hands the name back under repoName, the key doGet reads, together with
			// opStatus=true for the success state.
			resp.sendRedirect("./crusonRepoConfig?" + REPO_NAME + "=" + repoName + "&" + OPERATION_STATUS + "=true");
		} catch (Exception e) { 
			CrusonServletHelper.handleException(e, resp, templateRenderer, LOG);
		}
	}


	/**
	 * When the box is ticked, the comma-separated module names are split and stored. Otherwise
	 * multi-module is turned off and the stored names are replaced with an empty list.
	 */
	void storeMultiModuleSettings(HttpServletRequest req, String repoName) {
		Boolean multimoduleRepo = CrusonServletHelper.checkboxStatus(req.getParameter(REPO_MULTI_MODULE));
		if(multimoduleRepo){
			// The split runs before any resolver call, so a missing names field throws before
			// multi-module is enabled for the repository.
			List<String> modulesNames = CrusonServletHelper.createListFromString(req.getParameter(REPO_MODULE_NAMES));
			crusonPropertiesResolver.enableMultiModuleProject(repoName);
			crusonPropertiesResolver.setModuleNames(repoName, modulesNames);
		}else{
			crusonPropertiesResolver.disableMultiModuleProject(repoName);
			crusonPropertiesResolver.setModuleNames(repoName, Collections.emptyList());
		}
		
		
	}

	/**
	 * When the specific-URL box is unticked, null is stored and any text typed in the URL field is
	 * ignored.
	 */
	void storeSonarUrl(HttpServletRequest req, String repoName) {
		Boolean useRepoSpecificSonarURL = CrusonServletHelper.checkboxStatus(req.getParameter(REPO_SONAR_URL_SPECIFIC));
		if(useRepoSpecificSonarURL){
			String repoSonarURL = req.getParameter(REPO_SONAR_URL);
			crusonPropertiesResolver.setSonarUrl(repoName, repoSonarURL);
		}else{
			crusonPropertiesResolver.setSonarUrl(repoName, null);
		}
	}

	/**
	 * This follows the same pattern as storeSonarUrl, but the unticked case stores an empty list
	 * instead of null.
	 */
	void storeFileExtensions(HttpServletRequest req, String repoName) {
		Boolean useRepoSpecificExtensions = CrusonServletHelper.checkboxStatus(req.getParameter(REPO_FILE_EXTENSIONS_SPECIFIC));
		if(useRepoSpecificExtensions){
			List<String> fileExtensions = CrusonServletHelper.createListFromString(req.getParameter(REPO_FILE_EXTENSIONS));
			crusonPropertiesResolver.setSupportedExtensions(repoName, fileExtensions);
		}else{
			crusonPropertiesResolver.setSupportedExtensions(repoName, Collections.emptyList());
		}
	}

	void storeSourceFolderNames(HttpServletRequest req, String repoName) {
		Boolean useRepoSpecificSourceFolders = CrusonServletHelper.checkboxStatus(req.getParameter(REPO_SRC_FOLDER_NAMES_SPECIFIC));
		if(useRepoSpecificSourceFolders){
			List<String> srcFolderNames = CrusonServletHelper.createListFromString(req.getParameter(REPO_SRC_FOLDER_NAMES));
			crusonPropertiesResolver.setSourceFolderNames(repoName, srcFolderNames);
		}else{
			crusonPropertiesResolver.setSourceFolderNames(repoName, Collections.emptyList());
		}
	}

	void storeSvnSettings(HttpServletRequest req, String repoName) {
		Boolean svnStatus = CrusonServletHelper.checkboxStatus(req.getParameter(REPO_SVN_PROJECT));
		if(svnStatus){
			crusonPropertiesResolver.enableSvnProject(repoName);
		}else{
			crusonPropertiesResolver.disableSvnProject(repoName);
		}
	}

	/**
	 * The resolver's values go into the map unchanged. Only the list-valued settings elsewhere are
	 * converted to comma-separated text.
	 */
	void fillBasicRepoParams(final Map<String, Object> paramsMap, String repoName) {
		paramsMap.put(REPO_STATUS, crusonPropertiesResolver.isCrusonEnabled(repoName));
		paramsMap.put(REPO_GROUP_ID, crusonPropertiesResolver.getGroupId(repoName));
		paramsMap.put(REPO_ARTIFACT_ID, crusonPropertiesResolver.getArtifactId(repoName));
		paramsMap.put(REPO_SVN_PROJECT, crusonPropertiesResolver.isSvnProject(repoName));
	}

	void fillMultiModuleParams(final Map<String, Object> paramsMap, String repoName) {
		paramsMap.put(REPO_MULTI_MODULE, crusonPropertiesResolver.isMultiModuleProject(repoName));
		paramsMap.put(REPO_MODULE_NAMES, CrusonServletHelper.listToString(crusonPropertiesResolver.getModuleNames(repoName)));
	}

	/**
	 * The URL is marked specific whenever it differs from the default. For example, a repository
	 * URL equal to the default gives false. Because equals is called on the repository value, a
	 * null repository URL throws here and the error page is shown.
	 */
	void fillSonarUrl(final Map<String, Object> paramsMap, String repoName) {
		String sonarUrl = crusonPropertiesResolver.getSonarUrl(repoName);
		String defaultSonarUrl = crusonPropertiesResolver.getDefaultSonarUrl();
		paramsMap.put(REPO_SONAR_URL, sonarUrl);
		paramsMap.put(REPO_SONAR_URL_SPECIFIC, !sonarUrl.equals(defaultSonarUrl));
	}

	/**
	 * Whole lists are compared, so order matters: a default of [java, xml] against a repository
	 * list of [xml, java] counts as specific. Because equals is called on the default list, a null
	 * repository list gives true instead of throwing.
	 */
	void fillSupportedExtensions(final Map<String, Object> paramsMap, String repoName) {
		List<String> supportedExtensions = crusonPropertiesResolver.getSupportedExtensions(repoName);
		List<String> defaultSupportedExtensions = crusonPropertiesResolver.getDefaultSupportedExtensions();
		paramsMap.put(REPO_FILE_EXTENSIONS_SPECIFIC, !defaultSupportedExtensions.equals(supportedExtensions));
		paramsMap.put(REPO_FILE_EXTENSIONS, CrusonServletHelper.listToString(supportedExtensions));
	}

	/**
	 * Unlike fillSupportedExtensions, equals is called here on the repository list. A null
	 * repository list therefore throws, while a null default simply counts as specific.
	 */
	void fillSourceFolders(final Map<String, Object> paramsMap, String repoName) {
		List<String> sourceFolderNamesList = crusonPropertiesResolver.getSourceFolderNames(repoName);
		List<String> defaultSourceFolderNames = crusonPropertiesResolver.getDefaultSourceFolderNames();

		paramsMap.put(REPO_SRC_FOLDER_NAMES_SPECIFIC, !sourceFolderNamesList.equals(defaultSourceFolderNames));
		paramsMap.put(REPO_SRC_FOLDER_NAMES, CrusonServletHelper.listToString(sourceFolderNamesList));
	}

}
