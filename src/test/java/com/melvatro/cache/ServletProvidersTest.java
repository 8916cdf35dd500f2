/*
 * Builds javax or jakarta servlet objects as reflective proxies from class names, so one test body
 * runs against either API without compiling against it. servletCache wires together a context that
 * serves one resource, a session that returns that context, and a request whose dispatcher writes
 * fixed HTML on include. It then hands the request and a response to FileCache.
 */
package com.melvatro.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Webapp resources and included JSP output, with a javax and with a jakarta request. */
class ServletProvidersTest {

    interface Answer {
        Object apply(Object[] args) throws Exception;
    }

    /** A servlet-API object that answers the named methods and gives defaults for the rest. */
    static Object fake(String flavour, String type, Map<String, Answer> answers) throws Exception {
        Class<?> c = Class.forName(flavour + ".servlet." + type);
        // A named answer takes precedence. Any other call falls back to a default chosen by return
        // type: toString gives the type name, boolean gives false, int gives 0, long gives 0L, and
        // every other type gives null.
        return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, (p, m, a) -> {
            Answer f = answers.get(m.getName());
            if (f != null) return f.apply(a);
            Class<?> r = m.getReturnType();
            return m.getName().equals("toString") ? type : r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : null;
        });
    }

    static FileCache servletCache(String flavour, String base) throws Exception {
        Map<String, Answer> ctx = new HashMap<>();
        // Only /css/site.css is served; any other path returns null.
        ctx.put("getResourceAsStream", a -> "/css/site.css".equals(a[0]) ? new ByteArrayInputStream("b { }".getBytes()) : null);
        ctx.put("getServletContextName", a -> "/app");
        Object context = fake(flavour, "ServletContext", ctx);
        Object session = fake(flavour, "http.HttpSession", Map.of("getServletContext", a -> context));
        Class<?> servletResponse = Class.forName(flavour + ".servlet.ServletResponse");
        // The response type differs between the two flavours, so getWriter is looked up by
        // reflection and called on the second include argument, and the fixed HTML is printed
        // there.
        Object dispatcher = fake(flavour, "RequestDispatcher", Map.of("include", a -> {
            ((PrintWriter) servletResponse.getMethod("getWriter").invoke(a[1])).print("<p>rendered</p>");
            return null;
        }));
        Object request = fake(flavour, "http.HttpServletRequest", Map.of("getSession", a -> session,
                "getContextPath", a -> "", "getRequestDispatcher", a -> dispatcher));
        Object response = fake(flavour, "http.HttpServletResponse", Map.of());
        return new FileCache(null, base, null, request, response, new Properties(), 0, (short) 0);
    }

    @ParameterizedTest
    @ValueSource(strings = {"javax", "jakarta"})
    void webappResourceComesFromTheServletContext(String flavour) throws Exception {
        FileCache fc = servletCache(flavour, "file:/app/" + flavour + "/page.jsp");
        // The context answers only /css/site.css, so this item loads only if the /app prefix, the
        // context's name, is taken off before the context is asked.
        CachedItem css = fc.getItem("/app/css/site.css");
        assertEquals("b { }", new String(css.getBytes(fc), StandardCharsets.UTF_8));
        assertTrue(fc.getItem("/app/css/none.css").checkNotFound(fc));
    }

    @ParameterizedTest
    @ValueSource(strings = {"javax", "jakarta"})
    void jspPageIsIncludedThroughTheRequestDispatcher(String flavour, @TempDir File dir) throws Exception {
        // The file holds raw JSP text, but the expected bytes are the ones the dispatcher writes,
        // so a .jsp item must be produced by including it rather than by reading the file.
        Files.writeString(new File(dir, "part.jsp").toPath(), "<%= raw %>");
        FileCache fc = servletCache(flavour, dir.toURI().toString());
        CachedItem part = fc.getItem("part.jsp");
        assertEquals("<p>rendered</p>", new String(part.getBytes(fc), StandardCharsets.ISO_8859_1));
    }
}
