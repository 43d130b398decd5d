/*
 * Test run list macro built on DefaultTestCaseListMacro, so it renders with the same kind of
 * TestCaseListProcessor. Its getter overrides give that processor the key "Test Run List Macro"
 * and select the test runs table.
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
public class TestRunListMacro extends DefaultTestCaseListMacro {
	protected static final Logger LOG = LoggerFactory.getLogger(TestRunListMacro.class);
	
	/**
	 * The inherited getProcessor builds its processor from this value by calling the getMacroKey
	 * override below.
	 */
	protected String MACRO_KEY = "Test Run List Macro";
	
	private String TABLE_NAME = "TEST_RUNS_TABLE";
		
	@Autowired
	public TestRunListMacro(@ComponentImport BandanaManager bandanaManager, @ComponentImport ApplicationLinkService appLinkService,
			@ComponentImport CacheManager cacheManager) {
		super(bandanaManager, appLinkService, cacheManager);
	}
	
	@Override
	protected String getMacroKey() {
		return this.MACRO_KEY;
	}
	
	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}
	
}
