/*
 * Kinds of registered cluster; the registry filters on these values.
 */
package io.confluent.rbacapi.utils;

public enum ClusterType {
  KAFKA_CLUSTER
}
