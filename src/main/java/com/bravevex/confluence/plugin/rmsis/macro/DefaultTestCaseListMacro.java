/*
 * List macro base for the test case and test run tables. Its only change from DefaultListMacro is
 * the processor it supplies: one TestCaseListProcessor, built on the first request and reused
 * after that.
 */
package com.bravevex.confluence.plugin.rmsis.macro;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.bravevex.confluence.plugin.rmsis.processors.ListProcessor;
import com.bravevex.confluence.plugin.rmsis.processors.TestCaseListProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class DefaultTestCaseListMacro extends DefaultListMacro {
	protected static final Logger LOG = LoggerFactory.getLogger(DefaultTestCaseListMacro.class);
	
	private TestCaseListProcessor processor;
	
	@Autowired
	public DefaultTestCaseListMacro(@ComponentImport BandanaManager bandanaManager, @ComponentImport ApplicationLinkService appLinkService,
			@ComponentImport CacheManager cacheManager) {
		super(bandanaManager, appLinkService, cacheManager);
	}
	
	/**
	 * Builds the processor lazily with getMacroKey(), which dispatches to the subclass override,
	 * so a TestRunListMacro gets a processor keyed "Test Run List Macro". The key is fixed by
	 * whichever call comes first.
	 */
	@Override
	ListProcessor getProcessor() {
		if(null == this.processor) {
			this.processor = new TestCaseListProcessor(getMacroKey());
		}
		return this.processor;
	}
	
}
