package org.jboss.cas.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.GatewayResolver;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.TicketValidationException;

/**
 *
 * CAS SSO authentication mechanism implementation.
 * More details in documentation of this filter init params.
 *
 */
public class ExtendedAuthenticationFilter extends AbstractCasFilter {

	
    protected String casServerLoginUrl;
    protected String ticketValidationErrorRedirectUrl;
    protected boolean renew = false;
    protected boolean gateway = false;
    protected boolean ignoreAjaxCalls = true;
    protected boolean ignoreAuthenticatedRequest = false;
    protected boolean ignoreIfAuthorizationHeader = false;
    /**
     * saved gateway request data
     */
    protected GatewayResolver gatewayStorage = new TimedGatewayResolverImpl();
    protected List<String> excludeIfPathStartsBy = null;
    protected List<String> excludeIfPathContains = null;
    protected List<String> excludeIfQueryStringContains = null;
    protected List<String> excludeIfHeaderExists = null;
    protected String referrerUrlParam = null;
    protected String referrerRequestAttribute = null;
    protected List<String> excludeIfHeaderUserAgentContains = new ArrayList<>();
    
    /**
     * These are the default User-Agent tokens for gateway mode. They are matched against the
     * lower-cased header, so entries must be lower case. setExcludeIfHeaderUserAgentContains
     * replaces this whole list.
     */
    public ExtendedAuthenticationFilter() {
        super();
        this.excludeIfHeaderUserAgentContains.add("bot");
        this.excludeIfHeaderUserAgentContains.add("spider");
        this.excludeIfHeaderUserAgentContains.add("google");
        this.excludeIfHeaderUserAgentContains.add("bing");
        this.excludeIfHeaderUserAgentContains.add("yahoo");
        this.excludeIfHeaderUserAgentContains.add("search");
        this.excludeIfHeaderUserAgentContains.add("crawl");
        this.excludeIfHeaderUserAgentContains.add("slurp");
        this.excludeIfHeaderUserAgentContains.add("msn");
        this.excludeIfHeaderUserAgentContains.add("check");
        this.excludeIfHeaderUserAgentContains.add("nagios");
    }
    
	/**
	 * There are 15 000 ms between heartbeat probes, which is also the delay before the first
	 * probe and the connect and read timeout of each probe.
	 */
	protected static final long HEARTBEAT_TIME = 15000L;

	/**
	 * The timer and the liveness flag are static and shared by every instance of this class. Only
	 * the first instance that inits in gateway mode creates the timer, and it probes that
	 * instance's casServerLoginUrl.
	 */
	protected static Timer heartbeatTimer = null;
    /**
     * The flag starts as true, so gateway redirects happen until a probe fails.
     */
    protected static volatile boolean casServerIsLive = true;
    
    /**
     * Only 200, 301 and 302 count as live. Any other code or any exception, a timeout included,
     * marks the server down.
     * A log line is written only when the state flips, not on every probe.
     */
    protected void performCasServerHeartbet() {
		HttpURLConnection conn = null;
    	try {
	    	final URL url = new URL(casServerLoginUrl);
	    	conn = (HttpURLConnection) url.openConnection();
	    	conn.setConnectTimeout((int) HEARTBEAT_TIME);
	    	conn.setReadTimeout((int) HEARTBEAT_TIME);
	        conn.connect();
	        final int rc = conn.getResponseCode();
	        if((rc == HttpURLConnection.HTTP_OK) || (rc == HttpURLConnection.HTTP_MOVED_PERM) || (rc == HttpURLConnection.HTTP_MOVED_TEMP)) {
	        	//everything seems to be ok
	        	if(!casServerIsLive) {
	        		log.info("CAS SSO server is back online.");
	        		casServerIsLive = true;
	        	}
	        	return;
	        }//invalid http response code
	        if(casServerIsLive) {
	        	casServerIsLive = false;
	        	log.error("CAS SSO server seems to be out of order due HTTP response code: " + rc);
	        }
    	} catch(Exception e) {
    		if(casServerIsLive) {
	    		casServerIsLive = false;
	    		log.error("CAS SSO server seems to be out of order due exception: " + e.getMessage());
    		}
    	}
    	finally {
    		// The connection is released on every path, including the early return for a live
    		// server.
    		if(conn != null) conn.disconnect();
    	}
    }
    
    /**
     * In the init method of this filter is the init configuration object parsed to the filter configuration properties.
     * 
     * The long HEARTBEAT_TIME static constant defines number of miliseconds between two heartbeat requests (CAS server aliveness test - connections).
     * 
     */
    @Override
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        // When init configuration is ignored, no parameter is read and the fields keep their
        // defaults or values set through the setters.
        if (!isIgnoreInitConfiguration()) {
            super.initInternal(filterConfig);
            setCasServerLoginUrl(getPropertyFromInitParams(filterConfig, "casServerLoginUrl", null));
            log.trace("Loaded CasServerLoginUrl parameter: " + this.casServerLoginUrl);
            setRenew(parseBoolean(getPropertyFromInitParams(filterConfig, "renew", "false")));
            log.trace("Loaded renew parameter: " + this.renew);
            setGateway(parseBoolean(getPropertyFromInitParams(filterConfig, "gateway", "false")));
            log.trace("Loaded gateway parameter: " + this.gateway);
            setIgnoreAjaxCalls(parseBoolean(getPropertyFromInitParams(filterConfig, "ignoreAjaxCalls", "true")));
            log.trace("Loaded ignoreAjaxCalls parameter: " + ignoreAjaxCalls);
            setIgnoreAuthenticatedRequest(parseBoolean(getPropertyFromInitParams(filterConfig, "ignoreAuthenticatedRequest", "false")));
            log.trace("Loaded ignoreAuthenticatedRequest parameter: " + ignoreAuthenticatedRequest);
            setIgnoreIfAuthorizationHeader(parseBoolean(getPropertyFromInitParams(filterConfig, "ignoreIfAuthorizationHeader", "false")));
            log.trace("Loaded ignoreIfAuthorizationHeader parameter: " + ignoreIfAuthorizationHeader);
            
            setTicketValidationErrorRedirectUrl(getPropertyFromInitParams(filterConfig, "ticketValidationErrorRedirectUrl", null));
            // The named class must implement GatewayResolver and have a public no-argument
            // constructor. Any failure aborts init with a ServletException.
            final String gatewayStorageClass = getPropertyFromInitParams(filterConfig, "gatewayStorageClass", null);
            if (gatewayStorageClass != null) {
                try {
                	gatewayStorage = (GatewayResolver) Class.forName(gatewayStorageClass).newInstance();
                } catch (final Exception e) {
                    log.error(e, e);
                    throw new ServletException(e);
                }
            }
            // Each list is null when its parameter is absent or holds only blanks and commas.
            // doFilter skips null lists.
            excludeIfPathStartsBy = parseListFromString(getPropertyFromInitParams(filterConfig, "excludeIfPathStartsBy", null));
            excludeIfPathContains = parseListFromString(getPropertyFromInitParams(filterConfig, "excludeIfPathContains", null));
            excludeIfQueryStringContains = parseListFromString(getPropertyFromInitParams(filterConfig, "excludeIfQueryStringContains", null));
            excludeIfHeaderExists = parseListFromString(getPropertyFromInitParams(filterConfig, "excludeIfHeaderExists", null));
            referrerUrlParam = getPropertyFromInitParams(filterConfig, "referrerUrlParam", null);
            referrerRequestAttribute = getPropertyFromInitParams(filterConfig, "referrerRequestAttribute", null);
        }
    }
    
    /**
     * For example, "a, ,b " becomes [a, b], and ",," or null becomes null. Callers test for null,
     * never for an empty list.
     */
    protected List<String> parseListFromString(final String propertyFromInitParams) {
    	if(propertyFromInitParams == null) return null;
    	final List<String> ret = new ArrayList<>();
    	final StringTokenizer st = new StringTokenizer(propertyFromInitParams, ",");
    	while(st.hasMoreTokens()) {
    		final String s = st.nextToken().trim();
    		if(s.length() > 0) {
    			ret.add(s);
    		}
    	}
        if(ret.isEmpty()) return null;
    	return ret;
    }

    /**
     * Due to heartbeat functionality there is necessary to override AbstractCasFilter - verify, that only not null casServerLoginUrl paramater is allowed. 
     */
    @Override
    public void init() {
    	super.init();
        // The check runs after super.init(). The heartbeat would fail at once on a null URL.
        CommonUtils.assertNotNull(this.casServerLoginUrl, "casServerLoginUrl cannot be null.");
        // One timer serves the class until destroy() cancels it. It is a daemon, so it does not
        // keep the JVM alive.
        // Non-gateway filters never start it.
        if(gateway && (heartbeatTimer == null)) {
        	//if gateway mode is enabled we will register heartbeat timer to prevent gateway only from never returned CAS server.
        	//we will not disturb non-gateway mode of this filter to perform expensive heartbeat function in this mode
	        heartbeatTimer = new Timer("CAS server heartbeat", true);
	        heartbeatTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					performCasServerHeartbet();
				}
			}, HEARTBEAT_TIME, HEARTBEAT_TIME);
	        log.info("CAS SSO server heartbeat timer started for URL: " + casServerLoginUrl);
        }
    }

    /**
     * A gateway filter cancels the static timer when it is taken out of service, so its thread
     * stops at undeploy. The next gateway init starts a new one.
     */
    @Override
    public void destroy() {
        if(gateway && (heartbeatTimer != null)) {
        	heartbeatTimer.cancel();
        	heartbeatTimer = null;
        }
    }
    
    @Override
    public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        // getSession(false) avoids creating a session just to look up the assertion. No session
        // means no assertion.
        final HttpSession session = request.getSession(false);
        final Assertion assertion = session != null ? (Assertion) session.getAttribute(CONST_CAS_ASSERTION) : null;

        try {
	        // An existing assertion skips every other check, including gateway mode and
	        // exclusions.
	        if (assertion != null) {
	            filterChain.doFilter(request, response);
	            return;
	        }
	        // The per-request mode may differ from the configured one, and every gateway-only
	        // branch below uses this local value.
	        final boolean gateway = resolveGatewayModeForRequest(request,response);
	
	        if(ignoreAuthenticatedRequest) {
	        	if(request.getUserPrincipal() != null) {
	        		filterChain.doFilter(request, response);
	        		return;
	        	}
	        } 
	        if(ignoreIfAuthorizationHeader && request.getHeader("Authorization") != null) {
	        	filterChain.doFilter(request, response);
	        	return;
	        }
	        // In gateway mode a server marked down is bypassed, so pages stay reachable without a
	        // login. Non-gateway requests ignore liveness and are always redirected.
	        if (gateway && !casServerIsLive) {
	        	filterChain.doFilter(request, response);
	        	return;
	        }
	        // The Ajax and User-Agent exclusions apply only to gateway requests.
	        if(gateway) {
		        if(ignoreAjaxCalls) {
			        final String hXRequestedWith = request.getHeader("X-Requested-With");
			        if(hXRequestedWith != null && hXRequestedWith.contains("XMLHttpRequest")) {
			        	filterChain.doFilter(request, response);
			        	return;
			        }
		        }
		        String hUserAgent = request.getHeader("User-Agent");
		        if(hUserAgent != null) {
		        	// Lower-casing makes matching case-insensitive. For example, "Googlebot/2.1"
		        	// contains "google" and "bot".
		        	hUserAgent = hUserAgent.toLowerCase();
		        	if(stringContainsToken(hUserAgent, excludeIfHeaderUserAgentContains)) {
		        		//ignore any user agent that comes with some known pattern in the urser agent header
		        		filterChain.doFilter(request, response);
		        		return;
		        	}
		        }
	        }

	        // The path is relative to the context. For example, servlet path "/api" and path info
	        // "/x" give "/api/x", so exclusion prefixes must not include the context path.
	        String path = request.getServletPath();
	        if(request.getPathInfo() != null) path = path + request.getPathInfo();
	        if(excludeIfPathStartsBy != null) {
	        	for(String excl : excludeIfPathStartsBy) {
	        		if(path.startsWith(excl)) {
	        			filterChain.doFilter(request, response);
    	        		return;
	        		}
	        	}
	        }
	        if(excludeIfPathContains != null) {
	        	for(String excl : excludeIfPathContains) {
	        		if(path.contains(excl)) {
	        			filterChain.doFilter(request, response);
    	        		return;
	        		}
	        	}
	        }
	        // Tokens are matched as plain substrings of the raw, undecoded query string.
	        if(excludeIfQueryStringContains != null && request.getQueryString() != null) {
	        	final String qs = request.getQueryString();
	        	if(stringContainsToken(qs, excludeIfQueryStringContains)) {
	        		filterChain.doFilter(request, response);
	        		return;
	        	}
	        }
	        if(excludeIfHeaderExists != null) {
	        	for(String hn : excludeIfHeaderExists) {
        			if(request.getHeader(hn) != null) {
        				filterChain.doFilter(request, response);
	        			return;	
        			}
	        	}
	        }
	        // The overridable hook runs only after all configured exclusions have failed.
	        if(excludeFromCasHandling(request, response, gateway)) {
	        	//the implementation excluded this request from CAS login handling
	        	filterChain.doFilter(request, response);
	        	return;
	        }
	        
	        final String serviceUrl = constructServiceUrl(request, response);
	        final String ticket = CommonUtils.safeGetParameter(request, getArtifactParameterName());
	        
	        // A ticket parameter means the request is returning from CAS. It is not redirected
	        // again, and validation happens further along the chain.
	        if (CommonUtils.isNotBlank(ticket)) {
	        	//ticket validation is left to a validation filter further in the chain
	        	filterChain.doFilter(request, response);
	        	return;
	        }
	        // A gateway already attempted for this client lets the request through
	        // unauthenticated. Without this check, an anonymous user would bounce to CAS on every
	        // request.
	        if(gateway && hasGatewayedAlready(request, response, serviceUrl)) {
	        	filterChain.doFilter(request, response);
	        	return;
	        }
	        log.debug("no ticket and no assertion found");
	        final String modifiedServiceUrl;
	        if(gateway) {
	            log.debug("setting gateway attribute in session");
	            // This creates a session and may append the cookie-disabled marker to the service
	            // URL.
	            modifiedServiceUrl = storeGatewayInformation(request, response, serviceUrl);
	        } else {
	        	modifiedServiceUrl = serviceUrl;
	        }
	        // The referrer parameter is appended after any gateway marker.
	        final String constructedServiceUrl = enhanceServiceUrl(request, response, modifiedServiceUrl);
	        if(log.isDebugEnabled()) {
	        	log.debug("Constructed service url: " + constructedServiceUrl);
	        }
	        final String urlToRedirectTo = prepareRedirectUrl(request, response, constructedServiceUrl, renew, gateway);
	        if (log.isDebugEnabled()) {
	            log.debug("redirecting to \"" + urlToRedirectTo + "\"");
	        }
	        response.sendRedirect(urlToRedirectTo);
        } catch(ServletException e) {
        	// Only a ServletException caused by TicketValidationException becomes a redirect. Any
        	// other ServletException is rethrown, and IOException is not caught.
        	if (e.getCause() != null && e.getCause() instanceof TicketValidationException) {
        		String redir = null;
        		if(ticketValidationErrorRedirectUrl != null) {
        			redir = ticketValidationErrorRedirectUrl;
        		} else {
        			// Without a configured error URL, the redirect goes to the service URL rebuilt
        			// from this request.
        			redir = constructServiceUrl(request, response);
        		}
	        	log.debug("TicketValidationException handled by redirect to " + redir + ". Cause: " + e.getMessage(), e);
    	        response.sendRedirect(redir);
    	        return;
	        }
	        //default behaviour
	        throw e;
        }
    }
    
    /**
     * You can override this method to implement your own storage of values for the gateway mechanism processing.
     */
    protected boolean hasGatewayedAlready(final HttpServletRequest request, final HttpServletResponse response, final String serviceUrl) {
    	return gatewayStorage.hasGatewayedAlready(request, serviceUrl);
    }
    
    /**
     * Store flag for gateway already performed in session.
     */
    protected String storeGatewayInformation(final HttpServletRequest request, final HttpServletResponse response, final String serviceUrl) {
    	return gatewayStorage.storeGatewayInformation(request, serviceUrl);
    }
    
    /**
     * Detect if this request is for gateway login to CAS SSO, or not.
     */
    protected boolean resolveGatewayModeForRequest(final HttpServletRequest request, final HttpServletResponse response) {
    	// The request attribute "cas-gateway-only" overrides the configured mode. A Boolean is
    	// used as is. Any other value is read through toString, so only "true" in any case gives
    	// true.
    	boolean gateway = this.gateway;
    	final Object grp = request.getAttribute("cas-gateway-only");
        if(grp != null) {
	        if(grp instanceof Boolean) {
	        	gateway = (Boolean)grp;
	        } else {
	        	gateway = Boolean.valueOf(grp.toString());
	        }
	        log.debug("Gateway mode is '" + gateway + "' as value from 'cas-gateway-only' request attribute is: " + grp);
        }    
    	return gateway;
    }
    
    /**
     * You can override this method in your projects to define some exclude criteria. If this method will return TRUE, then this request will be excluded from 
     * CAS SSO handling and action will continue with chained filter processing. If this method will return FALSE, then CAS SSO authentication mechanism will be processed.
     * 
     * Note, then it is not allowed to write any response content (forward/redirect) inside this method implementation.
     */
    protected boolean excludeFromCasHandling(final HttpServletRequest request, final HttpServletResponse response, final boolean gateway) {
    	//to be manually overrided by yours implementation.
    	return false;
    }

    /**
     * Sometimes is necessary to have browser redirected to CAS SSO server with some additional CAS service url to be provided.
     * 
     * In case referrerUrlParam and referrerRequestAttribute are provided as not null, just put following lines to your configuration file:
     * 
     	<filter>
        <filter-name>CASAuthenticationFilter</filter-name>
        <filter-class>org.jboss.cas.client.ExtendedAuthenticationFilter</filter-class>
	      	<init-param>
           		<param-name>referrerUrlParam</param-name>
           		<param-value>myreferrer</param-value>
       		</init-param>
	      	<init-param>
           		<param-name>referrerRequestAttribute</param-name>
           		<param-value>REQ_ATTR_DESTINATION</param-value>
       		</init-param>
    	</filter>
    	
	    and put following code snipped to your filter or servlet and it will be appended automatically to CAS SSO service url (again to be redirected to).
	    
	    StringBuffer url = httpServletRequest.getRequestURL();
	    url.append("?").append(httpServletRequest.getQueryString());
	    httpServletRequest.setAttribute("REQ_ATTR_DESTINATION", url.toString());
     
     * @throws UnsupportedEncodingException 
     */
    protected String enhanceServiceUrl(final HttpServletRequest request, final HttpServletResponse response, String serviceUrl) throws UnsupportedEncodingException {
    	if(serviceUrl == null) {
    		return null;
    	}
    	if("".equals(serviceUrl.trim())) {
    		return serviceUrl;
    	}
    	if(referrerUrlParam != null && referrerRequestAttribute != null && !serviceUrl.contains("?" + referrerUrlParam + "=") && !serviceUrl.contains("&" + referrerUrlParam + "=")) {
    		final Object o = request.getAttribute(referrerRequestAttribute);
    		if(o != null) {
    			final String rf = o.toString();
    			if(CommonUtils.isNotBlank(rf)) {
    				// The value is trimmed before it is UTF-8 form-encoded.
    				final String np = referrerUrlParam + "=" + URLEncoder.encode(rf.trim(), "UTF-8");
    				serviceUrl = serviceUrl + (serviceUrl.indexOf("?") > -1 ? "&" : "?") + np;
    			}
    		}
    	}
    	return serviceUrl;
    }
    
    /**
     * Complete CAS login URL around service URL.
     */
    protected String prepareRedirectUrl(final HttpServletRequest request, final HttpServletResponse response, final String serviceUrl, boolean renew, boolean gateway) {
    	return CommonUtils.constructRedirectUrl(this.casServerLoginUrl, getServiceParameterName(), serviceUrl, renew, gateway);
    }
    
    /**
     * Matching is a case-sensitive substring test, and an empty token matches any string. A null
     * string or null list gives false.
     */
    protected boolean stringContainsToken(final String checkedString, final List<String> tokens) {
    	if(checkedString == null || tokens == null) return false;
    	for(String token : tokens) {
    		if(checkedString.contains(token)) {
    			return true;
    		}
    	}
    	return false;
    }

    public final void setRenew(final boolean renew) {
        this.renew = renew;
    }

    public final void setGateway(final boolean gateway) {
        this.gateway = gateway;
    }

    public final void setCasServerLoginUrl(final String casServerLoginUrl) {
        this.casServerLoginUrl = casServerLoginUrl;
    }
    
    public final void setGatewayStorage(final GatewayResolver gatewayStorage) {
        this.gatewayStorage = gatewayStorage;
    }

	public String getTicketValidationErrorRedirectUrl() {
		return ticketValidationErrorRedirectUrl;
	}

	public void setTicketValidationErrorRedirectUrl(String ticketValidationErrorRedirectUrl) {
		this.ticketValidationErrorRedirectUrl = ticketValidationErrorRedirectUrl;
	}

	public boolean isIgnoreAjaxCalls() {
		return ignoreAjaxCalls;
	}

	public void setIgnoreAjaxCalls(boolean ignoreAjaxCalls) {
		this.ignoreAjaxCalls = ignoreAjaxCalls;
	}

	public void setExcludeIfPathStartsBy(List<String> excludeIfPathStartsBy) {
		this.excludeIfPathStartsBy = excludeIfPathStartsBy;
	}

	public void setExcludeIfPathContains(List<String> excludeIfPathContains) {
		this.excludeIfPathContains = excludeIfPathContains;
	}

	public void setExcludeIfQueryStringContains(List<String> excludeIfQueryStringContains) {
		this.excludeIfQueryStringContains = excludeIfQueryStringContains;
	}

	public void setReferrerUrlParam(String referrerUrlParam) {
		this.referrerUrlParam = referrerUrlParam;
	}

	public void setReferrerRequestAttribute(String referrerRequestAttribute) {
		this.referrerRequestAttribute = referrerRequestAttribute;
	}

	public void setExcludeIfHeaderUserAgentContains(List<String> excludeIfHeaderUserAgentContains) {
		this.excludeIfHeaderUserAgentContains = excludeIfHeaderUserAgentContains;
	}

	public void setIgnoreAuthenticatedRequest(boolean ignoreAuthenticatedRequest) {
		this.ignoreAuthenticatedRequest = ignoreAuthenticatedRequest;
	}

	public void setIgnoreIfAuthorizationHeader(boolean ignoreIfAuthorizationHeader) {
		this.ignoreIfAuthorizationHeader = ignoreIfAuthorizationHeader;
	}

}
