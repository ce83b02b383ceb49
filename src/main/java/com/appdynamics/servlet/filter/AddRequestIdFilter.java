/*
 * Tags each HTTP request with an id, reusing the incoming AppD-Request-Id header or else making a
 * random one. It echoes the id URL-encoded in a response header, and puts it in the logging MDC
 * under "idx-requestId" only while the rest of the chain runs.
 */
package com.appdynamics.servlet.filter;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;

public class AddRequestIdFilter implements Filter {
	
	public static final String REQUEST_ID_HEADER = "AppD-Request-Id";

	@Override
	public void init(final FilterConfig config) throws ServletException {
		// Nothing
	}

	@Override
	public void doFilter(final ServletRequest req, final ServletResponse rep, final FilterChain chain)
			throws IOException, ServletException {
		
		String requestId = ((HttpServletRequest) req).getHeader(REQUEST_ID_HEADER);
		// Only a missing header triggers a new id; a present but empty header is kept as is.
		if(requestId == null){
			// 16 hex digits, zero-padded: 255 gives 14 zeros then "ff".
			requestId = String.format("%016x", generateNewId());
		}
		
		((HttpServletResponse) rep).addHeader(REQUEST_ID_HEADER, URLEncoder.encode(requestId, StandardCharsets.UTF_8.name()));

		try{
			MDC.put("idx-requestId", requestId);
			chain.doFilter(req, rep);
		}
		finally{
			// Removing in finally keeps the id from leaking into later requests on the same pooled
			// thread, even when the chain throws.
			MDC.remove("idx-requestId");
		}
	}
	
	/**
	 * Negative values still format as 16 hex digits, since %x prints a long as unsigned two's
	 * complement.
	 */
	protected long generateNewId(){
		return ThreadLocalRandom.current().nextLong();
	}

	@Override
	public void destroy() {
		// Nothing
	}

}
