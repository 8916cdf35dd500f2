package com.melvatro.taglib.jakarta;

import java.io.Serializable;
import java.util.Map;

/**
 * Holds the settings of one PDF conversion request as public fields, under the names the jakarta
 * MELVATROTransformerTag uses (the same settings and defaults as the javax PD4SavedRequest). It
 * must stay Serializable, as it is stored in the session in forward mode.
 */
public class PD4SavedRequest implements Serializable {

    private static final long serialVersionUID = -1310710910723275117l;

    public String sessionId;
    public String bodyText;
    public String realPath = null;
    public String url = null;
    public String outputFormat;
    public String encoding = null;
    public Map dynamicParams;
    public boolean adjustScreenWidth = false;
    public boolean enableTableBreaks = false;
    public boolean pdfa;
    public short debug = 0;
    public boolean useAFM = true;
    public String embedTtfFrom = null;
    public boolean embedTtfSubset = true;
    public boolean generateHyperlinks = true;
    public boolean outlineAnchors = false;
    public boolean outlineHeadings = false;
    public boolean interpolateImages = false;
    public String pageFormat = "A4";
    public String pageInsets = "10,20,30,40,mm";
    public String fileName = "file.pdf";
    public boolean inline = true;
    public boolean landscape = false;
    public String screenWidth = "820";
    public String authorName = null;
    public boolean generatePdfForms = false;
    public String permissions = null;
    public int permissionsFlags = 0;
    public boolean fitPageVertically = false;
    public boolean protectPhysicalUnitDimensions = false;
    public String multicolumn;
    public String outputRange;
}
