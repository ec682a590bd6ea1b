/*
 * Defines the update flow shared by audit log config stores. A subclass supplies reading the held
 * spec, a conditional set on this cluster and a broadcast to managed clusters. update chains them
 * so that the broadcast sends whatever spec the set completed with.
 */
package io.confluent.auditlogapi.store;

import io.confluent.auditlogapi.credentials.ExtractedCredentials;
import io.confluent.auditlogapi.entities.AuditLogConfigSpec;
import io.confluent.security.audit.router.AuditLogRouterJsonConfig.AllowedDenied;
import io.confluent.security.audit.router.AuditLogRouterJsonConfig.Destinations;
import io.confluent.security.audit.router.AuditLogRouterJsonConfig.TopicConfig;

import java.io.Closeable;
import java.util.Collections;
import java.util.concurrent.CompletionStage;

/**
 * Holds the audit log config spec and updates it: first on this cluster, then on every managed
 * cluster.
 */
public abstract class BaseAuditLogConfigStore implements Closeable {
  /**
   * Both the allowed and denied events of DEFAULT_SPEC go to this topic. Its retention of
   * 2,592,000,000 ms is 30 × 24 × 3,600 × 1,000, the 30 days named below, and its bootstrap
   * servers are left null.
   */
  private static final String DEFAULT_TOPIC = "audit-log-events";

  /**
   * The spec of the default router config: every event goes to one topic kept for 30 days.
   */
  public static final AuditLogConfigSpec DEFAULT_SPEC = new AuditLogConfigSpec(
      new Destinations(null, Collections.singletonMap(DEFAULT_TOPIC, new TopicConfig(2592000000L))),
      new AllowedDenied(DEFAULT_TOPIC, DEFAULT_TOPIC),
      Collections.emptyList(),
      Collections.emptyMap());

  protected abstract AuditLogConfigSpec get();

  protected abstract CompletionStage<AuditLogConfigSpec>
      asyncCompareAndSet(AuditLogConfigSpec configuredSpec, AuditLogConfigSpec newSpec);

  protected abstract CompletionStage<AuditLogConfigSpec>
      asyncBroadcast(ExtractedCredentials extractedCredentials, AuditLogConfigSpec spec);

  public AuditLogConfigSpec getSpec() {
    return get();
  }

  /**
   * Sets the spec on this cluster, then broadcasts it to the managed clusters with the caller's
   * credentials.
   */
  public CompletionStage<AuditLogConfigSpec> update(ExtractedCredentials extractedCredentials,
                                                    AuditLogConfigSpec newSpec) {
    // get() is read once, as the expected current spec. If the set stage fails, thenCompose skips
    // the broadcast and the returned stage fails with that error.
    return asyncCompareAndSet(get(), newSpec)
        .thenCompose(spec -> asyncBroadcast(extractedCredentials, spec));
  }
}
