package org.dortevia.cruson;

/**
 * This class provides facade for creating URL's
 */
public interface UrlCreator {

	/**
	 * Return violations URL for given component
	 * 
	 * @param repository to be used
	 * @param component for which violations should be loaded
	 * @return violations url
	 */
	public String createViolationsUrl(String repository, String component);

	/**
	 * Return URL for the SonarQube issues popup
	 * 
	 * @param repository repository to be used
	 * @param component component for which issues should be shown
	 * @return popup url for the component
	 */
	public String createSQPopupUrl(String repository, String component);

}
