package org.jboss.cas.client;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.GatewayResolver;
import org.jasig.cas.client.util.CommonUtils;

/**
 * This class records gateway attempts in the session, with fallbacks for clients that send no
 * cookies.
 */
public class TimedGatewayResolverImpl implements GatewayResolver {

    private final static String HTTP_PARAM_COOKIES_DISABLED = "_sscc";
    /**
     * The marker "_sscc=t" is appended to the service URL for clients that appear to send no
     * cookies.
     */
    private final static String HTTP_PARAM_COOKIES_DISABLED_VAL = HTTP_PARAM_COOKIES_DISABLED + "=t";
	
	/**
	 * counter for last gateway call
	 */
	public static final String CONST_CAS_GATEWAY_LASTTIME = "_const_cas_gateway_lasttime";
	
	/**
	 * flag for first gatewayed time
	 */
	public static final String CONST_CAS_GATEWAY          = "_const_cas_gateway_";

	/**
	 * time in ms, that prevents reasigning gateway for next n miliseconds after last request
	 */
    public static final long GATEWAY_TIMEOUT = 15000;

    
	/**
	 * The cookie-less checks come first because without a cookie the session attributes below
	 * would never be seen again.
	 */
	@Override
	public boolean hasGatewayedAlready(final HttpServletRequest request, final String serviceUrl) {
    	//========================================
    	//support for users with disabled cookies
    	//1. check by request parameter
    	if(CommonUtils.safeGetParameter(request, HTTP_PARAM_COOKIES_DISABLED) != null) {
    		//we have redirected after first gate request already, there is obviously a cookie problem or user is using bookmark or some robot clicked it
    		return true;
    	}
    	
    	//2. check by session id cookie existence - an existing session not identified by cookie means the session id came from the URL
        final HttpSession session = request.getSession(false);
        // An existing session whose id did not arrive in a cookie is taken as a session tracked
        // through the URL, so it counts as already gatewayed.
        if(session != null && !session.isNew()) {
        	if(!request.isRequestedSessionIdFromCookie()) {
        		return true;
        	}
        }
        //3. check Referer header - this will work for cookie disabled client after first gateway redirect (set of request parameter to url)
        final String rh = request.getHeader("Referer");
        // The marker in the Referer header covers a cookie-less client after the first gateway
        // redirect.
        if(rh != null) {
        	if(rh.contains(HTTP_PARAM_COOKIES_DISABLED_VAL)) {
        		return true;
        	}
        }
        //========================================
        if(session == null) {
        	return false;
        }
        // The flag is removed when read, so only the first return after a gateway hits this
        // branch. Later requests fall through to the time window.
        if(session.getAttribute(CONST_CAS_GATEWAY) != null) {
        	session.removeAttribute(CONST_CAS_GATEWAY);
        	return true;
        }
    	
    	// The result is true within 15 000 ms of the last gateway. For example, a gateway stored
    	// at 100 000 makes 114 999 true and 115 001 false, which allows a new gateway redirect.
    	final Long lastGatewayedTime = (Long) session.getAttribute(CONST_CAS_GATEWAY_LASTTIME);
    	if(lastGatewayedTime == null) {
    		return false;
    	}
    	//check for last gateway time - take a small delay for next gateway call to prevent infinite gateway chain
    	return lastGatewayedTime + GATEWAY_TIMEOUT >= System.currentTimeMillis();
	}

	@Override
	public String storeGatewayInformation(final HttpServletRequest request, String serviceUrl) {
        // getSession(true) creates a session when needed, so both attributes below can always be
        // set.
        final HttpSession sess = request.getSession(true);
        //========================================
        //support for users with disabled cookies
        //check if there are no cookies in request and also no session cookie found - this is a signal for cookie disabled or blocked at least
        //we will place some extra parameter with value to cas.service to notify the server side, that cookies seems to be disabled
        final Cookie[] ca = request.getCookies();
        if((ca == null || ca.length == 0) && (sess == null || sess.isNew() || !request.isRequestedSessionIdFromCookie())) {
        	serviceUrl = serviceUrl + (serviceUrl.indexOf("?") > -1 ? "&" : "?") + HTTP_PARAM_COOKIES_DISABLED_VAL;
        }
        //========================================
        //mark the last gateway time to be able to compute gateway delay.
		sess.setAttribute(CONST_CAS_GATEWAY_LASTTIME, System.currentTimeMillis());
		// The flag is consumed by the next hasGatewayedAlready call, while the timestamp governs
		// the checks after that.
		sess.setAttribute(CONST_CAS_GATEWAY, "yes");
    	return serviceUrl;
	}
}
