/*
 * Builds the HTML shown in a source gutter for one line's violations. The output is a trigger div
 * whose CSS class names the highest severity, followed by a popup div. The popup lists each
 * violation with a severity icon and its escaped message, and ends with a link to the SonarQube
 * issues page. getHtml drives the helpers in one pass over the list. Icon URLs come from the
 * plugin's static web resources, and the popup link comes from the UrlCreator.
 */
package org.dortevia.cruson.decorators;

import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.util.HtmlUtils;
import org.dortevia.cruson.DecorationCreator;
import org.dortevia.cruson.UrlCreator;
import org.dortevia.cruson.data.Priority;
import org.dortevia.cruson.data.ViolationData;

/**
 * Implementation of {@link DecorationCreator}
 */
public final class HTMLCreator implements DecorationCreator {
	/**
	 * Key of the Cruson resources module
	 */
	final static String MODULE_NAME = "org.dortevia.cruson.cruson:cruson-resources";

	private static final String DIV_START = "<div class=\"crusonInfo\">";
	private static final String DIV_END = "</div>";
	private static final String POPUP_START = "<div class=\"popup\">";
	private static final String LIST_START = "<ul>";
	private static final String LIST_END = "</ul>";
	/**
	 * Leaves the class attribute open so a priority name can be appended, giving for example
	 * class="imgMAJOR", before DIV_WITH_IMG_CLASS_END closes it.
	 */
	private static final String DIV_WITH_IMG_START = "<div class=\"img";
	private static final String DIV_WITH_IMG_CLASS_END = "\">";
	private static final String LIST_ELEMENT_START = "<li>";
	private static final String LIST_ELEMENT_END = "</li>";
	private final static String LIST_ELEMENT_IMG_START = "<img src=\"";
	private static final String LIST_ELEMENT_IMG_END = "\"></img>";

	private final WebResourceUrlProvider webResourceUrlProvider;
	private final UrlCreator urlCreator;

	@Autowired
	public HTMLCreator(final WebResourceUrlProvider webResourceUrlProvider, final UrlCreator urlCreator) {
		this.webResourceUrlProvider = webResourceUrlProvider;
		this.urlCreator = urlCreator;
	}

	@Override
	public String getHtml(String repositoryName, List<ViolationData> data) {
		// Starts at INFO, the lowest level, so any severity in the data can raise it; an empty
		// list keeps INFO.
		Priority highestPriority = Priority.INFO;
		String resourceKey = "";
		StringBuilder listContent = new StringBuilder();
		for (ViolationData violationData : data) {
			// Overwritten on every pass, so the popup link uses the component of the last
			// violation in the list.
			resourceKey = violationData.getComponent();
			listContent.append(createListElement(violationData));
			Priority priority = violationData.getSeverity();
			// The comparison is strict, so the level only rises. For MINOR(2), then CRITICAL(4),
			// then MAJOR(3), the result is CRITICAL.
			if (highestPriority.isCurrentLowerThan(priority)) {
				highestPriority = priority;
			}
		}

		final String sQPopupUrl = urlCreator.createSQPopupUrl(repositoryName, resourceKey);
		StringBuilder popupList = createPopup(listContent, sQPopupUrl);
		StringBuilder trigger = createBasicDiv(highestPriority.name());
		return DIV_START + trigger + popupList + DIV_END;
	}


	StringBuilder createPopup(StringBuilder listContent, final String popupUrl) {
		StringBuilder res = new StringBuilder().append(POPUP_START);
		res.append(LIST_START).append(listContent).append(LIST_END);
		res.append("<a href=\"").append(popupUrl).append("\" target=\"_blank\">Sonar Qube Issues</a>");
		res.append(DIV_END);
		return res;
	}

	StringBuilder createListElement(ViolationData violationData) {
		StringBuilder sb = new StringBuilder();
		// Only the message is HTML-escaped; the icon URL comes from the resource provider.
		sb.append(LIST_ELEMENT_START)
			.append(createImage(violationData.getSeverity().name()))
			.append(HtmlUtils.htmlEscape(violationData.getMessage()))
			.append(LIST_ELEMENT_END)
			.append("<br/>");
		return sb;
	}

	StringBuilder createBasicDiv(String highestPriorityName) {
		StringBuilder sb = new StringBuilder();
		sb.append(DIV_WITH_IMG_START).append(highestPriorityName).append(DIV_WITH_IMG_CLASS_END)
			.append(DIV_END);
		return sb;
	}

	StringBuilder createImage(final String priority) {
		StringBuilder sb = new StringBuilder();
		sb.append(LIST_ELEMENT_IMG_START)
			.append(getImgUrl(priority))
			.append(LIST_ELEMENT_IMG_END);
		return sb;
	}

	private String getImgUrl(String priority) {
		// The priority name, such as MAJOR, is used directly as the resource name inside the
		// cruson-resources module.
		return webResourceUrlProvider.getStaticPluginResourceUrl(MODULE_NAME,
				priority, UrlMode.AUTO);
	}
}
