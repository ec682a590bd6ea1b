/*
 * Parses and checks the command-line arguments of a Schema Registry ACL tool and exposes the
 * result through getters. The constructor registers the options with jopt-simple and parses the
 * arguments at once. parseAndValidateArgs must then run before the principal, subject, config and
 * operation-flag getters return anything useful. It requires exactly one action and the options
 * that action needs, and expands "*" operations into enum values. It also matches subject or topic
 * options to the kinds of operations requested, loads the properties file into a
 * SecureSchemaRegistryConfig, and turns topics into subject names. Every rejection goes through
 * printUsageAndDie.
 */
package io.confluent.kafka.schemaregistry.security.tools;

import com.google.common.collect.ImmutableList;

import io.confluent.kafka.schemaregistry.security.authorizer.SchemaRegistryResourceOperation;
import io.confluent.kafka.schemaregistry.security.config.SecureSchemaRegistryConfig;
import io.confluent.rest.RestConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.BuiltinHelpFormatter;
import joptsimple.OptionDescriptor;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;
import joptsimple.OptionSpecBuilder;

import kafka.utils.CommandLineUtils;

import org.eclipse.jetty.util.StringUtil;

import scala.collection.JavaConverters;

public class SchemaRegistryAclCommandOptions {
  private static final String NEW_LINE = System.lineSeparator();

  public static final String OPERATION_DESC =
      "Operation that is being authorized. Valid operation names are: " + NEW_LINE
          + SchemaRegistryResourceOperation.ACL_COMMAND_OPERATIONS + NEW_LINE;

  public static final String LIST_DESC = "List all the current ACLs";
  public static final String REMOVE_DESC = "Indicates you are trying to remove ACLs.";
  public static final String ADD_DESC = "Indicates you are trying to add ACLs.";
  public static final String PROP_DESC = "REQUIRED: Schema Registry properties file";
  public static final String TOPIC_DESC =
      "Topic to which the ACL is being applied to. "
          + "The corresponding subjects would topic-key and topic-value."
          + "Only applicable for SUBJECT operations. Use * to apply to all subjects";
  public static final String SUBJECT_DESC =
      "Subject to which the ACL is being applied to. Only applicable for SUBJECT operations. "
          + "Use * to apply to all subjects";
  public static final String PRINCIPAL_DESC =
      "Principal to which the ACL is being applied to. Use * to apply to all principals";

  private final OptionSet options;
  /**
   * Passing false turns off jopt-simple's abbreviation matching, so long options must be spelled
   * in full.
   */
  private final OptionParser parser = new OptionParser(false);
  private final ArgumentAcceptingOptionSpec<File> authorizerPropertiesOpt;
  private final OptionSpecBuilder addOpt;
  private final OptionSpecBuilder removeOpt;
  private final OptionSpecBuilder listOpt;
  private final OptionSpec<String> operationsOpt;
  private final OptionSpec<String> subjectOpt;
  private final OptionSpec<String> topicOpt;
  private final OptionSpec<String> principalOpt;
  /**
   * Field initializers run before the constructor body, so the help option is registered before
   * parse is called.
   */
  private final OptionSpecBuilder helpOpt = parser.acceptsAll(ImmutableList.of("h", "help"),
      "Print usage information.");

  // validated arguments
  private final Set<SchemaRegistryResourceOperation> requestedOperations;
  /**
   * These five fields are set only by parseAndValidateArgs; until then the lists and config are
   * null and the flags false.
   */
  private List<String> principals;
  private List<String> subjects;
  private SecureSchemaRegistryConfig config;
  /**
   * Both flags are ORed across all requested operations, so one operation of a kind is enough to
   * set its flag.
   */
  private boolean hasGlobalOperations;
  private boolean hasSubjectOperations;

  /**
   * Wildcard accepted for operations, principals, subjects and topics.
   */
  private static String ANY = "*";
  private static List<String> ANY_LIST = ImmutableList.of(ANY);

  public SchemaRegistryAclCommandOptions(String[] args) {
    addOpt = parser.accepts("add", ADD_DESC);
    removeOpt = parser.accepts("remove", REMOVE_DESC);
    listOpt = parser.accepts("list", LIST_DESC);
    authorizerPropertiesOpt = parser.acceptsAll(ImmutableList.of("config"), PROP_DESC)
        .withRequiredArg().ofType(File.class);
    operationsOpt = parser.acceptsAll(ImmutableList.of("o", "operation"), OPERATION_DESC)
        .withRequiredArg().ofType(String.class).withValuesSeparatedBy(":");
    subjectOpt = parser.acceptsAll(ImmutableList.of("s", "subject"), SUBJECT_DESC)
        .withRequiredArg().ofType(String.class).withValuesSeparatedBy(":");
    topicOpt = parser.acceptsAll(ImmutableList.of("t", "topic"), TOPIC_DESC)
        .withRequiredArg().ofType(String.class).withValuesSeparatedBy(":");
    principalOpt = parser.acceptsAll(ImmutableList.of("p", "principal"), PRINCIPAL_DESC)
        .withRequiredArg().ofType(String.class).withValuesSeparatedBy(":");

    // Parsing happens in the constructor, so the action getters work without calling
    // parseAndValidateArgs.
    options = parser.parse(args);
    // Aliases such as "o" and "operation" map to the same descriptor, so the set keeps one help
    // row per option, in the map's order.
    parser.formatHelpWith(new BuiltinHelpFormatter(80, 4) {
      @Override
      public String format(Map<String, ? extends OptionDescriptor> options) {
        addRows(new LinkedHashSet<OptionDescriptor>(options.values()));
        return this.formattedHelpOutput();
      }
    });
    requestedOperations = EnumSet.noneOf(SchemaRegistryResourceOperation.class);
  }

  public void parseAndValidateArgs() throws RestConfigException, IOException {
    // Running with no options at all prints usage instead of failing on missing arguments.
    if (options.has(helpOpt) || !options.hasOptions()) {
      printUsageAndDie("Usage:");
    }

    OptionSpec action = null;
    int actions = 0;
    // action ends as the last action present; it is only used once the count confirms there is
    // exactly one.
    for (OptionSpec optionSpec : ImmutableList.of(listOpt, addOpt, removeOpt)) {
      if (options.has(optionSpec)) {
        action = optionSpec;
        actions++;
      }
    }

    // For example "--add --remove" counts 2 and nothing counts 0; both are rejected.
    if (actions != 1) {
      printUsageAndDie("Command must include exactly one action: --list, --add, --remove. ");
    }

    // With --list, every other option except --config is rejected, and --config is required.
    // That leaves operations, principals and subjects empty for listing.
    if (listOpt.equals(action)) {
      // Copied into a mutable list because the specs are removed one by one to find leftovers.
      List<OptionSpec<?>> invalidSpecs = new ArrayList<>(options.specs());
      invalidSpecs.remove(listOpt);
      invalidSpecs.remove(authorizerPropertiesOpt);
      if (invalidSpecs.size() != 0) {
        printUsageAndDie(String.format("Can't use %s with --list", invalidSpecs));
      }
      List<OptionSpec<?>> requiredSpecs = ImmutableList.of(authorizerPropertiesOpt);
      CommandLineUtils.checkRequiredArgs(parser, options,
          JavaConverters.asScalaBuffer(requiredSpecs).toSeq());
    } else {
      // Add and remove always need config, principal and operation; subject or topic is checked
      // below, depending on the kinds of operations.
      List optionsList =
          ImmutableList.of(authorizerPropertiesOpt, principalOpt, operationsOpt);
      CommandLineUtils.checkRequiredArgs(parser, options,
          JavaConverters.asScalaBuffer(optionsList).toSeq());
    }

    // "*" expands to every operation usable in ACLs
    List<String> operations = new ArrayList<>(options.valuesOf(operationsOpt));

    // A "*" anywhere replaces the whole list, so "-o read:*" becomes every ACL command operation.
    if (operations.contains(ANY)) {
      operations.clear();
      for (SchemaRegistryResourceOperation operation
          : SchemaRegistryResourceOperation.ACL_COMMAND_OPERATIONS) {
        operations.add(operation.name());
      }
    }

    for (String operation : operations) {
      try {
        SchemaRegistryResourceOperation registryResourceOperation =
            SchemaRegistryResourceOperation.valueOf(operation.toUpperCase());
        hasGlobalOperations |=
            SchemaRegistryResourceOperation.GLOBAL_RESOURCE_OPERATIONS
                .contains(registryResourceOperation);
        hasSubjectOperations |=
            SchemaRegistryResourceOperation.SUBJECT_RESOURCE_OPERATIONS
                .contains(registryResourceOperation);
        requestedOperations.add(registryResourceOperation);
      } catch (IllegalArgumentException e) {
        printUsageAndDie("Invalid operation specified : " + operation);
      }
    }

    // Any subject-level operation needs at least one subject or topic to attach the ACL to.
    if (hasSubjectOperations && !(options.has(subjectOpt) || options.has(topicOpt))) {
      printUsageAndDie("Subject/Topic needs to be specified when applying ACL's to subject "
          + "operations" + SchemaRegistryResourceOperation.SUBJECT_RESOURCE_OPERATIONS);
    }

    // Subjects are refused only when every operation is global; a mix of global and subject
    // operations may name subjects.
    if (hasGlobalOperations && !hasSubjectOperations
        && (options.has(subjectOpt) || options.has(topicOpt))) {
      printUsageAndDie("Subject/Topic can't be specified when applying ACL's to only "
          + "Global operations"
          + SchemaRegistryResourceOperation.GLOBAL_RESOURCE_OPERATIONS);
    }

    Properties authorizerProps = new Properties();
    // A missing or unreadable file fails with IOException rather than a usage message.
    try (FileInputStream in = new FileInputStream(options.valueOf(authorizerPropertiesOpt))) {
      authorizerProps.load(in);
    }
    this.config = new SecureSchemaRegistryConfig(authorizerProps);
    // The tool needs Kafka broker details from the properties file to go on.
    if (StringUtil.isBlank(config.bootstrapBrokers())) {
      printUsageAndDie("Kafka connection details is required");
    }

    this.principals = options.valuesOf(principalOpt);

    this.subjects = new ArrayList<>();

    subjects.addAll(options.valuesOf(subjectOpt));

    // A topic "orders" adds "orders-key" and "orders-value"; a "*" topic adds "*" itself.
    for (String topic : options.valuesOf(topicOpt)) {
      if (ANY.equals(topic)) {
        subjects.add(ANY);
      } else {
        subjects.add(topic + "-key");
        subjects.add(topic + "-value");
      }
    }
  }

  public Set<SchemaRegistryResourceOperation> getRequestedOperations() {
    return requestedOperations;
  }

  public List<String> getPrincipals() {
    // A wildcard among named principals wins, so ["User:a", "*"] is returned as ["*"].
    if (principals.contains(ANY)) {
      return ANY_LIST;
    } else {
      return principals;
    }
  }

  public List<String> getSubjects() {
    // The same collapse applies to subjects, including a "*" that came from a topic.
    if (subjects.contains(ANY)) {
      return ANY_LIST;
    } else {
      return subjects;
    }
  }

  public SecureSchemaRegistryConfig getConfig() {
    return config;
  }

  public boolean isListCommand() {
    return options.has(listOpt);
  }

  public boolean isAddCommand() {
    return options.has(addOpt);
  }

  public boolean isRemoveCommand() {
    return options.has(removeOpt);
  }

  public boolean hasGlobalOperations() {
    return hasGlobalOperations;
  }

  public boolean hasSubjectOperations() {
    return hasSubjectOperations;
  }

  /**
   * Delegates to Kafka's CommandLineUtils with this parser, which prints the message and the usage
   * and then ends the process, so callers do not continue after a failed check.
   */
  public void printUsageAndDie(String message) {
    CommandLineUtils.printUsageAndDie(parser, message);
  }
}
