/*
 * Parses the schema registry's properties against a one-entry definition and exposes the Kafka
 * bootstrap list that the ACL tool connects to.
 */
package io.confluent.kafka.schemaregistry.security.config;

import io.confluent.rest.RestConfigException;

import java.util.Properties;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

/**
 * The schema registry's properties that its security tools read.
 */
public class SecureSchemaRegistryConfig {
  public static final String KAFKASTORE_BOOTSTRAP_SERVERS_CONFIG = "kafkastore.bootstrap.servers";

  private static final ConfigDef CONFIG = new ConfigDef()
      .define(KAFKASTORE_BOOTSTRAP_SERVERS_CONFIG, ConfigDef.Type.LIST, "",
          ConfigDef.Importance.HIGH, "The Kafka brokers that hold the registry's data.");

  private final AbstractConfig config;

  public SecureSchemaRegistryConfig(Properties props) throws RestConfigException {
    try {
      // Passing false keeps the parsed values out of the log. A ConfigException from parsing is
      // rethrown as RestConfigException with its message.
      config = new AbstractConfig(CONFIG, props, false);
    } catch (ConfigException e) {
      throw new RestConfigException("Invalid schema registry config: " + e.getMessage(), e);
    }
  }

  /**
   * The Kafka brokers named by kafkastore.bootstrap.servers, comma-separated; empty when unset.
   */
  public String bootstrapBrokers() {
    // The list type splits on commas and trims each item, so a:9092, b:9092 comes back as
    // a:9092,b:9092.
    return String.join(",", config.getList(KAFKASTORE_BOOTSTRAP_SERVERS_CONFIG));
  }
}
