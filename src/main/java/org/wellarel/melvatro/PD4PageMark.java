package org.wellarel.melvatro;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;
import java.security.InvalidParameterException;

/**
 * Settings of a page mark (header or footer): title, page number, HTML
 * template, watermark and page background.
 */
public class PD4PageMark implements Serializable {
    /**
     * Keep this value unchanged so that instances stored earlier can still be deserialized; the
     * log buffer is part of the serialized state.
     */
    private static final long serialVersionUID = -2410206069419687827L;

    /**
     * Value for left alignment.
     */
    public static final int LEFT_ALIGN = 0;
    /**
     * Value for center alignment.
     */
    public static final int CENTER_ALIGN = 1;
    /**
     * Value for right alignment.
     */
    public static final int RIGHT_ALIGN = 2;

    private String titleTemplate;
    private String pageNumberTemplate = null;
    private String htmlTemplate = null;
    private int titleAlignment = CENTER_ALIGN;
    private int pageNumberAlignment = RIGHT_ALIGN;
    private String watermarkUrl = null;
    private Rectangle watermarkBounds = null;
    /**
     * Default opacity when setWatermark has not been called.
     */
    private int watermarkOpacity = 100;
    private String pageBackgroundImageUrl = null;
    private Color pageBackgroundColor = null;
    /**
     * Default numbering starts at 1; setInitialPageNumber accepts any value, including zero or
     * negatives.
     */
    private int initialPageNumber = 1;
    private int pagesToSkip = 0;
    private int areaHeight = 12;

    /**
     * Default font for the title and page number; getFontSize returns 10 until it is changed.
     */
    private Font font = new Font("Courier New", Font.PLAIN, 10);
    private Color color = Color.black;

    // Short log of the settings made, returned by toString()
    private StringBuffer markBuffer = new StringBuffer("\n");

    /**
     * Sets the watermark image, its position and opacity.
     *
     * @param watermarkUrl
     *            link to the watermark image
     * @param watermarkBounds
     *            position and size of the watermark on the page
     * @param watermarkOpacity
     *            opacity of the watermark
     */
    public void setWatermark(String watermarkUrl, Rectangle watermarkBounds, int watermarkOpacity) {
        // log settings
        if (watermarkBounds != null) {
            // The log line is written only when bounds are given, but all three fields are stored
            // even when the bounds or the URL are null.
            markBuffer.append("% wm: " + watermarkUrl + " " + watermarkBounds.toString() + " "
                    + watermarkOpacity + "\n");
        }
        this.watermarkUrl = watermarkUrl;
        this.watermarkBounds = watermarkBounds;
        this.watermarkOpacity = watermarkOpacity;
    }

    /**
     * Gets position and size of the watermark on the page.
     *
     * @return watermark bounds on the page, or null if not defined
     */
    public Rectangle getWatermarkBounds() {
        return watermarkBounds;
    }

    /**
     * Gets the opacity of the watermark.
     *
     * @return opacity of the watermark (100 if not set).
     */
    public int getWatermarkOpacity() {
        return watermarkOpacity;
    }

    /**
     * Gets link to the watermark image.
     *
     * @return the source URL of watermark image
     */
    public String getWatermarkUrl() {
        return watermarkUrl;
    }

    /**
     * Gets the initial page number.
     *
     * @return the initial page number. If not set, returns 1.
     */
    public int getInitialPageNumber() {
        return initialPageNumber;
    }

    /**
     * Gets the page number alignment.
     *
     * @return the page number line alignment on the page.
     */
    public int getPageNumberAlignment() {
        return pageNumberAlignment;
    }

    /**
     * Gets the page number template.
     *
     * @return the page number template.
     */
    public String getPageNumberTemplate() {
        return pageNumberTemplate;
    }

    /**
     * Gets the page number template for the page to be processed.
     *
     * @param pageNumber
     *            the page to be processed.
     *
     * @return the page number template.
     */
    public String getPageNumberTemplate(int pageNumber) {
        // The page number is ignored here; the same template is returned for every page.
        return getPageNumberTemplate();
    }

    /**
     * Gets the number of pages to skip printing the page number.
     *
     * @return the number of initial pages to skip printing the page number.
     */
    public int getPagesToSkip() {
        return pagesToSkip;
    }

    /**
     * Gets the title alignment.
     *
     * @return the alignment of the title.
     */
    public int getTitleAlignment() {
        return titleAlignment;
    }

    /**
     * Gets the title template.
     *
     * @return the template of the title.
     */
    public String getTitleTemplate() {
        return titleTemplate;
    }

    /**
     * Gets the title template for the page to be processed.
     *
     * @return the title template of the page to be processed.
     */
    public String getTitleTemplate(int pageNumber) {
        return getTitleTemplate();
    }

    /**
     * Gets the HTML template.
     *
     * @return the HTML template.
     */
    public String getHtmlTemplate() {
        return htmlTemplate;
    }

    /**
     * Gets the HTML template for the page to be processed.
     *
     * @return the HTML template of the page to be processed.
     */
    public String getHtmlTemplate(int pageNumber) {
        return getHtmlTemplate();
    }

    /**
     * Sets HTML template.
     *
     * @param htmlTemplate
     *            the HTML template.
     */
    public void setHtmlTemplate(String htmlTemplate) {
        // Logs only a new non-null value that differs from the current one; setting null or the
        // same text leaves the log unchanged.
        if (htmlTemplate != null && !htmlTemplate.equals(this.htmlTemplate)) {
            markBuffer.append("% ht lng: " + htmlTemplate.length() + "\n");
        }
        this.htmlTemplate = htmlTemplate;
    }

    /**
     * Sets the initial page number.
     *
     * @param initialPageNumber
     *            the initial page number.
     */
    public void setInitialPageNumber(int initialPageNumber) {
        // Logged on every call, even when the value stays the same.
        markBuffer.append("% init pn: " + initialPageNumber + "\n");
        this.initialPageNumber = initialPageNumber;
    }

    /**
     * Sets the page number alignment.
     *
     * @param pageNumberAlignment
     *            the alignment of the page number line.
     * @throws InvalidParameterException
     *             thrown if the parameter has an invalid value
     */
    public void setPageNumberAlignment(int pageNumberAlignment) throws InvalidParameterException {
        // The range check needs the alignment constants to stay contiguous from LEFT_ALIGN to
        // RIGHT_ALIGN.
        if (pageNumberAlignment < LEFT_ALIGN || pageNumberAlignment > RIGHT_ALIGN) {
            throw new java.security.InvalidParameterException("invalid alignment");
        }
        markBuffer.append("% pn alg: " + pageNumberAlignment + "\n");
        this.pageNumberAlignment = pageNumberAlignment;
    }

    /**
     * Sets the page number template. Ignored if an HTML template is set.
     *
     * @param pageNumberTemplate
     *            the page number template (may be null).
     */
    public void setPageNumberTemplate(String pageNumberTemplate) {
        // Once an HTML template is set, this call is silently dropped, even with null. Set the
        // title and page number templates before setHtmlTemplate, or clear it with
        // setHtmlTemplate(null) first.
        if (htmlTemplate == null) {
            if (pageNumberTemplate != null) {
                markBuffer.append("% pn tpl lng: " + pageNumberTemplate.length() + "\n");
            }
            this.pageNumberTemplate = pageNumberTemplate;
        }
    }

    /**
     * Sets the number of initial pages when printing the page number should be
     * skipped.
     *
     * @param pagesToSkip
     *            the number of pages to skip before printing page number will
     *            start. Must not be negative (zero is default value)
     * @throws InvalidParameterException
     *             thrown if the parameter has an invalid value
     */
    public void setPagesToSkip(int pagesToSkip) throws InvalidParameterException {
        // Zero is allowed and is the default.
        if (pagesToSkip < 0) {
            throw new java.security.InvalidParameterException("the value should be >= 0");
        }
        markBuffer.append("% skp: " + pagesToSkip + "\n");
        this.pagesToSkip = pagesToSkip;
    }

    /**
     * Sets the title alignment.
     *
     * @param titleAlignment
     *            the alignment of the title line.
     * @throws InvalidParameterException
     *             thrown if the parameter has an invalid value
     */
    public void setTitleAlignment(int titleAlignment) throws InvalidParameterException {
        // Same contiguous range check as setPageNumberAlignment.
        if (titleAlignment < LEFT_ALIGN || titleAlignment > RIGHT_ALIGN) {
            throw new java.security.InvalidParameterException("invalid alignment");
        }
        markBuffer.append("% tt alg: " + titleAlignment + "\n");
        this.titleAlignment = titleAlignment;
    }

    /**
     * Sets title template. Ignored if an HTML template is set.
     *
     * @param titleTemplate
     *            the title template (may be null).
     */
    public void setTitleTemplate(String titleTemplate) {
        // Same rule as setPageNumberTemplate: dropped silently while an HTML template is set, so
        // call order matters.
        if (htmlTemplate == null) {
            if (titleTemplate != null) {
                markBuffer.append("% tt tpl lng: " + titleTemplate.length() + "\n");
            }
            this.titleTemplate = titleTemplate;
        }
    }

    /**
     * Gets the height of the page mark area.
     *
     * @return the area height.
     */
    public int getAreaHeight() {
        return areaHeight;
    }

    /**
     * Sets the height of the page mark area.
     *
     * @param height
     *            the area height.
     * @throws InvalidParameterException
     *             thrown if the parameter has an invalid value
     */
    public void setAreaHeight(int height) throws InvalidParameterException {
        // -1 is accepted, so the valid range is -1 and up; only values below -1 are rejected.
        if (height < -1) {
            throw new java.security.InvalidParameterException("invalid height");
        }
        markBuffer.append("% hgh: " + height + "\n");
        this.areaHeight = height;
    }

    /**
     * Gets the color for the title and page number.
     *
     * @return the color.
     */
    public Color getColor() {
        return color;
    }

    /**
     * Gets the font for the title and page number.
     *
     * @return the font.
     */
    public Font getFont() {
        return font;
    }

    /**
     * Gets the font for the page to be processed.
     *
     * @param pageNumber
     *            the page to be processed.
     * @return the font.
     */
    public Font getFont(int pageNumber) {
        // The page number is ignored; every page gets the same font object.
        return getFont();
    }

    /**
     * Gets the font size for the title and page number.
     *
     * @return the font size.
     */
    public int getFontSize() {
        return font.getSize();
    }

    /**
     * Sets the color for the title and page number.
     *
     * @param color
     *            the new color.
     */
    public void setColor(Color color) {
        // Not logged and not checked for null, unlike setFont.
        this.color = color;
    }

    /**
     * Sets the font size for the title and page number.
     *
     * @param newSize
     *            the new font size.
     * @throws InvalidParameterException
     *             thrown if the parameter has an invalid value
     */
    public void setFontSize(int newSize) throws InvalidParameterException {
        if (newSize < 0) {
            throw new java.security.InvalidParameterException("invalid size");
        }
        markBuffer.append("% fn sz: " + newSize + "\n");
        // Keeps the current face name and style and changes only the size; zero passes the check.
        // Example: the default Courier New 10 becomes Courier New 14 after setFontSize(14).
        this.font = new Font(font.getFontName(), font.getStyle(), newSize);
    }

    /**
     * Sets the font for the title and page number.
     *
     * @param newFont
     *            the new font.
     * @throws InvalidParameterException
     *             thrown if the parameter has an invalid value
     */
    public void setFont(Font newFont) throws InvalidParameterException {
        // Rejecting null keeps the font non-null at all times, which getFontSize and setFontSize
        // rely on.
        if (newFont == null) {
            throw new java.security.InvalidParameterException("invalid parameter");
        }
        markBuffer.append("% fn: " + newFont.toString() + "\n");
        this.font = newFont;
    }

    /**
     * Gets the settings made so far in short form.
     *
     * @return the logged settings.
     */
    @Override
    public String toString() {
        // Starts with a newline, and each logged setting adds one line in the form "% key: value".
        return markBuffer.toString();
    }

    /**
     * Gets the background color for the page to be processed.
     *
     * @param pageNumber
     *            the page to be processed.
     * @return the background color, or null if not set.
     */
    public Color getPageBackgroundColor(int pageNumber) {
        return getPageBackgroundColor();
    }

    /**
     * Gets the background image URL for the page to be processed.
     *
     * @param pageNumber
     *            the page to be processed.
     * @return the background image URL, or null if not set.
     */
    public String getPageBackgroundImageUrl(int pageNumber) {
        return getPageBackgroundImageUrl();
    }

    /**
     * Gets the page background color.
     *
     * @return The background color, or null if not set.
     */
    public Color getPageBackgroundColor() {
        return pageBackgroundColor;
    }

    /**
     * Sets the page background color.
     *
     * @param color
     *            The background color (null to ignore).
     */
    public void setPageBackgroundColor(Color color) {
        this.pageBackgroundColor = color;

    }

    /**
     * Gets the URL of the page background image.
     *
     * @return The URL, or null if not set.
     */
    public String getPageBackgroundImageUrl() {
        return pageBackgroundImageUrl;
    }

    /**
     * Sets the URL of the page background image.
     *
     * @param url
     *            The URL (or null).
     */
    public void setPageBackgroundImageUrl(String url) {
        this.pageBackgroundImageUrl = url;
    }

    /**
     * Tells whether the first page content should differ from that on the
     * subsequent pages.
     *
     * @return true, if so
     */
    public boolean firstPageDiffers() {
        // Compares references, not contents, so equal but distinct objects from the page-1 getter
        // count as a difference. In this class every page-numbered getter returns the same field
        // as its plain getter, so this always returns false unless those getters are overridden.
        if (getHtmlTemplate() != getHtmlTemplate(1)) {
            return true;
        }
        if (getPageBackgroundImageUrl() != getPageBackgroundImageUrl(1)) {
            return true;
        }
        if (getPageNumberTemplate() != getPageNumberTemplate(1)) {
            return true;
        }
        if (getTitleTemplate() != getTitleTemplate(1)) {
            return true;
        }
        // Font and color are compared by reference too; a page-1 font equal to the default but
        // built anew reports a difference.
        if (getFont() != getFont(1)) {
            return true;
        }
        if (getPageBackgroundColor() != getPageBackgroundColor(1)) {
            return true;
        }
        return false;
    }
}
