/*
 * Describes a registered cluster by name, type, host list and the security protocol for reaching
 * it. Instances keep the values they are built with and never change them.
 */
package io.confluent.rbacapi.entities;

import io.confluent.rbacapi.utils.ClusterType;

import java.util.List;

/**
 * A cluster registered with its name, type, hosts and the security protocol to reach it.
 */
public class ClusterInfo {
  private final String clusterName;
  private final ClusterType clusterType;
  private final List<HostInfo> hosts;
  private final Protocol protocol;

  public ClusterInfo(String clusterName, ClusterType clusterType, List<HostInfo> hosts,
                     Protocol protocol) {
    this.clusterName = clusterName;
    this.clusterType = clusterType;
    this.hosts = hosts;
    this.protocol = protocol;
  }

  public String getClusterName() {
    return clusterName;
  }

  public ClusterType getClusterType() {
    return clusterType;
  }

  public List<HostInfo> getHosts() {
    return hosts;
  }

  public Protocol getProtocol() {
    return protocol;
  }

  public enum Protocol {
    PLAINTEXT, SSL, SASL_PLAINTEXT, SASL_SSL;

    /**
     * The security.protocol value of a client that connects to the cluster.
     */
    public String value() {
      // The constant names match Kafka's security.protocol values, so SASL_SSL yields the string
      // SASL_SSL.
      return name();
    }
  }
}
