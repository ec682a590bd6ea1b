/*
 * Stand-in for the maker's licence client, which no registry serves. Like a licence server's
 * stand-in it always refuses: every licence fails validation.
 */
package io.confluent.license;

import java.util.Map;

public class LicenseManager {

  public LicenseManager(String topic, Map<String, Object> producerConfig,
                        Map<String, Object> consumerConfig, Map<String, Object> topicConfig) {
  }

  public void registerOrValidateLicense(String license) {
    throw new IllegalStateException("License validation failed: no license server is available");
  }

  public void stop() {
  }
}
