/*
 * Lists the schema registry operations that ACLs grant and splits them into registry-wide and
 * per-subject sets. The ACL tool uses this split to decide whether an entry names a subject.
 */
package io.confluent.kafka.schemaregistry.security.authorizer;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The operations on the schema registry that ACLs grant.
 */
public enum SchemaRegistryResourceOperation {
  /**
   * A constant not added to GLOBAL_RESOURCE_OPERATIONS lands in SUBJECT_RESOURCE_OPERATIONS, since
   * that set is built as the complement.
   */
  SUBJECT_READ,
  SUBJECT_WRITE,
  SUBJECT_DELETE,
  SUBJECT_COMPATIBILITY_READ,
  SUBJECT_COMPATIBILITY_WRITE,
  GLOBAL_COMPATIBILITY_READ,
  GLOBAL_COMPATIBILITY_WRITE,
  GLOBAL_SUBJECTS_READ;

  /**
   * Operations on the registry as a whole, granted without a subject.
   */
  public static final Set<SchemaRegistryResourceOperation> GLOBAL_RESOURCE_OPERATIONS =
      Collections.unmodifiableSet(EnumSet.of(
          GLOBAL_COMPATIBILITY_READ, GLOBAL_COMPATIBILITY_WRITE, GLOBAL_SUBJECTS_READ));

  /**
   * Operations on one subject, granted per subject.
   */
  public static final Set<SchemaRegistryResourceOperation> SUBJECT_RESOURCE_OPERATIONS =
      Collections.unmodifiableSet(EnumSet.complementOf(EnumSet.copyOf(GLOBAL_RESOURCE_OPERATIONS)));

  /**
   * All eight operations: the union of the global and subject sets.
   */
  public static final Set<SchemaRegistryResourceOperation> ACL_COMMAND_OPERATIONS =
      Collections.unmodifiableSet(EnumSet.allOf(SchemaRegistryResourceOperation.class));
}
