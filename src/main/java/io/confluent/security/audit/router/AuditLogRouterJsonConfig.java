/*
 * Jackson binding of the audit log router JSON. JsonProperty maps the snake_case JSON names onto
 * the record components, and one shared mapper both reads configs here and writes them in
 * Conversions.
 */
package io.confluent.security.audit.router;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The audit log router config, as the JSON value of confluent.security.event.router.config.
 *
 * @param routes resource pattern to event category to the topics its events go to
 */
public record AuditLogRouterJsonConfig(
    Destinations destinations,
    @JsonProperty("default_topics") AllowedDenied defaultTopics,
    @JsonProperty("excluded_principals") List<String> excludedPrincipals,
    Map<String, Map<String, AllowedDenied>> routes) {

  public static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Parses the JSON; malformed JSON or an unknown field throws IOException.
   */
  public static AuditLogRouterJsonConfig load(String json) throws IOException {
    // The default mapper rejects unknown properties, which is how a config such as {"unknown":{}}
    // fails.
    return MAPPER.readValue(json, AuditLogRouterJsonConfig.class);
  }

  public record Destinations(@JsonProperty("bootstrap_servers") List<String> bootstrapServers,
                             Map<String, TopicConfig> topics) {
  }

  /**
   * Retention in milliseconds; 3600000 is one hour.
   */
  public record TopicConfig(@JsonProperty("retention_ms") long retentionMs) {
  }

  /**
   * The topic that allowed events go to and the one that denied events go to.
   */
  public record AllowedDenied(String allowed, String denied) {
  }
}
