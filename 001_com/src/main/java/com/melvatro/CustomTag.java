package com.melvatro;

import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.util.Base;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Base class for custom HTML tags support. Subclasses override the size and
 * {@link #paint(float, float, Graphics2D) paint} methods taking into an account their markup specifics.<br><br>
 *
 * The base implementation has a fixed size and paints a placeholder box labeled "DUMMY".
 */
public class CustomTag extends Base {

    protected String innerCode;
    protected FontCache fontCache;
    protected CustomTag parentTag;

    /**
     * Default placeholder size of 50x20, in effect until setWidth/setHeight change it.
     */
    protected int width = 50;
    protected int height = 20;

    protected DocElement element;

    /**
     * Acts as a factory: the registered instance serves as prototype, and each call builds a new
     * tag whose parentTag is this instance. The result is always a plain CustomTag, so a subclass
     * has to override this to produce instances of its own type.
     */
    public CustomTag getInstance(String innerCode, FontCache fontCache) {
        return new CustomTag(innerCode, fontCache, this);
    }


    public void setElement(DocElement element) {
        this.element = element;
    }

    public CustomTag() {
    }

    public CustomTag(String innerCode, FontCache fontCache, CustomTag parentTag) {
        this.innerCode = innerCode;
        this.fontCache = fontCache;
        this.parentTag = parentTag;
    }

    /**
     * Get the {@linkplain #CustomTag(String, FontCache, CustomTag) inner code} of the instance.
     * @return The inner HTML markup inside the beginning and closing tag nodes.
     */
    public String getInnerCode() {
        return innerCode;
    }

    /**
     * Set the {@linkplain #CustomTag(String, FontCache, CustomTag) inner code} of the instance.
     * @param innerCode The inner HTML markup inside the beginning and closing tag nodes.
     */
    public void setInnerCode(String innerCode) {
        this.innerCode = innerCode;
    }

    /**
     * Width of the tag. The basic implementation ignores the argument and just returns {@link #width}.
     * @param pageIndex The page index.
     * @return The tag width.
     */
    public int getWidth(int pageIndex) {
        return width;
    }

    /**
     * Height of the tag. The basic implementation ignores the argument and just returns {@link #height}.
     * @param pageIndex The page index.
     * @return The tag height.
     */
    public int  getHeight(int pageIndex) {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;

    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The base implementation ignores all four margins and paints at (x, y).
     */
    public void paint(float x, float y, float marginLeft, float marginTop, float marginRight, float marginBottom, Graphics2D g) {
        paint(x, y, g);
    }

    public void paint(float x, float y, Graphics2D g) {
        g.setColor(new Color(255, 99, 71));
        // Size is queried for page 0, so an override that varies by page index is measured as page
        // 0 here. The box uses truncated int coordinates while the label keeps float ones.
        g.drawRect((int)x, (int)y, getWidth(0), getHeight(0));
        g.setFont(new Font("Courier New", Font.BOLD,  14));
        // A baseline offset of 14 matches the 14-point font, so the label fits inside the default
        // 20-high box.
        g.drawString("DUMMY", x+5, y+14);
    }


    /**
     * Tells whether the custom tag is declared as an autoclosing (empty) tag rather than
     * a pair of beginning and closing nodes in the markup.
     * @return <code>boolean</code>
     */
    public boolean isEmptyTag() {
        return false;
    }

}
