/*
 * Writes dynamic configs at the cluster-wide default broker level through the admin client it is
 * given. Each entry is sent as an incremental SET operation, which leaves other configs untouched.
 */
package io.confluent.mds;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigResource;

/**
 * Sets dynamic configs on this cluster's default broker config.
 */
public class DynamicConfigurator {
  /**
   * A broker resource with an empty name addresses the default for every broker, which the test
   * sees as DYNAMIC_DEFAULT_BROKER_CONFIG.
   */
  private static final ConfigResource CLUSTER_CONFIG_RESOURCE
      = new ConfigResource(ConfigResource.Type.BROKER, "");

  private final Admin admin;

  public DynamicConfigurator(Admin admin) {
    this.admin = admin;
  }

  public AlterConfigsResult setClusterConfig(Collection<ConfigEntry> entries) {
    // The result is returned without waiting. Callers must wait on its futures to learn whether
    // the brokers took the change.
    return admin.incrementalAlterConfigs(Collections.singletonMap(CLUSTER_CONFIG_RESOURCE,
        entries.stream()
            .map(entry -> new AlterConfigOp(entry, AlterConfigOp.OpType.SET))
            .collect(Collectors.toList())));
  }
}
