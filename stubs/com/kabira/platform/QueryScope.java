// Stand-in for the host platform's com.kabira.platform.QueryScope (not served by any registry).
package com.kabira.platform;

/**
 * Which nodes a query searches. With one local node both scopes search the same objects.
 */
public enum QueryScope {
    QUERY_LOCAL,
    QUERY_CLUSTER
}
