/*
 * Stand-in for the host's API (FishEye/Crucible), which no registry we reach serves: only the
 * types and members that Cruson calls. The host provides the real one; this is left out of the jar.
 */
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {

	void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
