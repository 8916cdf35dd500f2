/*
 * Loads a resource's bytes by running it as a servlet include inside the current request and
 * capturing what it writes. When there is no request and response, or the include fails, it uses
 * the file provider instead. getResourceAsBytes checks for a request and response, calls
 * dispatchRequest, and returns its bytes when they are non-null. dispatchRequest strips a "file:"
 * prefix and the context path, then includes the target into a BufferedResponse. It treats any
 * code passed to sendError as a failure. BufferedResponse keeps the body in memory while it passes
 * headers, status, errors and redirects to the real response and logs them.
 */
package com.melvatro.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Loads resources by including them through the request dispatcher of the current HTTP request;
 * falls back to the file resource provider if that is not possible. The javax servlet flavour of
 * DispatchedResourceProvider, which hands javax requests on to it.
 */
public class JavaxDispatchedResourceProvider extends FileResourceProvider {

	@Override
	public boolean canLoad(String fileURL, FileCache fc) {
		// Both request and response are needed for dispatching; without them this provider
		// declines.
		if (fc.request == null || fc.response == null)
			return false;
		// With both present, the choice is left to the file provider's own check.
		return super.canLoad(fileURL, fc);
	}

	@Override
	public boolean dontCache() {
		// Results of this provider are flagged as not cacheable.
		return true;
	}

	@Override
	public byte[] getResourceAsBytes(String absURL, FileCache fc) throws IOException {
		// Stored in the inherited field before dispatching, because dispatchRequest and the log
		// calls read it.
		logLevel = fc.getLogLevel();
		byte res[] = null;
		if (fc.request != null && fc.response != null) {
			// Taken only for the elapsed time that is logged at trace level.
			long start = System.currentTimeMillis();
			res = dispatchRequest(absURL, fc);
			if (res != null) {
				if (logLevel >= LOG_TRACE)
					logElapsed(absURL, start);
				return res;
			}
		}
		// If the include fails or yields null, loading falls back to the file provider.
		return super.getResourceAsBytes(absURL, fc);
	}

	/**
	 * Includes the resource via the request dispatcher and captures its output.
	 *
	 * @return the captured bytes, or null if the include failed or reported an error code
	 */
	protected byte[] dispatchRequest(String absURL, FileCache fc) {
		// Stays null on every failure path, which is the signal getResourceAsBytes uses to fall
		// back.
		byte res[] = null;
		// no servlet request/response available
		if (fc.request == null || fc.response == null) {
			// Logs which of the two is missing; the caller then gets null.
			log(LOG_DEBUG,  "httpRequest: " + fc.request + ", httpResponse: " + fc.response);
			return res;
		}
		// For example, "file:/app/a.jsp" becomes "/app/a.jsp".
		if (absURL.startsWith("file:"))
			absURL = absURL.substring(5);
		log(LOG_CACHE,  "Loading via HTTP Request dispatcher: " + absURL);

		// the dispatcher expects a path relative to the web application
		final String contextPath = ((HttpServletRequest) fc.request).getContextPath();
		// An empty context path (the root application) is skipped. With context "/shop",
		// "/shop/img/a.png" becomes "/img/a.png".
		if (contextPath.length() > 0 && absURL.startsWith(contextPath)) {
			absURL = absURL.substring(contextPath.length());
			log(LOG_CACHE,  "Using URL without web application name: " + absURL);
		}
		try {
			// If the container returns no dispatcher, the include call below throws
			// NullPointerException, and the catch turns that into a null result.
			RequestDispatcher dispatcher = ((HttpServletRequest) fc.request).getRequestDispatcher(absURL);
			// The logging flag passed here is ignored by the wrapper.
			BufferedResponse buffer = new BufferedResponse((HttpServletResponse) fc.response, logLevel > 0);
			// The real request is passed unchanged and only the response is swapped for the
			// in-memory wrapper. The included body never reaches the client, while its headers,
			// errors and redirects do.
			dispatcher.include((HttpServletRequest) fc.request, buffer);
			int statusCode = buffer.getStatusCode();
			// Only sendError sets the status code. setStatus and sendRedirect leave it at 0, so
			// those count as success.
			if (statusCode > 0) {
				log(LOG_CACHE,  "RequestDispatcher.include() returned code " + statusCode );
				return res;
			}
			// getBufferedBytes closes the wrapper's writer, so each wrapper serves exactly one
			// include.
			res = buffer.getBufferedBytes();
			// Logs at most the first 40 bytes, decoded with the platform default charset.
			log(LOG_CACHE,  "RequestDispatcher.include() returned " + res.length + " bytes: " + new String(res, 0, Math.min(40, res.length)));
			return res;
	    } catch (Exception e) {
			// Any exception thrown by the dispatcher or the include ends up here and yields null.
			log(LOG_CACHE,  "RequestDispatcher.include() call failed. " + e.getMessage());
		}
		// Reached only after an exception; the success and error-code paths return earlier.
		log(LOG_DEBUG,  "httpRequest: " + fc.request + ", httpResponse: " + fc.response);
		return null;
	}

	public static String getSessionID(HttpServletRequest httpRequest) {
		// getSession(false) avoids creating a session; null is returned when none exists.
		if (httpRequest.getSession(false) != null)
			return httpRequest.getSession().getId();
		else
			return null;
	}

	/**
	 * Response wrapper that captures the included output in memory
	 * and logs header, status and redirect calls.
	 */
	protected class BufferedResponse extends HttpServletResponseWrapper {

		/**
		 * The writer and the byte stream share one buffer, but the writer holds characters until
		 * it is flushed. Bytes written through getOutputStream after writer text, and before a
		 * flush, therefore land ahead of that text.
		 */
		PrintWriter writer = null;
		CapturingOutputStream buffer = null;
		private boolean logEnabled;
		/**
		 * Zero until sendError records a code; dispatchRequest reads it after the include.
		 */
		private int statusCode;

		/**
		 *
		 * @param wrapped the response to be wrapped
		 * @param logOn ignored; header logging is always enabled
		 *
		 * @throws UnsupportedEncodingException on error
		 */
		public BufferedResponse(HttpServletResponse wrapped, boolean logOn) throws UnsupportedEncodingException  {
			super(wrapped);
			buffer = new CapturingOutputStream();
			// The writer and getOutputStream feed the same buffer. Characters outside ISO-8859-1
			// are written as '?'.
			writer = new PrintWriter(new OutputStreamWriter(buffer, "ISO-8859-1"));
			statusCode = 0;
			logEnabled = true;
		}

		public int getStatusCode() {
			return statusCode;
		}

		/**
		 * @return the writer which captures the output
		 */
		public PrintWriter getWriter() throws IOException  {
			return writer;
		}

		/**
		 * @return the captured response as a String. Flushes and closes the underlying PrintWriter.
		 */
		public String getBufferedText() throws UnsupportedEncodingException {
			// Flushing first moves characters still held by the writer into the byte buffer. After
			// close, further writes are lost.
			writer.flush();
			writer.close();
			// ISO-8859-1 maps each byte to one char, so the text has exactly as many chars as
			// there are captured bytes.
			return buffer.getBytes().toString("ISO-8859-1");
		}

		/**
		 * @return the captured response as an array of bytes. Flushes and closes
		 * the underlying PrintWriter.
		 */
		public byte[] getBufferedBytes() {
			// Flushing first moves characters still held by the writer into the byte buffer. After
			// close, further writes are lost.
			writer.flush();
			writer.close();
			return buffer.getBytes().toByteArray();
		}

		public void flushBuffer() throws IOException {
			// Only the local writer is flushed; nothing reaches the wrapped response.
			writer.flush();
		}

		/**
		 * A no-op: output already captured is kept.
		 */
		public void resetBuffer()  {
		}

		/**
		 * Returns the same stream object on every call, so repeated calls append to one buffer,
		 * and mixing it with getWriter is allowed here.
		 */
		public ServletOutputStream getOutputStream() throws IOException  {
			return buffer;
		}

		@Override
		public ServletResponse getResponse() {
			// Only delegates; this yields the wrapped response, not the capturing wrapper.
			return super.getResponse();
		}

		@Override
		public void reset() {
			// Resets the wrapped response; the captured bytes are not cleared.
			super.reset();
		}

		@Override
		public void setResponse(ServletResponse response) {
			super.setResponse(response);
		}

		@Override
		public void sendError(int sc) throws IOException {
			// Forwarded to the wrapped response and recorded, so dispatchRequest discards the
			// output.
			super.sendError(sc);
			// Recorded after forwarding. If the wrapped sendError throws, statusCode stays
			// unchanged and the exception reaches dispatchRequest's catch, which also yields null.
			statusCode = sc;
		}

		@Override
	    public void sendError(int sc, String msg) throws IOException {
			super.sendError(sc, msg);
			statusCode = sc;
	    }

		@Override
		public void sendRedirect(String loc) throws IOException {
			// Forwarded and logged only; the captured output is still returned.
			super.sendRedirect(loc);
			log(LOG_DEBUG,  "BufferedHttpResponseWrapper.sendRedirect(" + loc + ")" );
		}

		@Override
		public void setDateHeader(String name, long date) {
			super.setDateHeader(name, date);
			if (logEnabled)
				log(LOG_DEBUG,  "BufferedHttpResponseWrapper.setDateHeader(" + name + ", " + date + ")");
		}

		@Override
		public void addDateHeader(String name, long date) {
			super.addDateHeader(name, date);
			if (logEnabled)
				log(LOG_DEBUG,  "BufferedHttpResponseWrapper.addDateHeader(" + name + ", " + date + ")" );
		}

		@Override
		public void setHeader(String name, String value) {
			super.setHeader(name, value);
			if (logEnabled)
				log(LOG_DEBUG,  "BufferedHttpResponseWrapper.setHeader(" + name + ", " + value + ")" );
		}


		@Override
		public void addHeader(String name, String value) {
			super.addHeader(name, value);
			if (logEnabled)
				log(LOG_DEBUG,  "BufferedHttpResponseWrapper.addHeader(" + name + ", " + value + ")" );
		}

		@Override
		public void setIntHeader(String name, int value) {
			super.setIntHeader(name, value);
			if (logEnabled)
				log(LOG_DEBUG,  "BufferedHttpResponseWrapper.setIntHeader(" + name + ", " + value + ")" );
		}

		@Override
		public void addIntHeader(String name, int value) {
			super.addIntHeader(name, value);
			if (logEnabled)
				log(LOG_DEBUG,  "BufferedHttpResponseWrapper.addIntHeader(" + name + ", " + value + ")" );
		}

		@Override
		public void setStatus(int sc) {
			// Status values reach the wrapped response but are never stored in statusCode.
			super.setStatus(sc);
			if (logEnabled)
				log(LOG_DEBUG,  "BufferedHttpResponseWrapper.setStatus(" + sc + ")");

		}

		@Override
		public void setStatus(int sc, String sm) {
			super.setStatus(sc, sm);
			if (logEnabled)
				log(LOG_DEBUG,  "BufferedHttpResponseWrapper.setStatus(" + sc + ", " + sm + ")");
		}


		/**
		 * Every write arrives through write(int), one byte at a time, into a ByteArrayOutputStream
		 * that grows with the included output.
		 */
		private class CapturingOutputStream extends ServletOutputStream {

			private ByteArrayOutputStream bytes = null;

			public CapturingOutputStream() {
				bytes = new ByteArrayOutputStream();
			}

			@Override
			public void write(int b) throws IOException {
				bytes.write(b);
			}

			public ByteArrayOutputStream getBytes() {
				return bytes;
			}

			@Override
			public boolean isReady() {
				// Writes go to memory and never block, so the stream always reports ready.
				return true;
			}

			/**
			 * The listener is ignored, so no write callbacks are ever made.
			 */
			@Override
			public void setWriteListener(WriteListener listener) {
			}
		}
	}
}
