/*
 * Runs AddRequestIdFilter against a mocked request and response and a RecordingChain that captures
 * the MDC entry idx-requestId during doFilter. The tests check three things. An incoming
 * AppD-Request-Id header is echoed form-encoded on the response while the MDC holds the raw value.
 * The MDC entry is gone once the filter returns or throws. Without an incoming header, a generated
 * long is written as sixteen lowercase zero-padded hex digits.
 */
package com.appdynamics.servlet.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.slf4j.MDC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class AddRequestIdFilterTest
{
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);

    /** Records the MDC request id the chain runs with, then throws when asked to. */
    private static class RecordingChain implements FilterChain
    {
        String requestIdInChain;
        ServletException toThrow;

        @Override
        public void doFilter(ServletRequest request, ServletResponse response) throws ServletException
        {
            // Reading the MDC inside the chain shows what downstream code sees on this thread
            // while the request runs.
            requestIdInChain = MDC.get("idx-requestId");
            if (toThrow != null) {
                throw toThrow;
            }
        }
    }

    @Test
    public void incomingIdIsEchoedEncodedAndInTheMdcWhileTheChainRuns() throws IOException, ServletException
    {
        // Form encoding turns "a b/c" into "a+b%2Fc": the space becomes + and the slash becomes
        // %2F.
        when(request.getHeader("AppD-Request-Id")).thenReturn("a b/c");
        RecordingChain chain = new RecordingChain();

        new AddRequestIdFilter().doFilter(request, response, chain);

        verify(response).addHeader("AppD-Request-Id", "a+b%2Fc");
        assertEquals("a b/c", chain.requestIdInChain);
        assertNull(MDC.get("idx-requestId"));
    }

    @Test
    public void mdcIsClearedWhenTheChainThrows() throws IOException
    {
        when(request.getHeader("AppD-Request-Id")).thenReturn("abc");
        RecordingChain chain = new RecordingChain();
        chain.toThrow = new ServletException("boom");

        try {
            new AddRequestIdFilter().doFilter(request, response, chain);
            fail();
        } catch (ServletException e) {
            assertEquals("abc", chain.requestIdInChain);
        }
        // The entry is removed even though the chain threw, so the thread does not carry this id
        // into later work.
        assertNull(MDC.get("idx-requestId"));
    }

    @Test
    public void newIdIsSixteenZeroPaddedHexDigits() throws IOException, ServletException
    {
        RecordingChain chain = new RecordingChain();

        // No header is stubbed here, so getHeader returns null and the filter has to generate an
        // id. The override fixes that id at 255, which formats as 00000000000000ff.
        new AddRequestIdFilter() {
            @Override
            protected long generateNewId() {
                return 255;
            }
        }.doFilter(request, response, chain);

        verify(response).addHeader("AppD-Request-Id", "00000000000000ff");
        assertEquals("00000000000000ff", chain.requestIdInChain);
    }
}
