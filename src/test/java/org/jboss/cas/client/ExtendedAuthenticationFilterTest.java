/*
 * Drives ExtendedAuthenticationFilter with Spring mock requests to pin down when it redirects to
 * the CAS login URL, which service URL it builds, and when it hands the request to the chain
 * instead. init configures a filter with a fixed login URL and server name plus extra name/value
 * pairs. get builds GET requests whose servlet path is the whole path. run reports either the
 * redirect URL or PASSED. The filter's static heartbeatTimer and casServerIsLive are shared by
 * every filter in the JVM, so class-level and per-test setup reset them before gateway behaviour
 * is checked.
 */
package org.jboss.cas.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.authentication.GatewayResolver;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.AssertionImpl;
import org.jasig.cas.client.validation.TicketValidationException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.sun.net.httpserver.HttpServer;

class ExtendedAuthenticationFilterTest {

    /**
     * Login URL given to every filter by init, and the prefix of the URLs that login expects.
     */
    static final String CAS_LOGIN = "http://cas.test/cas/login";
    /**
     * What run returns instead of a URL when the filter called the chain and sent no redirect.
     */
    static final String PASSED = "passed through";

    @BeforeAll
    static void noHeartbeatTimer() {
        // The timer is static and would probe CAS_LOGIN 15 s after the first gateway init; a
        // cancelled one stops init from starting it. The heartbeat test starts its own.
        ExtendedAuthenticationFilter.heartbeatTimer = new Timer(true);
        ExtendedAuthenticationFilter.heartbeatTimer.cancel();
    }

    @BeforeEach
    void casServerLive() {
        // The heartbeat test leaves casServerIsLive false after its failed probes, and the
        // assertions in that test show gateway requests passing straight through while it is
        // false, so every test starts with CAS marked live.
        ExtendedAuthenticationFilter.casServerIsLive = true;
    }

    /**
     * params is read as alternating name and value, so an odd count throws at params[i + 1]. Pairs
     * added after the defaults replace them, which is how the heartbeat test points
     * casServerLoginUrl at its local server.
     */
    static <F extends ExtendedAuthenticationFilter> F init(F filter, String... params) throws ServletException {
        final MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("casServerLoginUrl", CAS_LOGIN);
        config.addInitParameter("serverName", "http://app.test");
        for (int i = 0; i < params.length; i += 2) {
            config.addInitParameter(params[i], params[i + 1]);
        }
        filter.init(config);
        return filter;
    }

    static MockHttpServletRequest get(String path) {
        final MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        // MockHttpServletRequest leaves the servlet path empty unless set, and the exclusion tests
        // expect the filter to match on servlet path plus path info, not on the request URI.
        request.setServletPath(path);
        return request;
    }

    /** Runs the filter as the container does: the redirect it sends, or PASSED when it called the chain. */
    static String run(Filter filter, HttpServletRequest request, FilterChain chain) throws Exception {
        final MockHttpServletResponse response = new MockHttpServletResponse();
        // A one-element array lets the lambda record the call. The wrapper then delegates to the
        // given chain, so an exception thrown by that chain still leaves doFilter.
        final boolean[] called = {false};
        filter.doFilter(request, response, (req, resp) -> {
            called[0] = true;
            chain.doFilter(req, resp);
        });
        // A filter that both redirects and calls the chain is reported by its redirect. When
        // neither happened the result is null.
        if (called[0] && response.getRedirectedUrl() == null) return PASSED;
        return response.getRedirectedUrl();
    }

    static String run(Filter filter, HttpServletRequest request) throws Exception {
        return run(filter, request, new MockFilterChain());
    }

    static String login(String service, String extra) throws Exception {
        return CAS_LOGIN + "?service=" + URLEncoder.encode(service, "UTF-8") + extra;
    }

    @Test
    void redirectsToCasLoginWithServiceUrl() throws Exception {
        final MockHttpServletRequest request = get("/secure/page");
        request.setQueryString("a=1");
        assertEquals(login("http://app.test/secure/page?a=1", ""), run(init(new ExtendedAuthenticationFilter()), request));
        assertEquals(login("http://app.test/secure/page", "&renew=true"),
                run(init(new ExtendedAuthenticationFilter(), "renew", "true"), get("/secure/page")));
        final MockFilterConfig noLoginUrl = new MockFilterConfig();
        noLoginUrl.addInitParameter("service", "http://app.test/");
        // A service alone is not enough; init must reject a configuration without
        // casServerLoginUrl by throwing IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ExtendedAuthenticationFilter().init(noLoginUrl));
    }

    @Test
    void ticketAndSignedInSessionPassThrough() throws Exception {
        final ExtendedAuthenticationFilter filter = init(new ExtendedAuthenticationFilter());
        final MockHttpServletRequest withTicket = get("/secure/");
        // The mock does not derive parameters from the query string or the reverse, so both are
        // set to make the ticket visible either way.
        withTicket.setQueryString("ticket=ST-1");
        withTicket.addParameter("ticket", "ST-1");
        assertEquals(PASSED, run(filter, withTicket));

        final MockHttpServletRequest signedIn = get("/secure/");
        // A CAS assertion stored in the session counts as signed in, so no redirect is expected.
        signedIn.getSession().setAttribute(AbstractCasFilter.CONST_CAS_ASSERTION, new AssertionImpl("alice"));
        assertEquals(PASSED, run(filter, signedIn));
    }

    @Test
    void validationFailureRedirects() throws Exception {
        // A chain that fails with a wrapped TicketValidationException, as when a ticket further
        // down the chain is rejected.
        final FilterChain failing = (req, resp) -> {
            throw new ServletException(new TicketValidationException("bad ticket"));
        };
        final MockHttpServletRequest request = get("/secure/");
        request.setQueryString("ticket=ST-9");
        request.addParameter("ticket", "ST-9");
        // With ticketValidationErrorRedirectUrl set, the failure turns into a redirect to that
        // URL.
        assertEquals("/error.html", run(init(new ExtendedAuthenticationFilter(), "ticketValidationErrorRedirectUrl", "/error.html"), request, failing));
        assertEquals("http://app.test/secure/", run(init(new ExtendedAuthenticationFilter()), request, failing));

        final ServletException other = new ServletException("other");
        final ServletException thrown = assertThrows(ServletException.class,
                () -> run(init(new ExtendedAuthenticationFilter()), request, (req, resp) -> { throw other; }));
        // Any other ServletException must leave the filter as the same instance, not wrapped.
        assertSame(other, thrown);
    }

    @Test
    void gatewayRedirectsOnceThenPassesForFifteenSeconds() throws Exception {
        final ExtendedAuthenticationFilter filter = init(new ExtendedAuthenticationFilter(), "gateway", "true");
        final MockHttpServletRequest first = get("/public/");
        // The first gateway request gets the marker _sscc=t added to its service URL, and
        // gateway=true added to the login URL.
        assertEquals(login("http://app.test/public/?_sscc=t", "&gateway=true"), run(filter, first));

        final MockHttpSession session = (MockHttpSession) first.getSession(false);
        // A session that is no longer new looks like one the client has come back with, which is
        // what the resolver's later checks need.
        session.setNew(false);
        assertEquals(PASSED, run(filter, inSession(session))); // the return from CAS
        assertEquals(PASSED, run(filter, inSession(session))); // inside the window
        // Setting the stored gateway time 16 s in the past puts it outside the 15 s window, so the
        // next request is sent to CAS again. The client now sends a session cookie, so this time
        // no _sscc marker is expected.
        session.setAttribute(TimedGatewayResolverImpl.CONST_CAS_GATEWAY_LASTTIME, System.currentTimeMillis() - 16000);
        assertEquals(login("http://app.test/public/", "&gateway=true"), run(filter, inSession(session)));
    }

    /** A later request of the client that holds the session, sending its cookie. */
    static MockHttpServletRequest inSession(MockHttpSession session) {
        final MockHttpServletRequest request = get("/public/");
        request.setSession(session);
        // The JSESSIONID cookie carries the session id, as a browser that keeps cookies would send
        // it.
        request.setCookies(new Cookie("JSESSIONID", session.getId()));
        return request;
    }

    @Test
    void gatewayModePerRequestAndItsExclusions() throws Exception {
        final ExtendedAuthenticationFilter filter = init(new ExtendedAuthenticationFilter());
        final MockHttpServletRequest asBoolean = get("/p");
        asBoolean.setAttribute("cas-gateway-only", Boolean.TRUE);
        // The request attribute cas-gateway-only turns gateway mode on for a single request, even
        // on a filter configured without it. The value may be Boolean.TRUE or the text "TRUE" in
        // any case, judging by both assertions.
        assertEquals(login("http://app.test/p?_sscc=t", "&gateway=true"), run(filter, asBoolean));
        final MockHttpServletRequest asText = get("/p");
        asText.setAttribute("cas-gateway-only", "TRUE");
        assertTrue(run(filter, asText).endsWith("&gateway=true"));

        final ExtendedAuthenticationFilter gateway = init(new ExtendedAuthenticationFilter(), "gateway", "true");
        final MockHttpServletRequest notGateway = get("/p");
        // The attribute value "no" turns gateway off for this request on a gateway filter. The
        // AJAX header therefore no longer leads to pass-through, the existing _sscc=t stays in the
        // service URL, and gateway=true is left off.
        notGateway.setAttribute("cas-gateway-only", "no");
        notGateway.addHeader("X-Requested-With", "XMLHttpRequest");
        notGateway.setQueryString("_sscc=t");
        notGateway.addParameter("_sscc", "t");
        assertEquals(login("http://app.test/p?_sscc=t", ""), run(gateway, notGateway));

        final MockHttpServletRequest ajax = get("/p");
        ajax.addHeader("X-Requested-With", "XMLHttpRequest");
        // In gateway mode, requests marked as AJAX by X-Requested-With and crawlers recognised by
        // User-Agent pass through without a trip to CAS.
        assertEquals(PASSED, run(gateway, ajax));
        final MockHttpServletRequest bot = get("/p");
        bot.addHeader("User-Agent", "Mozilla/5.0 (compatible; Googlebot/2.1)");
        assertEquals(PASSED, run(gateway, bot));
        final MockHttpServletRequest ajaxNotIgnored = get("/p");
        ajaxNotIgnored.addHeader("X-Requested-With", "XMLHttpRequest");
        // ignoreAjaxCalls=false makes gateway mode redirect AJAX requests too.
        assertTrue(run(init(new ExtendedAuthenticationFilter(), "gateway", "true", "ignoreAjaxCalls", "false"), ajaxNotIgnored).startsWith(CAS_LOGIN));
    }

    @Test
    void heartbeatBypassesGatewayWhileCasIsDown() throws Exception {
        // A one-element array holding the status that the local server sends, changed between
        // probes.
        final int[] status = {200};
        // Port 0 picks a free port, bound to loopback only.
        final HttpServer cas = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cas.createContext("/cas/login", ex -> {
            ex.sendResponseHeaders(status[0], -1);
            ex.close();
        });
        cas.start();
        final String url = "http://localhost:" + cas.getAddress().getPort() + "/cas/login";
        // With the timer nulled, the gateway init must create one. It is cancelled at once, so
        // only the direct heartbeat calls below probe the server.
        ExtendedAuthenticationFilter.heartbeatTimer = null;
        final ExtendedAuthenticationFilter gateway = init(new ExtendedAuthenticationFilter(), "gateway", "true", "casServerLoginUrl", url);
        assertNotNull(ExtendedAuthenticationFilter.heartbeatTimer);
        ExtendedAuthenticationFilter.heartbeatTimer.cancel();
        // A filter without gateway on the same URL, to show that a CAS outage does not change
        // normal login redirects.
        final ExtendedAuthenticationFilter normal = init(new ExtendedAuthenticationFilter(), "casServerLoginUrl", url);
        try {
            // A 500 answer marks CAS as down. Gateway requests then pass through, while the normal
            // filter still redirects to login.
            status[0] = 500;
            gateway.performCasServerHeartbet();
            assertEquals(PASSED, run(gateway, get("/public/")));
            assertTrue(run(normal, get("/secure/")).startsWith(url));
            // A 302 answer counts as live again, so gateway redirects resume.
            status[0] = 302;
            gateway.performCasServerHeartbet();
            assertTrue(run(gateway, get("/public/")).startsWith(url));
        } finally {
            cas.stop(0);
        }
        gateway.performCasServerHeartbet(); // no answer at all
        assertEquals(PASSED, run(gateway, get("/public/")));
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The connection is taken into the backlog and never answered.
            ExtendedAuthenticationFilter.casServerIsLive = true;
            gateway.setCasServerLoginUrl("http://localhost:" + silent.getLocalPort() + "/cas/login");
            // The probe must give up by itself within 30 s instead of waiting on the unanswered
            // connection, and must then count CAS as down.
            assertTimeoutPreemptively(Duration.ofSeconds(30), gateway::performCasServerHeartbet);
            assertEquals(PASSED, run(gateway, get("/public/")));
        }
    }

    @Test
    void exclusionsPassThrough() throws Exception {
        final ExtendedAuthenticationFilter filter = init(new ExtendedAuthenticationFilter() {
            @Override
            protected boolean excludeFromCasHandling(HttpServletRequest request, HttpServletResponse response, boolean gateway) {
                // The override shows that subclasses can add their own exclusion: any request with
                // a hook parameter.
                return request.getParameter("hook") != null;
            }
        }, "excludeIfPathStartsBy", " /static , ,/img", "excludeIfPathContains", ".css",
                "excludeIfQueryStringContains", "nocas", "excludeIfHeaderExists", "X-Skip,X-Other",
                "ignoreAuthenticatedRequest", "true", "ignoreIfAuthorizationHeader", "true");

        final MockHttpServletRequest pathInfo = get("");
        // An empty servlet path with path info /static/logo.png must still match /static, so the
        // prefix is checked against both parts joined.
        pathInfo.setPathInfo("/static/logo.png");
        final MockHttpServletRequest img = get("/img/a.png");
        final MockHttpServletRequest css = get("/app/site.css");
        final MockHttpServletRequest query = get("/app");
        query.setQueryString("x=nocas");
        final MockHttpServletRequest header = get("/app");
        header.addHeader("X-Other", "1");
        final MockHttpServletRequest principal = get("/app");
        principal.setUserPrincipal(() -> "bob");
        final MockHttpServletRequest authorization = get("/app");
        authorization.addHeader("Authorization", "Basic eDp5");
        final MockHttpServletRequest hook = get("/app");
        hook.addParameter("hook", "1");
        for (MockHttpServletRequest request : Arrays.asList(pathInfo, img, css, query, header, principal, authorization, hook)) {
            assertEquals(PASSED, run(filter, request));
        }
        // The context path is not part of the matched path.
        final MockHttpServletRequest contextPath = new MockHttpServletRequest("GET", "/static/app");
        contextPath.setContextPath("/static");
        contextPath.setServletPath("/app");
        assertEquals(login("http://app.test/static/app", ""), run(filter, contextPath));
        for (MockHttpServletRequest request : Arrays.asList(principal, authorization)) { // flags off by default
            assertEquals(login("http://app.test/app", ""), run(init(new ExtendedAuthenticationFilter()), request));
        }
    }

    @Test
    void referrerAppendedToServiceUrl() throws Exception {
        // referrerRequestAttribute names a request attribute whose trimmed value is appended,
        // URL-encoded, to the service URL as the referrerUrlParam parameter.
        final ExtendedAuthenticationFilter filter = init(new ExtendedAuthenticationFilter(),
                "referrerUrlParam", "ref", "referrerRequestAttribute", "DEST");
        final MockHttpServletRequest request = get("/secure/");
        request.setAttribute("DEST", " http://app.test/shop?item=1 ");
        assertEquals(login("http://app.test/secure/?ref=" + URLEncoder.encode("http://app.test/shop?item=1", "UTF-8"), ""), run(filter, request));

        final MockHttpServletRequest hasParam = get("/secure/");
        // When the query already carries ref, the attribute is ignored and the query is kept as it
        // was.
        hasParam.setQueryString("a=1&ref=old");
        hasParam.setAttribute("DEST", "http://app.test/new");
        assertEquals(login("http://app.test/secure/?a=1&ref=old", ""), run(filter, hasParam));
    }

    /**
     * Public and static so the filter can instantiate it by class name. It reports every request
     * as already gatewayed, so gateway mode never redirects, and it stores nothing, returning the
     * service URL unchanged.
     */
    public static class AlwaysGatewayed implements GatewayResolver {
        @Override
        public boolean hasGatewayedAlready(HttpServletRequest request, String serviceUrl) {
            return true;
        }

        @Override
        public String storeGatewayInformation(HttpServletRequest request, String serviceUrl) {
            return serviceUrl;
        }
    }

    @Test
    void gatewayStorageIsPluggable() throws Exception {
        // gatewayStorageClass names the resolver class that init loads.
        assertEquals(PASSED, run(init(new ExtendedAuthenticationFilter(), "gateway", "true",
                "gatewayStorageClass", AlwaysGatewayed.class.getName()), get("/public/")));
        final ExtendedAuthenticationFilter inCode = init(new ExtendedAuthenticationFilter(), "gateway", "true");
        inCode.setGatewayStorage(new AlwaysGatewayed());
        assertEquals(PASSED, run(inCode, get("/public/")));
        // A class name that cannot be loaded makes init fail with ServletException.
        assertThrows(ServletException.class,
                () -> init(new ExtendedAuthenticationFilter(), "gatewayStorageClass", "org.example.NoSuchResolver"));
    }

    @Test
    void configurationInCode() throws Exception {
        final ExtendedAuthenticationFilter filter = new ExtendedAuthenticationFilter();
        // With setIgnoreInitConfiguration(true), init keeps the values set in code and disregards
        // the config's casServerLoginUrl and renew, as the expected other.test login URL with
        // renew=true shows.
        filter.setIgnoreInitConfiguration(true);
        filter.setCasServerLoginUrl("http://other.test/login");
        filter.setService("http://app.test/fixed");
        filter.setRenew(true);
        filter.setExcludeIfPathStartsBy(Arrays.asList("/open"));
        init(filter, "casServerLoginUrl", "http://ignored.test/login", "renew", "false");
        assertEquals("http://other.test/login?service=" + URLEncoder.encode("http://app.test/fixed", "UTF-8") + "&renew=true",
                run(filter, get("/secure/")));
        assertEquals(PASSED, run(filter, get("/open/x")));

        final ExtendedAuthenticationFilter noLoginUrl = new ExtendedAuthenticationFilter();
        noLoginUrl.setServerName("http://app.test");
        // The no-argument init is the entry point for setup done in code, and it still requires a
        // login URL.
        assertThrows(IllegalArgumentException.class, noLoginUrl::init);
    }

    @Test
    void parseListFromStringDropsBlanks() {
        final ExtendedAuthenticationFilter filter = new ExtendedAuthenticationFilter();
        // Entries are trimmed and blank ones dropped. When nothing is left, or the input is null,
        // the result is null rather than an empty list.
        assertEquals(Arrays.asList("a", "b c"), filter.parseListFromString(" a, ,b c ,"));
        assertNull(filter.parseListFromString(" , ,"));
        assertNull(filter.parseListFromString(null));
    }
}
