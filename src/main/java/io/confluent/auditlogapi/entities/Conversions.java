/*
 * Maps between the caller-facing spec and the router's JSON config field by field, in both
 * directions. It also writes a config out as JSON with the router's shared mapper.
 */
package io.confluent.auditlogapi.entities;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.confluent.security.audit.router.AuditLogRouterJsonConfig;

public final class Conversions {
  private Conversions() {
  }

  public static AuditLogConfigSpec convert(AuditLogRouterJsonConfig config) {
    return new AuditLogConfigSpec(config.destinations(), config.defaultTopics(),
        config.excludedPrincipals(), config.routes());
  }

  public static AuditLogRouterJsonConfig convert(AuditLogConfigSpec spec) {
    return new AuditLogRouterJsonConfig(spec.destinations(), spec.defaultTopics(),
        spec.excludedPrincipals(), spec.routes());
  }

  /**
   * Uses the same mapper as AuditLogRouterJsonConfig.load, so the output carries the snake_case
   * names that load reads back.
   */
  public static String toJson(AuditLogRouterJsonConfig config) throws JsonProcessingException {
    return AuditLogRouterJsonConfig.MAPPER.writeValueAsString(config);
  }
}
