/*
 * Carries a caller's principal and bearer token, and turns the token into SASL client settings so
 * that clients opened for the caller sign in as that caller.
 */
package io.confluent.auditlogapi.credentials;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * The caller's principal and the bearer token it signed in with.
 */
public class ExtractedCredentials {
  private final KafkaPrincipal kafkaPrincipal;
  private final String token;

  public ExtractedCredentials(KafkaPrincipal kafkaPrincipal, String token) {
    this.kafkaPrincipal = kafkaPrincipal;
    this.token = token;
  }

  public KafkaPrincipal kafkaPrincipal() {
    return kafkaPrincipal;
  }

  /**
   * SASL/OAUTHBEARER client settings that carry the caller's token.
   */
  public Map<String, Object> toClientCredentialProperties() {
    // A new mutable map is built on each call, holding only the mechanism and the JAAS line. For
    // token abc, the JAAS value is the login module line ending in token="abc";.
    Map<String, Object> props = new HashMap<>();
    props.put(SaslConfigs.SASL_MECHANISM, "OAUTHBEARER");
    props.put(SaslConfigs.SASL_JAAS_CONFIG,
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required token=\""
            + token + "\";");
    return props;
  }
}
