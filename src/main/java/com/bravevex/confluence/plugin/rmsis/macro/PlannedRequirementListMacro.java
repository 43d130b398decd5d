/*
 * List macro for planned requirements. On each render it reads the show_containers parameter, sets
 * up a fresh PlannedListProcessor with that flag, and then hands the rest of the work to
 * DefaultListMacro's execute. The macro key and table name come from this class's own fields
 * through the overridden getters.
 */
package com.bravevex.confluence.plugin.rmsis.macro;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.bravevex.confluence.plugin.rmsis.processors.ListProcessor;
import com.bravevex.confluence.plugin.rmsis.processors.PlannedListProcessor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Scanned
public class PlannedRequirementListMacro extends DefaultListMacro {
	protected static final Logger LOG = LoggerFactory.getLogger(PlannedRequirementListMacro.class);

	private static final String CONTAINER_PARAM = "show_containers";
	private static final String CONTAINER_HIDE = "No";
	
	/**
	 * Java never overrides a field from a subclass, so the getMacroKey override below is what
	 * exposes this value to inherited code.
	 */
	protected String MACRO_KEY = "Planned Requirement List Macro";
	
	PlannedListProcessor processor;
	
	private String TABLE_NAME = "PLANNED_TABLE";
	
	@Autowired
	public PlannedRequirementListMacro(@ComponentImport BandanaManager bandanaManager, @ComponentImport ApplicationLinkService appLinkService,
			@ComponentImport CacheManager cacheManager) {
		super(bandanaManager, appLinkService, cacheManager);
	}
	
	@Override
	public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
		String sContainers = params.get(CONTAINER_PARAM);
		// Containers are shown unless the parameter is exactly "No". Null or "Yes" give true and
		// "No" gives false, but "no" still gives true because equals is case-sensitive.
		boolean isContainers = null==sContainers || !sContainers.equals(CONTAINER_HIDE);
		// A new processor replaces the stored one on every render, so the flag set from this
		// call's parameters is in place before super.execute runs.
		processor = new PlannedListProcessor(getMacroKey());
		this.processor.setIsContainers(isContainers);
		return super.execute(params, body, conversionContext);
	}
	
	@Override
	protected String getMacroKey() {
		return MACRO_KEY;
	}
	
	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}
	
	@Override
	ListProcessor getProcessor() {
		// Only builds a processor when none exists yet, for example before any execute;
		// setIsContainers is not called on that processor here.
		if(null== processor) {
			processor = new PlannedListProcessor(getMacroKey());
		}
		return processor;
	}
	
}
