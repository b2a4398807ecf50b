/*
 * Acts as the entry point for file and diff views. It asks the ViolationProvider for a map from
 * line to violations and, if the map has any entries, wraps it in a single decorator that renders
 * each line's HTML through the shared DecorationCreator. An empty map returns an empty list, so no
 * decorator is attached. The annotated view gets a CrusonLineDecorator, and the diff view gets a
 * CrusonDiffLineDecorator.
 */
package org.dortevia.cruson.gutter;

import com.atlassian.fisheye.ui.filedecoration.DiffLineDecorator;
import com.atlassian.fisheye.ui.filedecoration.DiffType;
import com.atlassian.fisheye.ui.filedecoration.GutterRenderer;
import com.atlassian.fisheye.ui.filedecoration.LineDecorator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dortevia.cruson.DecorationCreator;
import org.dortevia.cruson.ViolationProvider;
import org.dortevia.cruson.data.ViolationData;

/**
 * Creates LineDecorators, which decorate the lines having violations with HTML.
 */
public class CrusonGutterRenderer implements GutterRenderer {

	private static final Logger LOG = LoggerFactory.getLogger(CrusonGutterRenderer.class);
	/**
	 * Log messages shared by both overloads; NO_VIOLATIONS_FOR fills its two placeholders with the
	 * repository and the path.
	 */
	private static final String VIOLATIONS_FOUND = "Violations found.";
	private static final String NO_VIOLATIONS_FOR = "No Violations for: {} {}";

	private final ViolationProvider violationProvider;
	private final DecorationCreator decorationCreator;

	public CrusonGutterRenderer(ViolationProvider violationProvider, DecorationCreator decorationCreator) {
		this.violationProvider = violationProvider;
		this.decorationCreator = decorationCreator;
		// Logged once each time a renderer is constructed.
		LOG.info("Cruson initialized successfully.");
	}

	public List<LineDecorator> getAnnotationDecorators(String repository, String path, String checkoutToken) {
		LOG.debug("Reading violations for: {} {}", repository, path);

		Map<Integer, List<ViolationData>> violationsData = violationProvider.getViolationsData(repository, path);
		if (violationsData.isEmpty()) {
			LOG.debug(NO_VIOLATIONS_FOR, repository, path);
			return Collections.emptyList();
		}
		LOG.debug(VIOLATIONS_FOUND);
		// Each call builds a new decorator that holds only this file's map, inside an immutable
		// one-element list.
		return Collections.singletonList(new CrusonLineDecorator(repository, violationsData, decorationCreator));
	}

	public List<DiffLineDecorator> getAnnotationDecorators(DiffType difftype, String repository,
			String fromPath, String fromToken, String toPath, String toToken) {

		LOG.debug("Reading violations for: {} {} {} {} {} {}", new Object[] { difftype, repository, fromPath, fromToken, toPath, toToken });
		// Only the repository and fromPath choose which violations are loaded; the other arguments
		// appear only in the log line above.
		Map<Integer, List<ViolationData>> violationsData = violationProvider.getViolationsData(repository, fromPath);
		if (violationsData.isEmpty()) {
			LOG.debug(NO_VIOLATIONS_FOR, repository, fromPath);
			return Collections.emptyList();
		}
		LOG.debug(VIOLATIONS_FOUND);
		return Collections.singletonList(new CrusonDiffLineDecorator(repository, violationsData, decorationCreator));
	}

}
