/*
 * Does the broker's part for the hosted classes, against the broker that bin/local-kafka starts:
 * creates the audit-log config store, the roles and the licence check as the broker would, updates
 * the store with a router config and reports the outcome. See README.md for the command.
 */
import io.confluent.auditlogapi.credentials.ExtractedCredentials;
import io.confluent.auditlogapi.entities.Conversions;
import io.confluent.auditlogapi.store.AuditLogConfigStorePartialSuccessException;
import io.confluent.auditlogapi.store.DynamicConfigAuditLogConfigStore;
import io.confluent.common.security.license.LicenseBackgroundFetcher;
import io.confluent.mds.DynamicConfigurator;
import io.confluent.rbacapi.entities.ClusterInfo;
import io.confluent.rbacapi.entities.HostInfo;
import io.confluent.rbacapi.services.ClusterRegistryService;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.rbacapi.validation.v1.V1ValidRoleResourceType.RoleResourceTypeValidator;
import io.confluent.security.audit.router.AuditLogRouterJsonConfig;
import io.confluent.security.rbac.RbacRoles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

public class BrokerHostExample {
  /**
   * Key under which validateReconfiguration and reconfigure below receive the router JSON.
   */
  private static final String ROUTER_CONFIG = "confluent.security.event.router.config";
  /**
   * One client config that points at the local broker, reused for the license fetcher, the admin
   * client and the store.
   */
  private static final Map<String, Object> LOCAL = Map.of("bootstrap.servers", "localhost:9092");

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("Usage: BrokerHostExample <router-config.json> [host:port ...]");
      System.exit(1);
    }
    String json = Files.readString(Path.of(args[0]));
    List<ClusterInfo> managed = new ArrayList<>();
    // Each extra argument is read as host:port and also used whole as the cluster name. For
    // example, localhost:9093 becomes a cluster named localhost:9093 on port 9093. An argument
    // without a colon fails here.
    for (int i = 1; i < args.length; i++) {
      String[] hostPort = args[i].split(":");
      managed.add(new ClusterInfo(args[i], ClusterType.KAFKA_CLUSTER,
          List.of(new HostInfo(hostPort[0], Integer.parseInt(hostPort[1]))),
          ClusterInfo.Protocol.PLAINTEXT));
    }

    // Loads the role file from the class path and hands its roles to the resource-type validator
    // before any store work.
    RoleResourceTypeValidator.loadRoleResourceType(RbacRoles.loadDefaultPolicy());
    // The licence comes from the license system property, defaulting to empty when that property
    // is unset.
    LicenseBackgroundFetcher licenseFetcher = new LicenseBackgroundFetcher("_confluent-license",
        LOCAL, LOCAL, Map.of(), System.getProperty("license", ""));
    // Blocks until the fetcher is running; the finally block stops it even when the store work
    // throws.
    licenseFetcher.startAsync().awaitRunning();
    try (Admin admin = Admin.create(LOCAL);
         DynamicConfigAuditLogConfigStore store = new DynamicConfigAuditLogConfigStore(
             new ClusterRegistryService(managed), new DynamicConfigurator(admin))) {
      // The store is configured before update, as the tests also do.
      store.configure(LOCAL);
      try {
        // Waits at most 60 seconds for the set on this cluster and the broadcast. A timeout or a
        // non-partial failure propagates out of main.
        store.update(new ExtractedCredentials(new KafkaPrincipal("User", "admin"), "token"),
            Conversions.convert(AuditLogRouterJsonConfig.load(json)))
            .toCompletableFuture().get(60, TimeUnit.SECONDS);
        // Reached only when every managed cluster took the spec; with no managed clusters given,
        // nothing is printed.
        managed.forEach(cluster -> System.out.println(cluster.getClusterName() + ": updated"));
      } catch (IOException e) {
        System.err.println("Invalid router config in " + args[0] + ": " + e.getMessage());
        System.exit(1);
      } catch (ExecutionException e) {
        // Only a partial success is reported per cluster; any other cause is rethrown unchanged.
        if (!(e.getCause() instanceof AuditLogConfigStorePartialSuccessException partial)) {
          throw e;
        }
        partial.getSuccesses().forEach(name -> System.out.println(name + ": updated"));
        partial.getFailures().forEach((name, error) -> System.out.println(name + ": failed, "
            + error));
      }
      // The cluster accepted the value, so the broker validates it and reconfigures the store.
      store.validateReconfiguration(Map.of(ROUTER_CONFIG, json));
      // After reconfigure the store holds the spec parsed from this JSON, which getSpec then
      // prints.
      store.reconfigure(Map.of(ROUTER_CONFIG, json));
      System.out.println("Spec held: " + store.getSpec());
      System.out.println("License valid: " + licenseFetcher.hasValidLicense());
    } finally {
      // Waits for the fetcher to stop before main returns.
      licenseFetcher.stopAsync().awaitTerminated();
    }
  }
}
