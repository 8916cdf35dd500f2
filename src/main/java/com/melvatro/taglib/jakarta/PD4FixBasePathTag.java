/*
 * JSP body tag that buffers its body and, at the end tag, writes it back with a base path inserted
 * before each occurrence of the configured pattern. The base path is the basePath attribute, or,
 * when that is unset, the scheme, server name and port of the current request. With addSessionID
 * true, each matched URL also gets ";jsessionid=" and the session id before its query string,
 * quote or whitespace. Attributes arrive as strings, and only "true" in any case turns a flag on.
 */
package com.melvatro.taglib.jakarta;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.BodyContent;
import jakarta.servlet.jsp.tagext.BodyTagSupport;

import java.io.IOException;

public class PD4FixBasePathTag extends BodyTagSupport {
    private static final long serialVersionUID = 7946725327048087745L;
    private String pattern;
    private String basePath;
    private boolean addSessionId;
    private boolean debug;

    @Override
    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }

    public int doEndTag() throws JspException {
        final BodyContent body = this.getBodyContent();
        if (body != null) {
            final String bodyString = body.getString();
            try {
                this.pageContext.getOut().print(this.rewriteUrls(bodyString));
            } catch (IOException e) {
                throw new JspException(e);
            }
        }
        return SKIP_BODY;
    }

    private String rewriteUrls(final String body) {
        if (body == null) {
            if (this.debug) {
                System.out.println("body is null");
            }
            return body;
        }
        if (this.debug) {
            System.out.println("body: " + body);
            System.out.println("pattern: " + this.pattern);
            System.out.println("addSessionID: " + this.addSessionId);
        }
        int fromIndex = 0;
        // pattern must be set, because indexOf(null) throws NullPointerException; a body without
        // the pattern is returned unchanged before the request is used.
        int index = body.indexOf(this.pattern);
        if (index < 0) {
            return body;
        }
        final HttpServletRequest request = (HttpServletRequest) this.pageContext.getRequest();
        String basePath = this.basePath;
        if (basePath == null) {
            basePath = (request.isSecure() ? "https" : "http") + "://" + request.getServerName() + ":" + request.getServerPort();
        }
        if (this.debug) {
            System.out.println("basePath: " + basePath);
        }
        final StringBuilder result = new StringBuilder();
        while (index != -1) {
            result.append(body.substring(fromIndex, index));
            result.append(basePath);
            // The matched pattern is not written here but copied with the text that follows, which
            // is why the next search starts at fromIndex + 1.
            fromIndex = index;
            if (this.addSessionId) {
                // The URL's end is searched only up to the next '>' and stops at '?', a double
                // quote, space, tab, CR or LF; if no '>' follows, tagEndIndex is -1 and only the
                // pattern's first character is copied before the id.
                final int tagEndIndex = body.indexOf(">", fromIndex + 1);
                index = fromIndex + 1;
                while (index < tagEndIndex) {
                    final char c = body.charAt(index);
                    if (c == '?') {
                        break;
                    }
                    if (c == '\"') {
                        break;
                    }
                    if (c == ' ') {
                        break;
                    }
                    if (c == '\t') {
                        break;
                    }
                    if (c == '\n') {
                        break;
                    }
                    if (c == '\r') {
                        break;
                    }
                    ++index;
                }
                // Example: pattern "/app" in <a href="/app/x?y"> copies "/app/x", appends the
                // session id and resumes at "?y", giving <a href="BASE/app/x;jsessionid=ID?y">.
                result.append(body.substring(fromIndex, index));
                // getSession() creates a session when none exists, so rewriting can start one.
                result.append(";jsessionid=" + request.getSession().getId());
                fromIndex = index;
            }
            index = body.indexOf(this.pattern, fromIndex + 1);
        }
        result.append(body.substring(fromIndex));
        if (this.debug) {
            System.out.println("body after: " + result.toString());
        }
        return result.toString();
    }

    /**
     * Returns "true" or "false" from the parsed flag, not the attribute text as it was set.
     */
    public String getAddSessionID() {
        return "" + this.addSessionId;
    }

    public void setAddSessionID(final String addSessionID) {
        this.addSessionId = "true".equalsIgnoreCase(addSessionID);
    }

    public String getBasePath() {
        return this.basePath;
    }

    public void setBasePath(final String basePath) {
        this.basePath = basePath;
    }

    public String getPattern() {
        return this.pattern;
    }

    public void setPattern(final String pattern) {
        this.pattern = pattern;
    }

    public String getDebug() {
        return "" + this.debug;
    }

    public void setDebug(final String debug) {
        this.debug = "true".equalsIgnoreCase(debug);
    }
}
