/*
 * Serves the page for the global default settings. A GET reads the default Sonar URL, source
 * folder names and file extensions from the properties resolver, joins the lists into
 * comma-separated text and renders cruson.vm. A POST splits the submitted comma-separated fields
 * back into lists, stores them through the same resolver and redirects to the GET with
 * opStatus=true, so the page shows a success flag. An exception in either handler is rendered as
 * an error page by the shared helper.
 */
package org.dortevia.cruson.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.dortevia.cruson.CrusonPropertiesResolver;

public class CrusonConfigServlet extends HttpServlet {

	private static final long serialVersionUID = 4664621047109365577L;

	private static final Logger LOG = LoggerFactory.getLogger(CrusonConfigServlet.class);

	/**
	 * These names serve as both request parameter keys and template variable names, so a field
	 * posted back arrives under the same key the template was given.
	 */
	static final String FILE_EXTENSIONS ="fileExtensions";
	static final String FOLDER_NAMES ="sourceFolders";
	static final String SONAR_URL ="sonarDefaultURL";
	static final String OPERATION_STATUS ="opStatus";
	
	private final CrusonPropertiesResolver crusonPropertiesResolver;

	private final TemplateRenderer templateRenderer;

	@Autowired
	public CrusonConfigServlet(TemplateRenderer templateRenderer, CrusonPropertiesResolver crusonPropertiesResolver) {
		this.crusonPropertiesResolver = crusonPropertiesResolver;
		this.templateRenderer = templateRenderer;
		LOG.debug("CrusonConfigServlet initialized");
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			response.setContentType("text/html");

			final Map<String, Object> paramsMap = new HashMap<String, Object>();
			// Boolean.valueOf gives false for a missing parameter or any value other than "true",
			// so the success flag appears only after the redirect from doPost.
			paramsMap.put(OPERATION_STATUS, Boolean.valueOf(request.getParameter(OPERATION_STATUS)));
			paramsMap.put(SONAR_URL, crusonPropertiesResolver.getDefaultSonarUrl());
			paramsMap.put(FOLDER_NAMES, CrusonServletHelper.listToString(crusonPropertiesResolver.getDefaultSourceFolderNames()));
			paramsMap.put(FILE_EXTENSIONS, CrusonServletHelper.listToString(crusonPropertiesResolver.getDefaultSupportedExtensions()));

			LOG.debug("Cruson config template parameters map: {}", paramsMap);
			templateRenderer.render("cruson.vm", paramsMap, response.getWriter());
		} catch (Exception e) {
			CrusonServletHelper.handleException(e, response, templateRenderer, LOG);
		}
	}

	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			LOG.debug("Cruson config HTTP post paramsMap: {}", request.getParameterMap());
			
			crusonPropertiesResolver.setDefaultSonarUrl(request.getParameter(SONAR_URL));
			// If a field is missing, getParameter returns null and the split inside
			// createListFromString throws. The catch then renders the error page instead of
			// redirecting.
			crusonPropertiesResolver.setDefaultSourceFolderNames(CrusonServletHelper.createListFromString(request.getParameter(FOLDER_NAMES)));
			crusonPropertiesResolver.setDefaultSupportedExtensions(CrusonServletHelper.createListFromString(request.getParameter(FILE_EXTENSIONS)));

			response.sendRedirect("./crusonConfig?" + OPERATION_STATUS + "=true");

		} catch (Exception e) {
			CrusonServletHelper.handleException(e, response, templateRenderer, LOG);
		}

	}

}
