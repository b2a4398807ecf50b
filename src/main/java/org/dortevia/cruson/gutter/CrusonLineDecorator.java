/*
 * Decorates lines in the plain annotated file view, reusing the shared lookup and rendering from
 * the base class.
 */
package org.dortevia.cruson.gutter;

import com.atlassian.fisheye.ui.filedecoration.GutterRenderResult;
import com.atlassian.fisheye.ui.filedecoration.LineDecorator;

import java.util.List;
import java.util.Map;

import org.dortevia.cruson.DecorationCreator;
import org.dortevia.cruson.data.ViolationData;

/**
 * Implementation of given LineDecorator.
 */
public class CrusonLineDecorator extends AbstractCrusonLineDecorator implements LineDecorator {

	public CrusonLineDecorator(String repositoryName, Map<Integer, List<ViolationData>> linesToDecorate,
			DecorationCreator decorationCreator) {
		super(repositoryName, linesToDecorate, decorationCreator);
	}

	public int getWidth() {
		return 2;
	}

	public GutterRenderResult decorateLine(int line) {
		// Passes true, so for example decorateLine(0) reads the violations stored under key 1.
		return createGutterResult(true, line);
	}

}
