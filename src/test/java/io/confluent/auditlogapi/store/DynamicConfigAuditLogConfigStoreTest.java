/*
 * Integration tests for the dynamic-config audit log store, run against a live local broker. They
 * check parsing in validateReconfiguration and reconfigure, and that update with no managed
 * clusters writes the router config to the cluster default. They also check that a broadcast
 * reports per-cluster outcomes and that SSL settings given to configure reach the clients for SSL
 * clusters. All tests share one admin client, opened before the first test and closed after the
 * last. Each test builds its store through store(), which configures the store before use.
 */
package io.confluent.auditlogapi.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.auditlogapi.credentials.ExtractedCredentials;
import io.confluent.auditlogapi.entities.AuditLogConfigSpec;
import io.confluent.auditlogapi.entities.Conversions;
import io.confluent.mds.DynamicConfigurator;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.audit.router.AuditLogRouterJsonConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs the broker that bin/local-kafka starts on localhost:9092.
 */
public class DynamicConfigAuditLogConfigStoreTest {
  private static final String ROUTER_CONFIG = "confluent.security.event.router.config";
  private static final ConfigResource CLUSTER = new ConfigResource(ConfigResource.Type.BROKER, "");
  /**
   * Holds one topic kept an hour, default topics, one excluded principal and one produce route on
   * the payments pattern. The first test reads back the excluded principal and the route's allowed
   * topic.
   */
  private static final String JSON = "{\"destinations\":{\"bootstrap_servers\":[\"localhost:9092\"],"
      + "\"topics\":{\"audit-events\":{\"retention_ms\":3600000}}},"
      + "\"default_topics\":{\"allowed\":\"audit-events\",\"denied\":\"audit-events\"},"
      + "\"excluded_principals\":[\"User:admin\"],\"routes\":{\"crn:///kafka=*/topic=payments\":"
      + "{\"produce\":{\"allowed\":\"audit-events\",\"denied\":\"\"}}}}";
  private static final ExtractedCredentials CREDENTIALS =
      new ExtractedCredentials(new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "alice"), "token");
  private static Admin admin;

  @BeforeClass
  public static void connect() {
    admin = Admin.create(Collections.singletonMap("bootstrap.servers", "localhost:9092"));
  }

  @AfterClass
  public static void disconnect() {
    admin.close();
  }

  private static DynamicConfigAuditLogConfigStore store(ClusterInfo... managedClusters) {
    DynamicConfigAuditLogConfigStore store = new DynamicConfigAuditLogConfigStore(
        new ClusterRegistryService(Arrays.asList(managedClusters)), new DynamicConfigurator(admin));
    // A store is configured before any other call is made on it.
    store.configure(Map.of());
    return store;
  }

  private static ClusterInfo cluster(String name, int port, ClusterInfo.Protocol protocol) {
    // Every helper cluster is a Kafka cluster with one localhost endpoint, so it passes the
    // registry's type filter.
    return new ClusterInfo(name, ClusterType.KAFKA_CLUSTER,
        Collections.singletonList(new HostInfo("localhost", port)), protocol);
  }

  @Test
  public void configureValidateAndReconfigure() throws Exception {
    DynamicConfigAuditLogConfigStore store = store();
    assertEquals(BaseAuditLogConfigStore.DEFAULT_SPEC, store.getSpec());

    store.validateReconfiguration(Map.of(ROUTER_CONFIG, JSON));
    // A whitespace-only value passes validation, and a later reconfigure with one puts the store
    // back on DEFAULT_SPEC.
    store.validateReconfiguration(Map.of(ROUTER_CONFIG, "  "));
    // Truncated JSON and an unknown field are both expected to surface as ConfigException, not as
    // the parser's IOException.
    assertThrows(ConfigException.class,
        () -> store.validateReconfiguration(Map.of(ROUTER_CONFIG, "{\"routes\":")));
    assertThrows(ConfigException.class,
        () -> store.validateReconfiguration(Map.of(ROUTER_CONFIG, "{\"unknown\":{}}")));

    store.reconfigure(Map.of(ROUTER_CONFIG, JSON));
    assertEquals(Collections.singletonList("User:admin"), store.getSpec().excludedPrincipals());
    assertEquals("audit-events", store.getSpec().routes()
        .get("crn:///kafka=*/topic=payments").get("produce").allowed());
    store.reconfigure(Map.of(ROUTER_CONFIG, " "));
    assertEquals(BaseAuditLogConfigStore.DEFAULT_SPEC, store.getSpec());
    // A failed reconfigure is expected to throw ConfigException, just as validation does.
    assertThrows(ConfigException.class, () -> store.reconfigure(Map.of(ROUTER_CONFIG, "[")));
  }

  @Test
  public void updateSetsTheLocalClusterAndBroadcastsToNoManagedCluster() throws Exception {
    // Deleting the key first clears any value left by earlier runs, so the test starts from a
    // cluster without a router config.
    admin.incrementalAlterConfigs(Map.of(CLUSTER, List.of(new AlterConfigOp(
        new ConfigEntry(ROUTER_CONFIG, ""), AlterConfigOp.OpType.DELETE)))).all().get();
    AuditLogConfigSpec spec = Conversions.convert(AuditLogRouterJsonConfig.load(JSON));
    // With no managed clusters the broadcast has nothing to send, and the stage is expected to
    // complete with the spec that was set.
    assertEquals(spec, store().update(CREDENTIALS, spec).toCompletableFuture()
        .get(30, TimeUnit.SECONDS));
    // The broker describes a config it does not know as sensitive, without its value.
    ConfigEntry entry = admin.describeConfigs(Collections.singleton(CLUSTER)).all().get()
        .get(CLUSTER).get(ROUTER_CONFIG);
    // The source shows the value was written at the cluster-wide default level that
    // DynamicConfigurator targets.
    assertEquals(ConfigEntry.ConfigSource.DYNAMIC_DEFAULT_BROKER_CONFIG, entry.source());
  }

  @Test
  public void broadcastReportsTheClustersThatTookTheSpecAndThoseThatFailed() {
    // Port 1 on localhost is expected to refuse connections, so one cluster takes the spec and the
    // other fails.
    DynamicConfigAuditLogConfigStore store = store(cluster("local", 9092, ClusterInfo.Protocol.PLAINTEXT),
        cluster("closed", 1, ClusterInfo.Protocol.PLAINTEXT));
    ExecutionException e = assertThrows(ExecutionException.class, () -> store
        .update(CREDENTIALS, BaseAuditLogConfigStore.DEFAULT_SPEC).toCompletableFuture()
        .get(60, TimeUnit.SECONDS));
    // get wraps the failure in ExecutionException, with the partial-success exception as its
    // cause.
    AuditLogConfigStorePartialSuccessException partial =
        (AuditLogConfigStorePartialSuccessException) e.getCause();
    assertEquals(Set.of("local"), partial.getSuccesses());
    assertEquals(Set.of("closed"), partial.getFailures().keySet());
  }

  @Test
  public void brokerSslSettingsGoToSslClusters() {
    DynamicConfigAuditLogConfigStore store = store(cluster("ssl", 9092, ClusterInfo.Protocol.SSL));
    // Reconfiguring with a truststore path that does not exist makes any client built from these
    // settings fail. The assertion then only needs the path to appear two causes down.
    store.configure(Map.of("ssl.truststore.location", "/missing/truststore.jks"));
    ExecutionException e = assertThrows(ExecutionException.class, () -> store
        .update(CREDENTIALS, BaseAuditLogConfigStore.DEFAULT_SPEC).toCompletableFuture()
        .get(60, TimeUnit.SECONDS));
    assertTrue(e.getCause().getCause().getMessage().contains("/missing/truststore.jks"));
  }
}
