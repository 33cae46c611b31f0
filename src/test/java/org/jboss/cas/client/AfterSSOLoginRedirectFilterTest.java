/*
 * Checks that the filter answers with a redirect to the path in its "go" parameter only when that
 * path is local to the application. Otherwise the redirect goes to defaultRedirectPath, or to "/"
 * when none is configured. init builds a filter with paramWithPath set to "go". redirect runs one
 * GET through it and returns the redirect target, asserting on the way that the chain was never
 * called.
 */
package org.jboss.cas.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class AfterSSOLoginRedirectFilterTest {

    static AfterSSOLoginRedirectFilter init(String defaultRedirectPath) throws ServletException {
        final MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("paramWithPath", "go");
        if (defaultRedirectPath != null) config.addInitParameter("defaultRedirectPath", defaultRedirectPath);
        final AfterSSOLoginRedirectFilter filter = new AfterSSOLoginRedirectFilter();
        filter.init(config);
        return filter;
    }

    static String redirect(AfterSSOLoginRedirectFilter filter, String go) throws Exception {
        final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/login");
        if (go != null) request.addParameter("go", go);
        final MockHttpServletResponse response = new MockHttpServletResponse();
        final MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        // MockFilterChain records a request only when it is invoked, so null here proves the
        // filter ended the request itself instead of passing it on.
        assertNull(chain.getRequest());
        return response.getRedirectedUrl();
    }

    @Test
    void redirectsToLocalPathFromParameter() throws Exception {
        assertEquals("/secure/page?x=1#top", redirect(init("/home"), "/secure/page?x=1#top"));
        assertEquals("/home", redirect(init("/home"), null));
        // A blank go value counts as absent, and with no default configured the expected target is
        // "/".
        assertEquals("/", redirect(init(null), "  "));
    }

    @Test
    void refusesNonLocalPaths() throws Exception {
        final AfterSSOLoginRedirectFilter filter = init("/home");
        // Each value must fall back to /home: an absolute URL, a scheme URL, a path of three
        // slashes, a slash and backslash, a CR LF pair, a DEL control character and a space.
        for (String go : new String[] {"http://evil.test/", "javascript:alert(1)", "///evil.test/x", "/\\evil.test",
                "/a\r\nSet-Cookie: x=1", "/a\u007f", "/a b"}) {
            // The third argument puts the rejected value into the failure message.
            assertEquals("/home", redirect(filter, go), go);
        }
    }
}
