/*
 * Command-line tool that records schema registry ACL entries in a compacted Kafka topic. It first
 * makes sure the topic exists, then either replays the topic to print the live entries or writes
 * one record per expanded entry. Each entry's text is both key and value, so adding it twice
 * leaves one entry after compaction, and a later tombstone with the same key removes it. The
 * options object supplies the principals, operations, subjects, the command and the bootstrap
 * list.
 */
package io.confluent.kafka.schemaregistry.security.tools;

import io.confluent.kafka.schemaregistry.security.authorizer.SchemaRegistryResourceOperation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Adds, removes and lists the ACLs on schema subjects. The entries live in a compacted Kafka
 * topic, a record per entry keyed by principal, operation and subject; a removal is a tombstone.
 */
public class SchemaRegistryAclCommand {
  public static final String ACL_TOPIC = "_schemas_acl";

  public static void main(String[] args) throws Exception {
    SchemaRegistryAclCommandOptions options = new SchemaRegistryAclCommandOptions(args);
    options.parseAndValidateArgs();
    // Only the bootstrap list from the registry config reaches the clients. The same map serves
    // the admin client, the consumer and the producer.
    Map<String, Object> clientConfig = Collections.singletonMap(
        CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, options.getConfig().bootstrapBrokers());
    createTopicIfMissing(clientConfig);
    // Listing returns before any producer is made, so a list run writes nothing.
    if (options.isListCommand()) {
      readEntries(clientConfig).forEach(System.out::println);
      return;
    }
    try (Producer<String, String> producer = new KafkaProducer<>(clientConfig,
        new StringSerializer(), new StringSerializer())) {
      for (String entry : entries(options)) {
        System.out.println((options.isAddCommand() ? "Adding ACL: " : "Removing ACL: ") + entry);
        // Waiting on each send keeps the records in order and stops at the first failed write. A
        // null value makes the record a tombstone.
        producer.send(new ProducerRecord<>(ACL_TOPIC, entry,
            options.isAddCommand() ? entry : null)).get();
      }
    }
  }

  /**
   * One entry per principal and operation: per subject for subject operations, and without one
   * for global operations.
   */
  private static List<String> entries(SchemaRegistryAclCommandOptions options) {
    List<String> entries = new ArrayList<>();
    for (String principal : options.getPrincipals()) {
      for (SchemaRegistryResourceOperation operation : options.getRequestedOperations()) {
        // With principal User:a, operations SUBJECT_READ and GLOBAL_SUBJECTS_READ and subjects s1
        // and s2, this yields three entries: SUBJECT_READ for s1, SUBJECT_READ for s2, and one
        // GLOBAL_SUBJECTS_READ with no subject. With no subjects, a subject operation yields no
        // entry.
        String entry = "principal=" + principal + " operation=" + operation;
        if (SchemaRegistryResourceOperation.SUBJECT_RESOURCE_OPERATIONS.contains(operation)) {
          options.getSubjects().forEach(subject -> entries.add(entry + " subject=" + subject));
        } else {
          entries.add(entry);
        }
      }
    }
    return entries;
  }

  private static void createTopicIfMissing(Map<String, Object> clientConfig) throws Exception {
    try (Admin admin = Admin.create(clientConfig)) {
      // Creates one partition with the broker's default replication factor and compaction, so only
      // the latest record per entry key is kept. An existing topic is left as it is.
      admin.createTopics(Collections.singleton(
          new NewTopic(ACL_TOPIC, Optional.of(1), Optional.empty()).configs(Collections.singletonMap(
              TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT))))
          .all().get();
    } catch (ExecutionException e) {
      if (!(e.getCause() instanceof TopicExistsException)) {
        throw e;
      }
    }
  }

  /**
   * Reads the topic from its start to its current end; a tombstone removes its entry.
   */
  private static Collection<String> readEntries(Map<String, Object> clientConfig) {
    // A TreeMap keyed by entry text, so the listing comes out sorted and each key appears once.
    Map<String, String> entries = new TreeMap<>();
    try (Consumer<String, String> consumer = new KafkaConsumer<>(clientConfig,
        new StringDeserializer(), new StringDeserializer())) {
      List<TopicPartition> partitions = consumer.partitionsFor(ACL_TOPIC).stream()
          .map(info -> new TopicPartition(info.topic(), info.partition()))
          .collect(Collectors.toList());
      consumer.assign(partitions);
      consumer.seekToBeginning(partitions);
      // End offsets are taken once, so records written after this point are not waited for.
      Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions);
      // position() moves forward as records are polled, and the loop ends once every partition has
      // reached the end captured above.
      while (partitions.stream().anyMatch(tp -> consumer.position(tp) < endOffsets.get(tp))) {
        for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
          if (record.value() == null) {
            entries.remove(record.key());
          } else {
            entries.put(record.key(), record.value());
          }
        }
      }
    }
    return entries.values();
  }
}
