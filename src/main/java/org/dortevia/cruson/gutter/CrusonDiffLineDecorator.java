/*
 * Supplies gutter content for each line of a diff view. Added, changed and common lines look up
 * violations by the new-side line number exactly as given, without the offset of one that the
 * annotated view adds. Removed lines never show violations. With trace logging on, each result
 * also gets a marker: |+ for added, |~ for changed, |= for common and |- for removed, with from>to
 * line numbers.
 */
package org.dortevia.cruson.gutter;

import com.atlassian.fisheye.ui.filedecoration.DiffLineDecorator;
import com.atlassian.fisheye.ui.filedecoration.GutterRenderResult;

import java.util.List;
import java.util.Map;

import org.dortevia.cruson.DecorationCreator;
import org.dortevia.cruson.data.ViolationData;

/**
 * Decorates the lines of a diff view with violations; with trace logging enabled,
 * line change information is appended to the gutter.
 */
public class CrusonDiffLineDecorator extends AbstractCrusonLineDecorator implements
		DiffLineDecorator {

	public CrusonDiffLineDecorator(String repositoryName, Map<Integer, List<ViolationData>> violationsData,
								   DecorationCreator decorationCreator) {
		super(repositoryName, violationsData, decorationCreator);
	}

	/**
	 * The same width of 2 as the annotated-view decorator.
	 */
	public int getWidth() {
		return 2;
	}

	/**
	 * Passes false, so for example toline 12 reads map key 12 unchanged.
	 */
	public GutterRenderResult decorateLineAdded(int toline) {
		GutterRenderResult gutterRenderResult = createGutterResult(false, toline);
		if (LOG.isTraceEnabled()) {
			appendTraceInfo(gutterRenderResult, "|+" + toline);
		}
		return gutterRenderResult;
	}

	public GutterRenderResult decorateLineChanged(int fromline, int toline) {
		GutterRenderResult gutterRenderResult = createGutterResult(false, toline);
		if (LOG.isTraceEnabled()) {
			appendTraceInfo(gutterRenderResult, "|~" + fromline + ">" + toline);
		}
		return gutterRenderResult;
	}

	public GutterRenderResult decorateLineCommon(int fromline, int toline) {
		GutterRenderResult gutterRenderResult = createGutterResult(false, toline);
		if (LOG.isTraceEnabled()) {
			appendTraceInfo(gutterRenderResult, "|=" + fromline + ">" + toline);
		}
		return gutterRenderResult;
	}

	public GutterRenderResult decorateLineRemoved(int fromline) {
		// Built directly instead of through createGutterResult, so no lookup happens for the
		// old-side line.
		GutterRenderResult gutterRenderResult = new GutterRenderResult();
		if (LOG.isTraceEnabled()) {
			gutterRenderResult.setInnerHtml("|-" + fromline);
		}
		return gutterRenderResult;
	}

	/**
	 * Appends to the existing inner HTML, so the trace marker follows any violation markup already
	 * set.
	 */
	private void appendTraceInfo(GutterRenderResult gutterRenderResult, String additionalString) {
		String innerHtml = gutterRenderResult.getInnerHtml();
		innerHtml = innerHtml + additionalString;
		gutterRenderResult.setInnerHtml(innerHtml);
	}

}
