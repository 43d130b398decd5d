/*
 * Package-private serializable base for the HTML processors, holding the macro label, the shared
 * result and error context keys, and builders for Confluence-styled cells.
 */
package com.bravevex.confluence.plugin.rmsis.processors;

import java.io.Serializable;

abstract class AbstractProcessor implements Serializable {
	static final String RESULT = "result";
	static final String ERROR = "error";
	static final String DEF_ERROR = "Error generating macro content";
	String macroKey;
	
	AbstractProcessor(String macroKey) {
	    	this.macroKey = macroKey;
	}
	
	/**
	 * A colspan of zero or less omits the attribute: th("A", 0) gives <th class="confluenceTh"
	 * >A</th>, while th("A", 4) gives <th class="confluenceTh" colspan="4">A</th>. Content is
	 * inserted unescaped, and a null colspan throws.
	 */
	String th(String content, Integer colspan) {
	    String str = "<th class=\"confluenceTh\" ";
	    
	    if (0 < colspan.intValue()) {
	    	str = str.concat("colspan=\"");
	    	str = str.concat(colspan.toString());
	    	str = str.concat("\"");
	    }
	    str = str.concat(">");
	    
	    str = str.concat(content);
	    
	    str = str.concat("</th>");
	    
	    return str;
	}
	    
	/**
	 * Same as th but with a td tag and the confluenceTd class; callers escape the content first.
	 */
	String td(String content, Integer colspan) {
	    String str = "<td class=\"confluenceTd\" ";
	    
	    if (0 < colspan.intValue()) {
	    	str = str.concat("colspan=\"");
	    	str = str.concat(colspan.toString());
	    	str = str.concat("\"");
	    }
	    str = str.concat(">");
	    
	    str = str.concat(content);
	    
	    str = str.concat("</td>");
	    
	    return str;
	}
	
	
}
