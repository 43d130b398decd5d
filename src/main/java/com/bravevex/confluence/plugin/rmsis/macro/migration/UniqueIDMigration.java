/*
 * Macro migration that gives each migrated macro a new random identifier under the unique_id
 * parameter and marks it as schema version 2.
 */
package com.bravevex.confluence.plugin.rmsis.macro.migration;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.xhtml.MacroMigration;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniqueIDMigration implements MacroMigration {
	protected static final Logger LOG = LoggerFactory.getLogger(UniqueIDMigration.class);
	private static final String UNIQUE_ID_PARAM = "unique_id";
	
	public MacroDefinition migrate(MacroDefinition macro, ConversionContext conversionContext) {
		
		// A UUID string is 36 characters, and removing its four dashes leaves 32 hexadecimal
		// characters.
		String uuid = UUID.randomUUID().toString().replaceAll("-","");
		macro.setParameter(UNIQUE_ID_PARAM,uuid);
		macro.setTypedParameter(UNIQUE_ID_PARAM,uuid);
		macro.setSchemaVersion(2);
		return macro;
	}
}
