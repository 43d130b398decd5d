/*
 * Display modes for a requirement; RequirementProcessor renders BRIEF for any value other than
 * FULL or SPECIFIC, null included.
 */
package com.bravevex.confluence.plugin.rmsis.macro.helper;

public enum DisplayType {
        FULL,
	BRIEF,
	SPECIFIC
}
