/*
 * Checks the two halves of TimedGatewayResolverImpl: deciding whether a request comes from a
 * client that cannot keep the session cookie, and so counts as already gatewayed, and adding its
 * _sscc=t marker to a service URL.
 */
package org.jboss.cas.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

class TimedGatewayResolverImplTest {

    final TimedGatewayResolverImpl resolver = new TimedGatewayResolverImpl();

    @Test
    void cookielessClientsCountAsGatewayed() {
        final MockHttpServletRequest marker = new MockHttpServletRequest("GET", "/p");
        marker.setQueryString("_sscc=t");
        marker.addParameter("_sscc", "t");
        // Three signs each count on their own: the _sscc=t marker in the query, a session that is
        // not new but whose id did not come from a cookie, and a Referer carrying the marker. A
        // plain request counts as not gatewayed.
        assertTrue(resolver.hasGatewayedAlready(marker, "s"));

        final MockHttpServletRequest urlSession = new MockHttpServletRequest("GET", "/p");
        final MockHttpSession session = new MockHttpSession();
        session.setNew(false);
        urlSession.setSession(session);
        urlSession.setRequestedSessionIdFromCookie(false);
        assertTrue(resolver.hasGatewayedAlready(urlSession, "s"));

        final MockHttpServletRequest referer = new MockHttpServletRequest("GET", "/p");
        referer.addHeader("Referer", "http://app.test/p?_sscc=t");
        assertTrue(resolver.hasGatewayedAlready(referer, "s"));

        assertFalse(resolver.hasGatewayedAlready(new MockHttpServletRequest("GET", "/p"), "s"));
    }

    @Test
    void markerJoinsAnExistingQuery() {
        // When the service URL already has a query, the marker is joined with & instead of ?.
        assertEquals("http://app.test/p?a=1&_sscc=t",
                resolver.storeGatewayInformation(new MockHttpServletRequest("GET", "/p"), "http://app.test/p?a=1"));
    }
}
