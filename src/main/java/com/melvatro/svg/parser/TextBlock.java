/*
 * Builds the run list while a text element is parsed. The parser adds tspans and nested blocks,
 * appends character data and closes spans; span is the run currently receiving text.
 */
package com.melvatro.svg.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the text of a text or textPath element as a list of runs: the text before the first
 * tspan (with the element's own attributes), each tspan, nested text blocks, and the text between
 * them (with no attributes of its own).
 */
public class TextBlock extends TextRun {
    public List runs = new ArrayList();
    private TextRun span;

    public TextBlock(TextAttributes style) {
        super(style);
    }

    public void addSpan(TextAttributes attrs) {
        span = new TextRun(attrs);
        span.parent = this;
        runs.add(span);
    }

    public void addBlock(TextBlock block) {
        block.parent = this;
        runs.add(block);
        // Clearing span makes text after the nested block start a new run instead of joining the
        // run before it.
        span = null;
    }

    @Override
    public void appendText(String text) {
        if (span == null) {
            // Only the very first run takes the block's own attributes. Text after a tspan or
            // nested block gets an empty TextAttributes.
            span = new TextRun(runs.isEmpty() ? style : new TextAttributes());
            span.parent = this;
            runs.add(span);
        }
        span.appendText(text);
    }

    public void closeSpan() {
        span = null;
    }
}
