/*
 * Stand-in for the host's API (FishEye/Crucible), which no registry we reach serves: only the
 * types and members that Cruson calls. The host provides the real one; this is left out of the jar.
 */
package com.atlassian.fisheye.ui.filedecoration;

public interface LineDecorator {

	int getWidth();

	GutterRenderResult decorateLine(int lineno);
}
