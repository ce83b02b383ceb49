/*
 * Reports the HTTP client connection pool as unhealthy when leased connections come within 1% of
 * the pool maximum, reading both numbers from gauges in the shared MetricRegistry. check() asks
 * getMetricValue for each gauge by name pattern. getMetricValue needs exactly one matching gauge
 * holding a non-null value of the requested type, and throws FindMetricException otherwise.
 * check() catches that exception and reports healthy, so a registry without these gauges never
 * makes the check unhealthy.
 */
package com.appdynamics.dropwizard.healthchecks;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies that the Apache Http Client connection pool is not leaking
 * connections or overloaded.
 *
 * @see org.apache.http.conn.ClientConnectionManager
 */

public class DropwizardHttpClientHealthCheck extends HealthCheck
{
    private final static Logger logger = LoggerFactory.getLogger(DropwizardHttpClientHealthCheck.class);

    /**
     * Each pattern must match the whole metric name, because String.matches anchors at both ends;
     * the wildcard covers whatever segment sits between the prefix and the suffix.
     */
    private static final String LEASED_CONNECTIONS_METRIC_REGEX = "org\\.apache\\.http\\.conn\\.ClientConnectionManager\\..*\\.leased-connections";
    private static final String MAX_CONNECTIONS_METRIC_REGEX = "org\\.apache\\.http\\.conn\\.ClientConnectionManager\\..*\\.max-connections";

    private final MetricRegistry metricRegistry;

    public DropwizardHttpClientHealthCheck(MetricRegistry metricRegistry)
    {
        this.metricRegistry = metricRegistry;
    }

    @Override
    protected Result check() throws Exception
    {
        /*
         * match LEASED_CONNECTIONS_METRIC_REGEX against metric names in the MetricRegistry
         * match MAX_CONNECTIONS_METRIC_REGEX against metric names in the MetricRegistry
         *
         * we then report unhealthy when leased connections reach 99% of max connections
         */
        try {
            // Unboxing in the comparison below relies on getMetricValue never returning null,
            // which its null check ensures.
            Integer leasedConnections = getMetricValue(LEASED_CONNECTIONS_METRIC_REGEX, Integer.class);
            Integer maxConnections = getMetricValue(MAX_CONNECTIONS_METRIC_REGEX, Integer.class);

            // The int maximum is scaled by the double 0.99, so the comparison happens in double:
            // with max 200 the bar is 198.0, so 198 leased is unhealthy and 197 is healthy; with
            // max 0, any count of zero or more reaches the bar.
            if (leasedConnections >= maxConnections * .99) {
                String msg = String.format(
                        "99%% (%d/%d) of max allowed HTTP connections are currently in use. " +
                        "We may be leaking connections, or our downstream calls are not finishing fast enough.",
                        leasedConnections, maxConnections);

                logger.warn(msg);
                return Result.unhealthy(msg);
            }
        } catch (FindMetricException e) {
            // Missing, ambiguous or wrongly typed gauges fall through to the healthy result below
            // instead of failing the check.
            logger.warn("Couldn't check for HTTP connection exhaustion: " + e.getMessage());
        }
        return Result.healthy();
    }

    static class FindMetricException extends Exception {
        public FindMetricException(String msg) { super(msg); }
    }

    <T> T getMetricValue(final String regex, Class<T> valueType) throws FindMetricException {

        Map<String, Gauge> gaugesByName = metricRegistry.getGauges(new MetricFilter() {
            @Override
            public boolean matches(String name, Metric metric) {
                return name.matches(regex);
            }
        });

        if (gaugesByName.isEmpty()) {
            throw new FindMetricException("Pattern [" + regex + "] didn't match any metrics");
        }
        if (gaugesByName.size() > 1) {
            throw new FindMetricException("Pattern [" + regex + "] matched multiple metrics");
        }

        String name = gaugesByName.entrySet().iterator().next().getKey();
        Object valueObj = gaugesByName.get(name).getValue();

        if (valueObj == null) {
            throw new FindMetricException("Metric " + name + " has null value");
        }
        // A gauge that reports a Long is rejected here even when its number would fit, because
        // isInstance accepts only the requested class or a subclass.
        if (!valueType.isInstance(valueObj)) {
            throw new FindMetricException(String.format("Metric %s is of type %s, expected %s",
                    name, valueObj.getClass().getName(), valueType.getName()));
        }

        return valueType.cast(valueObj);
    }
}
