package com.appdynamics.eum;

/**
 * Corresponds to various servers in the EUM server tier.
 */
public enum ServerType
{
    /**
     * Ordinals follow declaration order, so inserting a constant shifts the ordinals of every
     * later one.
     */
    ALL,
    COLLECTOR,
    AGGREGATOR,
    MONITOR,
    CRASH_PROCESSOR,
    DEXGEN_SERVER,
    API_SERVER,
    SESSIONIZER,
    ACCOUNT_CACHE_SERVICE,
    DECORATOR, EVENT_GROUPER
}
