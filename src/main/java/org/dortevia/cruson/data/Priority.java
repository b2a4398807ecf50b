package org.dortevia.cruson.data;

/**
 * Priority of an violation.
 */
public enum Priority {
	/** Blocker*/
	BLOCKER(5),
	/** Critical */
	CRITICAL(4),
	/** Major */
	MAJOR(3),
	/** Minor */
	MINOR(2),
	/** Info */
	INFO(1);

	/**
	 * A higher level means more severe, so BLOCKER is 5 and INFO is 1.
	 */
	private int level;

	Priority(int level) {
		this.level = level;
	}

	/**
	 * Checks if Severity is lower than the given severity
	 * 
	 * @param severity to be compared
	 * @return true if the current Severity is lower than the severity of the argument, false otherwise
	 */
	public boolean isCurrentLowerThan(Priority severity) {
		// The comparison is strict, so equal priorities return false.
		return this.level < severity.level;
	}
}
