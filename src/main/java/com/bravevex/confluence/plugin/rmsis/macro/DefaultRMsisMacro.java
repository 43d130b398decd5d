/*
 * Base Confluence macro for the requirement and report macros in this package. It holds the
 * injected Bandana, application link and cache services and a Bandana context created per
 * instance. It also defines the Velocity context keys and template path that subclasses fill and
 * render. Its own execute renders nothing, so concrete macros override it. isDisplay lets
 * subclasses tell an on-page render apart from every other output type.
 */
package com.bravevex.confluence.plugin.rmsis.macro;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.bravevex.confluence.plugin.rmsis.util.RMsisBandanaContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

class DefaultRMsisMacro implements Macro {
	protected static final Logger LOG = LoggerFactory.getLogger(DefaultRMsisMacro.class);
	
	/**
	 * Template that ReportMacro and RequirementMacro render; the string constants below are the
	 * keys they put into its context map.
	 */
	static final String TEMPLATE = "templates/macro/default.vm";
	
	static final String RESULT = "result";
	static final String ERROR = "error";
	static final String CLASS = "class";
	static final String CRE = "cre_url";
	static final String DEF_ERROR = "Error generating macro content";
	static final String ERROR_PREFIX = "errorPrefix";
	static final String LOADING = "loading";
	static final String UUID = "uuid";
	static final String DATA_TYPE = "data_type";
	
	BandanaManager bandanaManager;
	/**
	 * Created here rather than injected, so each macro instance reads and writes Bandana through
	 * its own context object.
	 */
	RMsisBandanaContext rmsisBandanaContext;
	ApplicationLinkService appLinkService;
	CacheManager cacheManager;
	
	public DefaultRMsisMacro(BandanaManager bandanaManager, ApplicationLinkService appLinkService, CacheManager cacheManager) {
		this.bandanaManager = bandanaManager;
		this.rmsisBandanaContext = new RMsisBandanaContext();
		this.appLinkService = appLinkService;
		this.cacheManager = cacheManager;
	}
	
	@Autowired
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}
	
	/**
	 * Returns an empty string; subclasses that produce content override it.
	 */
	public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
		return "";
	}
	
	/**
	 * True only for display or preview output, such as a page view or editor preview; any other
	 * type, for example a PDF export, returns false.
	 */
	boolean isDisplay(ConversionContext conversionContext) {
		String type = conversionContext.getOutputType();
		return (type.equals(ConversionContextOutputType.DISPLAY.value()) || type.equals(ConversionContextOutputType.PREVIEW.value()));
	}

}
