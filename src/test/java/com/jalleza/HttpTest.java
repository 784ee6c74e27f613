/*
 * Checks Http's name and link rules: the pure helpers fromUrl, hasExt, sanitize and guessName on
 * literal links, then probe and scanLinks against a loopback TestServer. The server tests register
 * their own routes, including a redirect and a Content-Disposition reply, and close the server
 * when the try block ends.
 */
package com.jalleza;

import static org.junit.Assert.*;

import com.jalleza.core.Http;

import org.junit.Test;

import java.util.Arrays;

/** The name and link rules that the downloads rest on. */
public class HttpTest {

    @Test public void fromUrlTakesTheDecodedLastPathSegment() {
        // The query and fragment are dropped before the last path segment is taken, so the ".zip"
        // after "?" is never seen; %20 is decoded to a space but "+" stays a plus.
        assertEquals("movie one+.mp4", Http.fromUrl("https://h/a/movie%20one+.mp4?x=/y.zip#z"));
        // A trailing slash gives an empty last segment, which comes back as "" and not null.
        assertEquals("", Http.fromUrl("https://h/dir/"));
        // With no path at all (bare host, or host followed directly by a query) there is no
        // segment, and the result is null.
        assertNull(Http.fromUrl("https://h"));
        assertNull(Http.fromUrl("https://h?q=a.zip"));
        // A "%" not followed by two hex digits is kept as it is instead of making decoding fail.
        assertEquals("50%.bin", Http.fromUrl("http://h/50%.bin"));
    }

    @Test public void hasExtWantsANameBeforeAShortExtension() {
        assertTrue(Http.hasExt("a.mp4"));
        // Only the part after the last dot counts, so "gz" is the extension here.
        assertTrue(Http.hasExt("v1.2.tar.gz"));
        assertFalse(Http.hasExt(null));
        assertFalse(Http.hasExt("watch"));
        assertFalse(Http.hasExt("file."));
        // A leading dot alone leaves no name before the extension, so this is rejected.
        assertFalse(Http.hasExt(".mp4"));
        assertFalse(Http.hasExt("page.verylongext"));
    }

    @Test public void namesAreMadeSafeAndFallBack() {
        assertEquals("a_b_c_.txt", Http.sanitize("a/b\\c?.txt"));
        // The expected "x_y.zip" shows the %2F is decoded to "/" first and then sanitized to "_",
        // so an encoded slash never becomes a path separator.
        assertEquals("x_y.zip", Http.guessName("http://h/x%2Fy.zip", "f.bin"));
        // An empty last segment falls back to the given default name.
        assertEquals("f.bin", Http.guessName("http://h/", "f.bin"));
    }

    @Test public void probeReadsRangesLengthNameAndTheLinkAfterRedirects() throws Exception {
        try (TestServer server = new TestServer()) {
            server.file("/get", new byte[300], true);
            // Answers with a 302 and -1, meaning no response body, so probe must follow Location
            // to reach the ranged file.
            server.http.createContext("/dl", ex -> {
                ex.getResponseHeaders().set("Location", "/get?id=3");
                ex.sendResponseHeaders(302, -1);
                ex.close();
            });
            server.http.createContext("/named", ex -> {
                ex.getResponseHeaders().set("Content-Type", "video/mp4");
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''%E8%A7%86%E9%A2%91.mp4");
                ex.sendResponseHeaders(200, 5);
                ex.getResponseBody().write(new byte[5]);
                ex.close();
            });
            server.reply("/page", 200, "text/html; charset=utf-8", "<html></html>");

            // Through the redirect, probe reports the range support and length of /get, its full
            // URL with the query, and its last segment "get" as the name even without an
            // extension.
            Http.Probe p = Http.probe(server.url("/dl"));
            assertTrue(p.ranges);
            assertEquals(300, p.length);
            assertEquals(server.url("/get?id=3"), p.finalUrl);
            assertEquals("get", p.name);
            assertFalse(p.page);

            // This route ignores Range, and its name comes from the percent-encoded filename*
            // parameter of Content-Disposition.
            p = Http.probe(server.url("/named"));
            assertFalse(p.ranges);
            assertEquals(5, p.length);
            assertEquals("视频.mp4", p.name);
            assertEquals("video/mp4", p.mime);

            assertTrue(Http.probe(server.url("/page")).page);
            try {
                // No context is registered for /missing, so the server answers 404 and probe must
                // throw with that status in the message.
                Http.probe(server.url("/missing"));
                fail();
            } catch (java.io.IOException e) {
                assertEquals("服务器返回 404", e.getMessage());
            }
        }
    }

    @Test public void scanLinksResolvesInPageOrderWithoutRepeatsAndIsEmptyOnFailure() throws Exception {
        try (TestServer server = new TestServer()) {
            server.reply("/p/index", 200, "text/html", "<a href=\"../b.ZIP\">b</a><img src='/i.png'>"
                    + "<source src=\"https://c.example/v.mp4?t=1&amp;s=2\"><a href=\"../b.ZIP\">again</a>"
                    + "<a href=\"/go?to=x\">no</a>");
            // "../b.ZIP" resolves against /p/index to /b.ZIP, &amp; becomes &, the second b.ZIP is
            // dropped as a repeat, and the image and the extensionless /go link are not in the
            // expected list.
            assertEquals(Arrays.asList(server.url("/b.ZIP"), "https://c.example/v.mp4?t=1&s=2"),
                    Http.scanLinks(server.url("/p/index")));
            assertTrue(Http.scanLinks(server.url("/nothing")).isEmpty());
        }
        // Nothing in this test listens on this loopback port, so the fetch fails and scanLinks
        // must return an empty list instead of throwing.
        assertTrue(Http.scanLinks("http://127.0.0.1:9/").isEmpty());
    }
}
