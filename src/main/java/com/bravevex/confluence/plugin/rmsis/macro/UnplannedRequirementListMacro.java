/*
 * Declares a Spring-scanned macro whose constructor receives the Bandana, application-link and
 * cache services imported from the host and passes them unchanged to DefaultListMacro. Beyond that
 * it only returns two fixed strings, a readable macro label and the table name UNPLANNED_TABLE,
 * through getMacroKey and getTableName.
 */
package com.bravevex.confluence.plugin.rmsis.macro;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class UnplannedRequirementListMacro extends DefaultListMacro {
	protected static final Logger LOG = LoggerFactory.getLogger(UnplannedRequirementListMacro.class);
	protected String MACRO_KEY = "Unplanned Requirement List Macro";
	private String TABLE_NAME = "UNPLANNED_TABLE";

	@Autowired
	public UnplannedRequirementListMacro(
			@ComponentImport BandanaManager bandanaManager, 
			@ComponentImport ApplicationLinkService appLinkService,
			@ComponentImport CacheManager cacheManager) {
		super(bandanaManager, appLinkService, cacheManager);
	}

        protected String getMacroKey() {
                return MACRO_KEY;
        }

        protected String getTableName() {
                return TABLE_NAME;
        }
}
