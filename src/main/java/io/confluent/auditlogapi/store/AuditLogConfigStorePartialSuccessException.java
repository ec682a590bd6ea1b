/*
 * Failure raised when a spec reached some managed clusters but not others. It keeps the spec, the
 * names that took it and each failed name's error, so callers can report per cluster.
 */
package io.confluent.auditlogapi.store;

import io.confluent.auditlogapi.entities.AuditLogConfigSpec;

import java.util.Map;
import java.util.Set;

/**
 * The spec reached some managed clusters and failed on others.
 */
public class AuditLogConfigStorePartialSuccessException extends RuntimeException {
  private final AuditLogConfigSpec spec;
  private final Set<String> successes;
  private final Map<String, Throwable> failures;

  public AuditLogConfigStorePartialSuccessException(AuditLogConfigSpec spec,
                                                    Set<String> successes,
                                                    Map<String, Throwable> failures) {
    super("Audit log config updated on clusters " + successes + " and failed on clusters "
        + failures);
    this.spec = spec;
    // The collections are kept as passed, not copied.
    this.successes = successes;
    this.failures = failures;
  }

  public AuditLogConfigSpec getSpec() {
    return spec;
  }

  public Set<String> getSuccesses() {
    return successes;
  }

  public Map<String, Throwable> getFailures() {
    return failures;
  }
}
