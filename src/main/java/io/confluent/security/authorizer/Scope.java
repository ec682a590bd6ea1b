package io.confluent.security.authorizer;

import java.util.List;
import java.util.Map;

/**
 * Where a resource lives.
 *
 * @param clusters cluster type, such as kafka-cluster, to cluster id
 * @param path the path within those clusters
 */
public record Scope(Map<String, String> clusters, List<String> path) {
}
