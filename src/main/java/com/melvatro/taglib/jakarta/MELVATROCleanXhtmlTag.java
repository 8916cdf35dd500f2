/*
 * JSP body tag that buffers its body and writes it back out with every "/>" turned into ">".
 * doStartTag requests buffering so that doEndTag can read the whole body as a string, rewrite it
 * and print it to the page writer. An IOException while writing is wrapped in a JspException.
 */
package com.melvatro.taglib.jakarta;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.BodyContent;
import jakarta.servlet.jsp.tagext.BodyTagSupport;

import java.io.IOException;

/**
 * Tag that turns XHTML self-closing tag endings ("/>") in its body into plain HTML ones (">").
 */
public class MELVATROCleanXhtmlTag extends BodyTagSupport {

    @Override
    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException {
        final BodyContent body = getBodyContent();
        // When no body was buffered, nothing is written.
        if (body != null) {
            final String bodyString = body.getString();
            try {
                pageContext.getOut().print(replaceAllOccurrences(bodyString, "/>", ">"));

            } catch (IOException e) {
                throw new JspException(e);
            }
        }
        return SKIP_BODY;
    }

    /**
     * Replaces every occurrence of pattern in subject with replacement (an empty string if null).
     */
    private static String replaceAllOccurrences(final String subject, final String pattern, String replacement) {
        if (subject == null)
            return subject;
        if (pattern == null)
            return subject;
        if (replacement == null)
            replacement = "";

        // Searching resumes just past the inserted replacement: "a/>b/>" becomes "a>b>", while
        // "//>>" becomes "/>>" because the "/>" formed by the replacement lies before the resume
        // point.
        int index = subject.indexOf(pattern);
        String result = subject;
        while (index != -1) {
            result = result.substring(0, index) + replacement + result.substring(index + pattern.length());
            index = result.indexOf(pattern, index + replacement.length());
        }
        return result;
    }

    private static final long serialVersionUID = -8181413759230384441L;
}
