/*
 * Extends ElementNode into the full contract for nodes of the layout tree: computed style, font
 * and line metrics, box edges, parent and sibling navigation, child management, layout
 * invalidation, HTML output and rendering hooks. The box and style queries are answered by
 * implementing classes from their StyleDeclaration.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssName;
import com.melvatro.css.Term;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.PageLayout;
import com.melvatro.html.doc.util.Edges;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.TagInfo;

import java.util.List;
import java.util.Map;

public interface DocElement extends ElementNode {

    PageLayout newRenderer();

    int getLength();

    TagInfo getTagName2();

    StyleDeclaration getComputedStyle();

    FontCacheEntry getFont();

    float getLineHeight();

    float getFontSize();

    float getDefaultWidth();

    Edges getBorder();

    boolean isReplaced();

    DocumentState getContext();

    int indexOfChild(DocElement e);

    DocElement getNextSibling();

    /**
     * Narrows ElementNode.getParent to ContainerNode through a covariant return, so callers
     * holding a DocElement need no cast.
     */
    ContainerNode getParent();

    ContainerNode getParentContainer();

    void addChild(DocElement subDoc);

    /**
     * Likewise narrows ElementNode.getChild to return a DocElement.
     */
    DocElement getChild(int childIndex);

    DocElement getNextChild(DocElement element);

    @Override
    int getIndex();

    boolean hasChildren();

    /**
     * BlockBox overrides this with a raw Vector return, which Java accepts because Vector
     * implements List, with an unchecked conversion.
     */
    List<DocElement> getChildren();

    List<DocElement> collectLinks(List<DocElement> list, BaseRenderer2 r);

    void invalidateLayout();

    BodyElement getBody();

    boolean isBlock();

    Length getWidthValue();

    String toHtml(int indentLevel);

    CssName getStyle();

    void setParent(ContainerNode parent);

    void applyAttribute(String name, String value);

    void renderChildren(PageLayout r, Map<String, String> props);

    boolean isAbsolute();

    Term getWidthTerm();

    Term getHeightTerm();

    boolean isRelative();

    StyleDeclaration.WhiteSpaceMode getWhiteSpace();

    StyleDeclaration.FloatSide getFloat();

    boolean isFloated();

    StyleDeclaration.TextAlign getTextAlign();

    StyleDeclaration.TextAlign resolveTextAlign(StyleDeclaration.TextAlign ta);

    boolean hasFlexibleSize();

    boolean isHidden();

    boolean isTextNode();

    boolean isNegativeAllowed();

    boolean isImplicit();

}
