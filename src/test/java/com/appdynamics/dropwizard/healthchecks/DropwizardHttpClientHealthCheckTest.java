/*
 * Registers constant-valued gauges under the downstream connection pool's metric names in a fresh
 * registry, then asks DropwizardHttpClientHealthCheck whether it reports healthy. The tests pin
 * the threshold at 99 leased connections out of 100 and show that a missing gauge, a Long value or
 * a second pool's gauge leaves the check healthy.
 */
package com.appdynamics.dropwizard.healthchecks;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DropwizardHttpClientHealthCheckTest
{
    private static final String POOL = "org.apache.http.conn.ClientConnectionManager.downstream";

    private final MetricRegistry metrics = new MetricRegistry();

    private void gauge(String name, final Object value)
    {
        metrics.register(name, new Gauge<Object>() {
            @Override
            public Object getValue() {
                return value;
            }
        });
    }

    private boolean healthy()
    {
        // A new check is built on each call, so each assertion sees the registry as it stands at
        // that moment.
        return new DropwizardHttpClientHealthCheck(metrics).execute().isHealthy();
    }

    @Test
    public void unhealthyWhenNinetyNinePercentOfConnectionsAreLeased()
    {
        gauge(POOL + ".max-connections", 100);
        gauge(POOL + ".leased-connections", 99);

        assertFalse(healthy());
    }

    @Test
    public void healthyBelowNinetyNinePercent()
    {
        gauge(POOL + ".max-connections", 100);
        gauge(POOL + ".leased-connections", 98);

        assertTrue(healthy());
    }

    @Test
    public void healthyWhenAGaugeIsMissingDuplicatedOrNotAnInteger()
    {
        gauge(POOL + ".leased-connections", 1);
        assertTrue(healthy());

        gauge(POOL + ".max-connections", 1L);
        assertTrue(healthy());

        gauge("org.apache.http.conn.ClientConnectionManager.other.leased-connections", 1);
        // MetricRegistry refuses a second registration under an existing name, so the Long gauge
        // is removed before an Integer one takes its place.
        metrics.remove(POOL + ".max-connections");
        gauge(POOL + ".max-connections", 1);
        assertTrue(healthy());
    }
}
