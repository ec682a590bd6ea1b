package io.confluent.rbacapi.entities;

import java.util.Map;

/**
 * A scope given either by the name of a registered cluster or by its clusters, cluster type to
 * cluster id.
 */
public record MdsScope(String clusterName, Map<String, String> clusters) {
}
