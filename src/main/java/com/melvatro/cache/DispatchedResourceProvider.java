package com.melvatro.cache;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * <b>DispatchedResourceProvider</b> provides support for JSP and GSP technologies by including appropriate JSP and GSP resources rendered on the server side.
 * <br>For each resource <code>uri</code>, the request dispatcher <code>requestDispatcher = httpRequest.getRequestDispatcher(uri)</code>
 * includes the resource and returns it's content as a <code>byte[]</code>.
 */
public class DispatchedResourceProvider extends FileResourceProvider {

	/**
	 * Intentionally empty.
	 */
	public DispatchedResourceProvider() {
	}

	/* (non-Javadoc)
	 * @see com.melvatro.cache.FileResourceProvider#canLoad(java.lang.String, com.melvatro.cache.FileCache)
	 */
	public boolean canLoad(String name, FileCache cache) {
		// Only usable inside a servlet request: without both request and response on the cache it
		// never claims a resource, so other providers are tried.
		if (cache.request != null && cache.response != null) {
			return super.canLoad(name, cache);
		} else {
			return false; // skip it, you can't use this ResourceProvider
		}
	}

	/* (non-Javadoc)
	 * @see com.melvatro.cache.FileResourceProvider#getResourceAsBytes(java.lang.String, com.melvatro.cache.FileCache)
	 */
	public byte[] getResourceAsBytes(String resource, FileCache cache) throws IOException {
		logLevel = cache.getLogLevel();
		if (cache.request != null && cache.response != null) {
			long startTime = System.currentTimeMillis();
			// A null result covers dispatch failure, an error status and an exception alike; all
			// of them fall through to plain file loading below.
			byte[] b = includeViaDispatcher(resource, cache);
			if (b!=null) {
				if (logLevel >= LOG_TRACE) {
					logElapsed(resource, startTime);
				}
				return b;
			}
		}
		 //it may be a normal file
	    return super.getResourceAsBytes(resource, cache);
	}


	/* (non-Javadoc)
	 * @see com.melvatro.cache.FileResourceProvider#dontCache()
	 */
	@Override
	public boolean dontCache() {
		// Included output is rendered per request, so it is never cached.
		return true;
	}
	
	/**
	 * Includes a JSP or GSP resource in the HTML response, with: 
     * <pre> RequestDispatcher dispatcher = httpRequest.getRequestDispatcher(uri);
     * dispatcher.include(httpRequest, httpResponse); </pre>
	 * @param resource uri pointing to servlet or JSP or GSP to be included in the current servlet request response
	 * @return content of the resource
	 */
	protected byte[] includeViaDispatcher(String resource, FileCache cache) {
		if (cache.request != null && cache.response != null && !FileCache.isJakarta(cache.request)) {
			// a javax container: the same include through the javax servlet types
			return new JavaxDispatchedResourceProvider().dispatchRequest(resource, cache);
		}
		if (cache.request != null && cache.response != null) {
			HttpServletRequest request = (HttpServletRequest) cache.request;
			if (resource.startsWith("file:")) {
				// 5 is the length of "file:". The dispatcher expects a path inside the web
				// application, not a file URI.
				resource = resource.substring(5);
			}
			log(LOG_CACHE, "Loading via HTTP Request dispatcher: " + resource);
			String path = request.getContextPath();
			// getRequestDispatcher resolves relative to the context root, so a path that already
			// carries the context path, for example "/app/page.jsp" with context "/app", becomes
			// "/page.jsp".
			if (path.length()>0 && resource.startsWith(path)) {
				resource = resource.substring(path.length());
				log(LOG_CACHE, "Using URL without web application name: " + resource);
			}
			
			try {
				RequestDispatcher dispatcher = request.getRequestDispatcher(resource);
				// The wrapper captures the included output in memory instead of writing it to the
				// client response.
				BufferedHttpResponseWrapper brw = new BufferedHttpResponseWrapper((HttpServletResponse) cache.response, logLevel > 0);
				dispatcher.include(request, brw);
				int code = brw.getStatusCode();
				// statusCode is set only by sendError, so any error sent by the included resource
				// discards its output.
				if (code>0) {
					log(LOG_CACHE, "RequestDispatcher.include() returned code " + code);
					return null;
				}
				byte[] bytes = brw.getContentAsBytes();
				log(LOG_CACHE, "RequestDispatcher.include() returned " + bytes.length
						+ " bytes: " + new String(bytes, 0, Math.min(40, bytes.length)));
				return bytes;
			} catch (Exception e) {
				log(LOG_CACHE, "RequestDispatcher.include() call failed. " + e.getMessage());
			}
		}
		// Also reached after a failed include, not only when request or response is missing.
		log(LOG_DEBUG, "httpRequest: " + cache.request + ", httpResponse: " + cache.response);
		return null;
	}

	/**
	 * Buffers everything written by an included resource; headers, status and redirects still go
	 * to the wrapped response, and are logged.
	 */
	protected class BufferedHttpResponseWrapper extends HttpServletResponseWrapper {

		PrintWriter writer = null;
		BufferedServletOutputStream buffer = null;
		private int statusCode;
		private boolean loggingEnabled;

		public BufferedHttpResponseWrapper(HttpServletResponse response, boolean enableLogging) throws UnsupportedEncodingException {
			super(response);
			buffer = new BufferedServletOutputStream();
			// ISO-8859-1 maps each char 0 to 255 onto one byte, so text from getWriter is stored
			// byte for byte; characters above 255 are written as '?'.
			writer = new PrintWriter(new OutputStreamWriter(buffer, "ISO-8859-1"));
			statusCode = 0;
			// Logging is always turned on; the enableLogging argument is not used.
			loggingEnabled = true;
		}

		public int getStatusCode() {
			return statusCode;
		}

		/* (non-Javadoc)
		 * @see jakarta.servlet.ServletResponseWrapper#getWriter()
		 */
		public PrintWriter getWriter() throws IOException {
			return writer;
		}

		public String getContentAsString() throws UnsupportedEncodingException {
			writer.flush();
			// Closing the writer also closes the buffer stream; the bytes stay readable from the
			// ByteArrayOutputStream, but later writes through the writer are lost.
			writer.close();
			return buffer.getBuffer().toString("ISO-8859-1");
		}

		public byte[] getContentAsBytes() {
			writer.flush();
			writer.close();
			return buffer.getBuffer().toByteArray();
		}

		/* (non-Javadoc)
		 * @see jakarta.servlet.ServletResponseWrapper#flushBuffer()
		 */
		public void flushBuffer() throws IOException {
			// Flushes only into the in-memory buffer; the real response is not committed.
			writer.flush();
		}

		/* (non-Javadoc)
		 * @see jakarta.servlet.ServletResponseWrapper#resetBuffer()
		 */
		public void resetBuffer() { 
			// NOOP, we must ignore all resets!
			// otherwise we may lose all already buffered content!
		}

		private class BufferedServletOutputStream extends ServletOutputStream {

			private ByteArrayOutputStream buffer = null;

			public BufferedServletOutputStream() {
				buffer = new ByteArrayOutputStream();
			}

			/* (non-Javadoc)
			 * @see java.io.OutputStream#write(int)
			 */
			public void write(int b) throws IOException {
				buffer.write(b);
			}

			public ByteArrayOutputStream getBuffer() {
				return buffer;
			}

			/* (non-Javadoc)
			 * @see jakarta.servlet.ServletOutputStream#isReady()
			 */
			@Override
			public boolean isReady() {
				// Writes go to memory and never block, so the stream is always ready and a write
				// listener has nothing to wait for.
				return true;
			}

			/* (non-Javadoc)
			 * @see jakarta.servlet.ServletOutputStream#setWriteListener(jakarta.servlet.WriteListener)
			 */
			@Override
			public void setWriteListener(WriteListener writeListener) {
			}

		}
		
		public ServletOutputStream getOutputStream() throws IOException {
			return buffer;
		}

		public ServletResponse getResponse() {
			return super.getResponse();
		}

		public void reset() {
			super.reset();
		}

		public void setResponse(ServletResponse response) {
			super.setResponse(response);
		}

		public void sendError(int sc) throws IOException {
			super.sendError(sc);
			statusCode = sc;
		}

		public void sendError(int sc, String msg) throws IOException {
			super.sendError(sc, msg);
			statusCode = sc;
		}

		public void sendRedirect(String location) throws IOException {
			super.sendRedirect(location);
			log(LOG_DEBUG, "BufferedHttpResponseWrapper.sendRedirect(" + location + ")");
		}

		public void setDateHeader(String key, long value) {
			super.setDateHeader(key, value);
			if (loggingEnabled) {
				log(LOG_DEBUG, "BufferedHttpResponseWrapper.setDateHeader(" + key + ", " + value  + ")");
			}
		}
		
		public void addDateHeader(String key, long value) {
			super.addDateHeader(key, value);
			if (loggingEnabled) {
				log(LOG_DEBUG, "BufferedHttpResponseWrapper.addDateHeader(" + key + ", " + value  + ")");
			}
		}
		
		public void setHeader(String key, String value) {
			super.setHeader(key, value);
			if (loggingEnabled) {
				log(LOG_DEBUG, "BufferedHttpResponseWrapper.setHeader(" + key + ", " + value  + ")");
			}
		}

		public void addHeader(String key, String value) {
			super.addHeader(key, value);
			if (loggingEnabled) {
				log(LOG_DEBUG, "BufferedHttpResponseWrapper.addHeader(" + key + ", " + value  + ")");
			}
		}

		public void setIntHeader(String key, int value) {
			super.setIntHeader(key, value);
			if (loggingEnabled) {
				log(LOG_DEBUG, "BufferedHttpResponseWrapper.setIntHeader(" + key + ", " + value  + ")");
			}
		}
		
		public void addIntHeader(String key, int value) {
			super.addIntHeader(key, value);
			if (loggingEnabled) {
				log(LOG_DEBUG, "BufferedHttpResponseWrapper.addIntHeader(" + key + ", " + value  + ")");
			}
		}
		
		public void setStatus(int sc) {
			super.setStatus(sc);
			if (loggingEnabled) {
				log(LOG_DEBUG, "BufferedHttpResponseWrapper.setStatus("+ sc + ")");
			}
		}
		
		/**
		 * Not an override of a servlet method; only the status code goes to the wrapped response,
		 * the message is only logged.
		 */
		public void setStatusWithMessage(int sc, String msg) {
			super.setStatus(sc);
			if (loggingEnabled) {
				log(LOG_DEBUG, "BufferedHttpResponseWrapper.setStatus("+ sc + ", " + msg + ")");
			}
		}
		
	}

	/**
	 * Returns the ID of the current session, without creating a new session.
	 *
	 * @return the session ID, or null if no session is present
	 */
	public static String getSessionID(HttpServletRequest request) {
		// getSession(false) does not create a session; the following getSession() then returns the
		// existing one.
		if (request.getSession(false) != null) {
			return (request.getSession().getId());
		} else {
			// No session present. Return null.
			return null;
		}
	}

}
