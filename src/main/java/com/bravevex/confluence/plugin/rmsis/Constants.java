/*
 * Holds shared string constants, including the content-property key under which a page's linked
 * project key is stored.
 */
package com.bravevex.confluence.plugin.rmsis;

public class Constants {
    public static final String PLUGIN_VERSION = "1.0";
    public static final String RMSIS_START_VERSION = "1.7.1";
    public static final String RMSIS_END_VERSION = "2.0.4";

    public static final String PAGE_PROJECT_LINK_PROPERTY = "com.bravevex.confluence.plugin.rmsis-confluence.page-link";
}
