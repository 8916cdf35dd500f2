package com.melvatro.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/** Define a TTF font source to be embedded into the produced PDF.
 * 
 * <p>The value of the <code>from</code> attribute is passed to the enclosing
 * {@link MELVATROTransformerTag}.
 * 
 * <p>By default <code>&lt;melvatro:embedTtf></code> switches embedding mode on, 
 * append <code>embed="false"</code> attribute to override it.
 */ 
public class PD4EmbedTtf extends TagSupport {
  private static final long serialVersionUID = -7705451774679789861L;

  private String from = null ;
  private boolean embed = true ; 
 
  // -----------------------------------------------

  public int doStartTag() throws JspException {
    return SKIP_BODY ;
  }

  // -----------------------------------------------

  public int doEndTag() throws JspException {
    // Any failure while registering is swallowed, so a bad font entry never aborts the page.
    try {
      Tag parent = getParent () ;
      // Walks up to the nearest enclosing MELVATROTransformerTag; with none, the font is silently not
      // registered.
      while ( parent != null && ! (parent instanceof MELVATROTransformerTag) ) {
        parent = parent.getParent () ;
      }
      if ( parent != null && parent instanceof MELVATROTransformerTag ) {
        ( ( MELVATROTransformerTag ) parent ).setEmbedTtfFrom ( from, embed ) ;
      }
    } catch ( Exception e ) { 
      // skip this font
    }
    return SKIP_BODY ;
  }

  // -----------------------------------------------

  
  public String getEmbed () {
	return embed + "" ;
  }

  public void setEmbed ( String embed ) {
	// Only the exact lowercase "false" turns embedding off; null, "False" or any other value keeps
	// it on.
	this.embed = !"false".equals(embed);
  }

  
  // -----------------------------------------------

  public String getFrom () {
    return from ;
  }

  // -----------------------------------------------

  public void setFrom ( String from ) {
	this.from = from ;
  }

}
