package io.confluent.auditlogapi.store;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.confluent.auditlogapi.credentials.ExtractedCredentials;
import io.confluent.auditlogapi.entities.AuditLogConfigSpec;
import io.confluent.auditlogapi.entities.Conversions;
import io.confluent.kafka.clients.plugins.auth.token.TokenBearerLoginCallbackHandler;
import io.confluent.mds.DynamicConfigurator;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.utils.ConfluentAdminClientFactory;
import io.confluent.security.audit.router.AuditLogRouterJsonConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsOptions;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.security.auth.SecurityProtocol;

/**
 * Kafka specific AuditLogConfig entry implementation. As Kafka supports dynamic configs.
 * The functions just leverage that infrastructure.
 */
public class DynamicConfigAuditLogConfigStore extends BaseAuditLogConfigStore
    implements Reconfigurable {

  private static final String SSL_PREFIX = "ssl.";
  private static final int CLIENT_TIMEOUT_MS = 60000;
  /**
   * An empty broker name addresses the cluster-wide default broker config rather than a single
   * broker.
   */
  private static final ConfigResource CLUSTER_CONFIG_RESOURCE
      = new ConfigResource(ConfigResource.Type.BROKER, "");  // default cluster config
  private static final AlterConfigsOptions MANAGED_CLUSTERS_OPS
      = new AlterConfigsOptions().timeoutMs(5000);

  private AuditLogConfigSpec spec = null;
  private final DynamicConfigurator dynamicConfigurator;
  private final ClusterRegistryService clusterRegistryService;
  private Map<String, Object> sslConfigs;

  public DynamicConfigAuditLogConfigStore(ClusterRegistryService clusterRegistryService,
                                          DynamicConfigurator dynamicConfigurator) {
    this.clusterRegistryService = Objects.requireNonNull(clusterRegistryService);
    this.dynamicConfigurator = Objects.requireNonNull(dynamicConfigurator);
    sslConfigs = new HashMap<>();
  }

  @Override
  protected synchronized AuditLogConfigSpec get() {
    return spec;
  }

  @Override
  protected synchronized CompletionStage<AuditLogConfigSpec>
      asyncCompareAndSet(AuditLogConfigSpec configuredSpec, AuditLogConfigSpec newSpec) {
    try {
      // Serialization failures and synchronous errors from the configurator both surface as a
      // failed stage rather than a thrown exception.
      String json = Conversions.toJson(Conversions.convert(newSpec));
      ConfigEntry configEntry = new ConfigEntry("confluent.security.event.router.config", json);
      AlterConfigsResult alterConfigsResult = dynamicConfigurator
          .setClusterConfig(Collections.singleton(configEntry));
      final CompletableFuture<AuditLogConfigSpec> result = new CompletableFuture<>();
      // The spec is not stored here. The local spec changes only when the broker calls reconfigure
      // with the new value.
      alterConfigsResult.all().whenComplete((unused, throwable) -> {
        if (throwable == null) {
          // operation succeeded.
          result.complete(newSpec);
        } else {
          result.completeExceptionally(throwable);
        }
      });
      return result;

    } catch (RuntimeException | JsonProcessingException e) {
      return FutureUtil.exceptionalFuture(e);
    }
  }

  /**
   * Applies the config on all managed clusters. Note: partial failures and retries means, a
   * cluster may throw exception due to the config update on retry. But that does not prevent
   * reporting the failure back to the client.
   * Also, failures in updating config on some clusters does not cause update on other clusters to
   * be reverted.
   * @param spec   The audit log config spec to update.
   * @return   A completion stage that either completes or fails.
   */
  @Override
  protected CompletionStage<AuditLogConfigSpec>
      asyncBroadcast(ExtractedCredentials extractedCredentials, AuditLogConfigSpec spec) {

    // get all managed kafka clusters
    // Blocks the calling thread until the registry lookup finishes, so an exception from the
    // lookup is thrown here rather than returned as a failed stage.
    Map<String, Map<String, String>> targets = getManagedClustersInfo(extractedCredentials).join();

    Map<String, ConfluentAdmin> adminClients = new HashMap<>();
    String json;
    try {
      json = Conversions.toJson(Conversions.convert(spec));
    } catch (JsonProcessingException e) {
      return FutureUtil.exceptionalFuture(e);
    }
    // One future per managed cluster. With no clusters the list is empty and the combined future
    // below completes at once with the spec.
    ArrayList<KafkaFuture<Void>> futures = new ArrayList<>(targets.size());
    // Callbacks run on admin client threads, so both collections must be concurrent.
    Set<String> successes = ConcurrentHashMap.newKeySet();
    Map<String, Throwable> failures = new ConcurrentHashMap<>();
    // A client or request that throws for one cluster ends the call; the clients created so far
    // are closed first.
    try {
      targets.forEach((name, baseConfig) -> {
        Map<String, Object> clientProps = new HashMap<>(baseConfig);
        // Caller credentials override any matching key from the registry-derived base config.
        clientProps.putAll(extractedCredentials.toClientCredentialProperties());
        // The broker's own ssl.* settings are added only when the target protocol is SSL or
        // SASL_SSL, compared case-insensitively.
        if (baseConfig.containsKey("security.protocol") && (
            baseConfig
                .get("security.protocol").equalsIgnoreCase(SecurityProtocol.SSL.name)
                || baseConfig.get("security.protocol")
                .equalsIgnoreCase(SecurityProtocol.SASL_SSL.name))) {
          clientProps.putAll(sslConfigs);
        }
        ConfluentAdmin client =
            ConfluentAdminClientFactory.createAdmin(clientProps);

        adminClients.put(name, client);

        AlterConfigsResult result = client.incrementalAlterConfigs(
            ImmutableMap.of(
                CLUSTER_CONFIG_RESOURCE,
                ImmutableList.of(
                    new AlterConfigOp(
                        new ConfigEntry("confluent.security.event.router.config", json),
                        AlterConfigOp.OpType.SET))),
            MANAGED_CLUSTERS_OPS);
        // Records the outcome per cluster before the combined future completes, so the final
        // handler sees every success and failure.
        futures.add(result.values().get(CLUSTER_CONFIG_RESOURCE)
            .whenComplete((ignored, error) -> {
              if (error != null) {
                failures.put(name, error);
              } else {
                successes.add(name);
              }
            }));
      });
    } catch (RuntimeException e) {
      adminClients.values().forEach(ConfluentAdminClientFactory::closeAdminClientWithTimeout);
      throw e;
    }

    final CompletableFuture<AuditLogConfigSpec> result = new CompletableFuture<>();
    KafkaFuture
        .allOf(futures.toArray(new KafkaFuture[0]))
        .whenComplete((ignored, error) -> {
          // The decision is based on the failures map, not on the combined error, so a single
          // failed cluster turns the whole call into a partial-success exception carrying both
          // sets.
          if (failures.isEmpty()) {
            result.complete(spec);
          } else {
            result.completeExceptionally(
                new AuditLogConfigStorePartialSuccessException(spec, successes, failures));
          }
          // Clients are closed only after every request has finished, whether it succeeded or
          // failed.
          adminClients.forEach(
              (name, client) -> ConfluentAdminClientFactory.closeAdminClientWithTimeout(client));
        });
    return result;
  }

  @Override
  public void close() throws IOException {
    // no-op
  }

  @Override
  public Set<String> reconfigurableConfigs() {
    return Collections.singleton("confluent.security.event.router.config");
  }

  @Override
  public void validateReconfiguration(Map<String, ?> configs) throws ConfigException {
    String json = (String) configs.get("confluent.security.event.router.config");
    // A null or blank value is accepted and later maps to the default spec.
    if (json != null && !json.trim().isEmpty()) {
      // validate that json is valid entry.
      try {
        AuditLogRouterJsonConfig jsonConfig = AuditLogRouterJsonConfig.load(json);
        Conversions.convert(jsonConfig);
      } catch (IOException e) {
        throw new ConfigException("confluent.security.event.router.config", json);
      }
    }
  }

  @Override
  public synchronized void reconfigure(Map<String, ?> configs) {
    // parse the configs into an AuditLogConfigSpec and store it.
    String json = (String) configs.get("confluent.security.event.router.config");
    // As in validation, a whitespace-only string is treated as empty.
    if (json == null || json.trim().isEmpty()) {
      // clean up by setting the default spec
      spec = DEFAULT_SPEC;
    } else {
      try {
        spec = Conversions.convert(AuditLogRouterJsonConfig.load(json));
      } catch (IOException e) {
        throw new ConfigException("confluent.security.event.router.config", json);
      }
    }
  }

  /**
   * Configure the store with default value.
   * Note: we store the ssl prefixed props into a map to be used when connecting to other clusters.
   * TODO: this also means that dynamic SSL config changes in broker will not be reflected
   * here.
   * @param cfg Configs for the AuditLog store.
   */
  @Override
  public void configure(Map<String, ?> cfg) {
    // ssl.* entries are captured once at configure time and merged into the map. Later dynamic
    // changes to them are not picked up.
    sslConfigs.putAll(cfg.entrySet()
        .stream()
        .filter(e -> e.getKey().startsWith(SSL_PREFIX))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    // Sets the initial spec from the static config, using the default spec when the value is
    // absent.
    reconfigure(cfg);
  }

  private CompletableFuture<Map<String, Map<String, String>>> getManagedClustersInfo(
      ExtractedCredentials extractedCredentials) {
    return CompletableFuture.supplyAsync(() -> {
      List<ClusterInfo> clusterInfos = clusterRegistryService.getClusters(
          extractedCredentials.kafkaPrincipal(), ClusterType.KAFKA_CLUSTER);
      Map<String, Map<String, String>> map = new HashMap<>();
      clusterInfos.forEach(clsInfo -> {
        List<HostInfo> hosts = clsInfo.getHosts();
        hosts.forEach(host -> {
          // Every host of a cluster is joined into bootstrap.servers. A cluster with no hosts
          // gets no entry and is not broadcast to.
          final Map<String, String> subMap = map.computeIfAbsent(clsInfo.getClusterName(),
              clusterName -> new HashMap<>());
          subMap.merge("bootstrap.servers", host.getHost() + ":" + host.getPort(),
              (servers, server) -> servers + "," + server);
          subMap.put("security.protocol", clsInfo.getProtocol().value());
          subMap.put("sasl.mechanism", "OAUTHBEARER");
          // Kafka loads this setting by its fully qualified class name.
          subMap.put("sasl.login.callback.handler.class",
              TokenBearerLoginCallbackHandler.class.getName());
        });
      });
      return map;
    });
  }
}
