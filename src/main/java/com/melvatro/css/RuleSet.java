package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

import java.util.Set;

/**
 * The rules of one document's style sheets, applied element by element: applyTo enters an element,
 * clear leaves it. Inline declarations and values set with put apply to the element last entered.
 */
public class RuleSet {
    private CssCascade cascade = new CssCascade();

    public RuleSet() {
    }

    /**
     * Adds the sheet's rules; with media names they go to those named groups only.
     */
    public void load(StyleSheet sheet, Set media) throws CssParseException {
        cascade.addSheet(sheet, media);
    }

    public void applyTo(String namespace, String elementName, EmptyAttributes attributes, int flags) throws CssParseException {
        cascade.apply(namespace, elementName, attributes, flags);
    }

    public void addDeclarations(Declarations declarations) {
        cascade.applyInlineStyles(declarations);
    }

    public void put(String name, Object value) {
        cascade.setStyleValue(name, value);
    }

    public void clear() {
        cascade.popScope();
    }

    public void reset() {
        cascade.clearCache();
    }

    public Declarations get(String style) {
        return cascade.getCachedStyle(style);
    }

    public void putDeclarations(String style, Declarations declarations) {
        cascade.putCachedStyle(style, declarations);
    }

    /**
     * The cascaded values of the element last entered.
     */
    public Declarations forRoot() {
        return cascade.buildComputedStyle().getBase().getDeclarations();
    }

    /**
     * The cascaded values of a pseudo-element (such as "before") of the element last entered.
     */
    public Declarations forElement(String pseudoElement) {
        return cascade.buildComputedStyle().getBase().pseudoDeclarations(pseudoElement);
    }
}
