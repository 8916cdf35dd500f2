/*
 * Holds a comment's text after trimming whitespace and any surrounding comment markers.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.css.util.AttributeList;

public class CommentToken implements Token {
	public String text;
	
	/**
	 * For example, '  <!-- note -->  ' becomes 'note'; a null text leaves the field null, so
	 * toString then returns null too.
	 */
	public CommentToken(String text, AttributeList attributes) { 
		if (text != null) {
			this.text = text.trim();
			if (this.text.length() != 0) {
				if (this.text.startsWith("<!--")) { this.text = this.text.substring(4).trim(); }//$NON-NLS-1$
				if (this.text.endsWith("-->")) { this.text = this.text.substring(0, this.text.length() - 3).trim(); }//$NON-NLS-1$
			}
		}
	}
	
	/** 
	 * Method toString
	 * 
	 * @return String  
	 */
	public String toString() {
		return text; 
	} // toString  
	
} // CommentToken
