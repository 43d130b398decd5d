/*
 * Defines a Spring-managed, top-level Bandana storage context keyed by a fixed plugin string, so
 * settings stored under it are kept apart from other contexts. It has no parent context.
 */
package com.bravevex.confluence.plugin.rmsis.util;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

import org.springframework.stereotype.Component;

@Component
public class RMsisBandanaContext implements KeyedBandanaContext {
    private static final String PLUGIN_KEY = "com.bravevex.context.plugin.rmsis-confluence";

    @Override
    public String getContextKey() {
        return PLUGIN_KEY;
    }

    @Override
    public BandanaContext getParentContext() {
        return null;
    }

    @Override
    public boolean hasParentContext() {
        return false;
    }
}
