package org.jboss.cas.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * This filter is used for browser redirection after successful login at CAS SSO server.
 * This filter is used for redirection location specification in URL addres and purpose of this filter is to 
 * to follow below request throught redirection pipeline.
 * 
 * After CAS SSO successful login is user redirected to the default redirect path.
 * The redirect path can be specified to other location by HTTP request parameter.
 * 
 * 
 * This filter must be positioned after ExtendedAuthenticationFilter and CasValidationFilter
 * to prevent anyone unauthenticated to access the application.
 * 
 *
 * 
 * URL like https://app.example/foo?go=/page1 will ne redirected to https://app.example/page1 after successful authentication.
 * 
 *
 *
 */
public class AfterSSOLoginRedirectFilter implements Filter {

	private String paramWithPath;
	private String defaultRedirectPath;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(FilterConfig cfg) throws ServletException {
		// A blank parameter name counts as unset, so no request parameter is read and every
		// request is sent to the default path.
		this.paramWithPath = cfg.getInitParameter("paramWithPath");
		if(paramWithPath == null || paramWithPath.trim().length() == 0) paramWithPath = null;
		this.defaultRedirectPath = cfg.getInitParameter("defaultRedirectPath");
		// An absent or blank default becomes "/", so the redirect in doFilter always has a target.
		if(defaultRedirectPath == null || defaultRedirectPath.trim().length() == 0) defaultRedirectPath = "/";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse response = ((HttpServletResponse)resp);
		String path = null;
		if(paramWithPath != null) path = req.getParameter(paramWithPath);
		// Empty, whitespace-only or non-local values fall back to the default. The configured
		// default itself is not passed through isLocalPath.
		if(path == null || path.trim().length() == 0 || !isLocalPath(path)) path = defaultRedirectPath;
		// Every request ends in a redirect. The chain is never called, so nothing after this
		// filter runs.
		response.sendRedirect(path);
	}

	private static boolean isLocalPath(String path) {
		for(int i = 0; i < path.length(); i++) {
			final char c = path.charAt(i);
			// Control characters, DEL and backslash are rejected before any URI parsing.
			if(c < 0x20 || c == 0x7f || c == '\\') return false;
		}
		// "//h/p" parses as a network-path reference with authority "h", so it is refused
		// outright.
		if(path.startsWith("//")) return false;
		try {
			final URI uri = new URI(path);
			return uri.getScheme() == null && uri.getRawAuthority() == null;
		} catch(URISyntaxException e) {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() {
	}
}
