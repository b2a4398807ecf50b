package org.dortevia.cruson.gutter;

import com.atlassian.fisheye.ui.filedecoration.GutterRenderResult;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dortevia.cruson.DecorationCreator;
import org.dortevia.cruson.data.ViolationData;

/**
 * Abstract implementation of Cruson Line Decorator
 */
public abstract class AbstractCrusonLineDecorator {
	/** Logger for all classes extending this class */
	protected static final Logger LOG = LoggerFactory.getLogger(AbstractCrusonLineDecorator.class);
	/**
	 * The keys are line numbers and each value lists that line's violations; the map is kept as
	 * given, not copied.
	 */
	private final Map<Integer, List<ViolationData>> linesToDecorate;
	private final DecorationCreator decorationCreator;
	private final String repositoryName;

	public AbstractCrusonLineDecorator(String repositoryName,
			Map<Integer, List<ViolationData>> violationsData,
			DecorationCreator decorationCreator) {
		linesToDecorate = violationsData;
		this.decorationCreator = decorationCreator;
		this.repositoryName = repositoryName;
	}

	Map<Integer, List<ViolationData>> getLinesToDecorate() {
		return linesToDecorate;
	}

	/**
	 * Returns gutter result for given line
	 *
	 * @param increaseLineNumber
	 *            if the number should be increased
	 * @param line
	 *            number to be viewed
	 * @return GutterRender result
	 */
	protected final GutterRenderResult createGutterResult(boolean increaseLineNumber, int line) {
		Integer lineNumber = line;
		// With increaseLineNumber set, line 0 looks up key 1, which suits callers whose numbering
		// is one lower than the map's keys.
		if (increaseLineNumber) {
			lineNumber = line + 1;
		}
		GutterRenderResult result = new GutterRenderResult();
		List<ViolationData> violationDataList = linesToDecorate.get(lineNumber);
		// Lines without violations get an empty result with no inner HTML set.
		if (violationDataList != null) {
			String html = decorationCreator.getHtml(repositoryName, violationDataList);
			// The values go in an Object array because there are three placeholders.
			LOG.debug("original: {} actual: {} {}", new Object[] { line, lineNumber, html });
			result.setInnerHtml(html);
		}
		return result;
	}

}
