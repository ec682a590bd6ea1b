/*
 * Serves the registered clusters from a list given at construction, filtered by cluster type.
 */
package io.confluent.rbacapi.services;

import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.utils.ClusterType;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The registered clusters.
 */
public class ClusterRegistryService {
  private final List<ClusterInfo> clusters;

  public ClusterRegistryService(List<ClusterInfo> clusters) {
    // The list is held by reference, so clusters added to it later show in getClusters.
    this.clusters = clusters;
  }

  /**
   * The registered clusters of the given type.
   */
  public List<ClusterInfo> getClusters(KafkaPrincipal principal, ClusterType clusterType) {
    // Each call builds a new list, which is empty when no cluster has that type.
    return clusters.stream()
        .filter(cluster -> cluster.getClusterType() == clusterType)
        .collect(Collectors.toList());
  }
}
