package io.confluent.auditlogapi.entities;

import io.confluent.security.audit.router.AuditLogRouterJsonConfig.AllowedDenied;
import io.confluent.security.audit.router.AuditLogRouterJsonConfig.Destinations;

import java.util.List;
import java.util.Map;

/**
 * The audit log router config as callers read and update it.
 */
public record AuditLogConfigSpec(Destinations destinations,
                                 AllowedDenied defaultTopics,
                                 List<String> excludedPrincipals,
                                 Map<String, Map<String, AllowedDenied>> routes) {
}
