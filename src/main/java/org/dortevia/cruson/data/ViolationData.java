package org.dortevia.cruson.data;

/**
 * One issue of SonarQube's api/issues/search answer, as Gson reads it. The line is null for
 * file-level issues.
 */
public class ViolationData {

	private String component;
	private Integer line;
	private Priority severity;
	private String message;

	public String getComponent() {
		return component;
	}

	public Integer getLine() {
		return line;
	}

	public Priority getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}
}
