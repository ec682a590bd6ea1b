package io.confluent.kafka.schemaregistry.security.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.kafka.schemaregistry.security.authorizer.SchemaRegistryResourceOperation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;

import org.apache.kafka.common.utils.Exit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchemaRegistryAclCommandTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private String config;

  @Before
  public void setUp() throws Exception {
    config = Files.writeString(folder.newFile().toPath(),
        "kafkastore.bootstrap.servers=localhost:9092\n").toString();
    Exit.setExitProcedure((status, message) -> {
      throw new SecurityException("exit " + status);
    });
  }

  @After
  public void tearDown() {
    Exit.resetExitProcedure();
  }

  private SchemaRegistryAclCommandOptions parse(String... args) throws Exception {
    SchemaRegistryAclCommandOptions options = new SchemaRegistryAclCommandOptions(args);
    options.parseAndValidateArgs();
    return options;
  }

  private void assertUsage(String... args) {
    assertThrows(SecurityException.class, () -> parse(args));
  }

  @Test
  public void optionsThatPrintTheUsage() throws Exception {
    assertUsage("--config", config, "-p", "alice", "-o", "subject_read", "-s", "orders");
    assertUsage("--add", "--remove", "--config", config, "-p", "alice", "-o", "subject_read",
        "-s", "orders");
    assertUsage("--list", "--config", config, "-p", "alice");
    assertUsage("--add", "--config", config, "-p", "alice", "-o", "subject_read:bogus", "-s", "s");
    assertUsage("--add", "--config", config, "-p", "alice", "-o", "subject_write");
    assertUsage("--add", "--config", config, "-p", "alice", "-o", "global_subjects_read", "-t", "t");
    String noBrokers = folder.newFile().toString();
    assertUsage("--add", "--config", noBrokers, "-p", "alice", "-o", "subject_read", "-s", "s");
  }

  @Test
  public void wildcardsAndTopicSubjects() throws Exception {
    SchemaRegistryAclCommandOptions options = parse("--add", "--config", config,
        "-p", "alice:*", "-o", "*", "-s", "orders:*");
    assertEquals(SchemaRegistryResourceOperation.ACL_COMMAND_OPERATIONS,
        options.getRequestedOperations());
    assertEquals(List.of("*"), options.getPrincipals());
    assertEquals(List.of("*"), options.getSubjects());

    options = parse("--remove", "--config", config, "-p", "alice:bob",
        "-o", "Subject_Read:global_subjects_read", "-t", "orders");
    assertEquals(EnumSet.of(SchemaRegistryResourceOperation.SUBJECT_READ,
        SchemaRegistryResourceOperation.GLOBAL_SUBJECTS_READ), options.getRequestedOperations());
    assertEquals(List.of("alice", "bob"), options.getPrincipals());
    assertEquals(List.of("orders-key", "orders-value"), options.getSubjects());
  }

  private static String run(String... args) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      SchemaRegistryAclCommand.main(args);
    } finally {
      System.setOut(stdout);
    }
    return out.toString();
  }

  /**
   * Needs the broker that bin/local-kafka starts on localhost:9092.
   */
  @Test
  public void addListRemoveList() throws Exception {
    String principal = "user" + System.nanoTime();
    String acl = " --config " + config + " -p " + principal
        + " -o subject_read:global_subjects_read -t orders";
    List<String> entries = List.of(
        "principal=" + principal + " operation=SUBJECT_READ subject=orders-key",
        "principal=" + principal + " operation=SUBJECT_READ subject=orders-value",
        "principal=" + principal + " operation=GLOBAL_SUBJECTS_READ");
    run(("--add" + acl).split(" "));
    List<String> listed = List.of(run("--list", "--config", config).split(System.lineSeparator()));
    assertTrue(listed.containsAll(entries));
    run(("--remove" + acl).split(" "));
    listed = List.of(run("--list", "--config", config).split(System.lineSeparator()));
    assertFalse(entries.stream().anyMatch(listed::contains));
  }
}
