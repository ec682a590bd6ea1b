package io.confluent.rbacapi.utils;

import com.google.common.collect.ImmutableSet;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.rbac.Role;

import java.util.Set;
import java.util.function.Predicate;

public final class RoleAccessUtils {
  /**
   * Operation names are compared as strings, so "All" is listed alongside the specific operation:
   * a role granting All implies DescribeAccess.
   */
  private static final Set<String> DESCRIBE_ACCESS_OPS =
      ImmutableSet.of("All", "DescribeAccess");
  private static final Set<String> ALTER_ACCESS_OPS = ImmutableSet.of("All", "AlterAccess");
  private static final Set<String> DESCRIBE_OR_ALTER_ACCESS_OPS = ImmutableSet.of(
      "All",
      "AlterAccess",
      "DescribeAccess");

  /**
   * Predicate to filter a Role by DescribeAccess operations.
   *
   * @return predicate matching roles that allow All or DescribeAccess on any resource type.
   */
  public static Predicate<Role> filterByDescribeAccess() {
    // A role matches if any single resource type in its policy lists a matching operation; which
    // resource type it is does not matter.
    return (role) -> role.accessPolicy()
        .allowedOperations().stream()
        .anyMatch(ro -> ro.operations().stream().anyMatch(DESCRIBE_ACCESS_OPS::contains));
  }

  /**
   * Predicate to filter a Role by DescribeAccess or AlterAccess operations.
   *
   * @return predicate matching roles that allow All, DescribeAccess or AlterAccess on any
   *     resource type.
   */
  public static Predicate<Role> filterByDescribeOrAlterAccess() {
    // Superset of the DescribeAccess filter, so every role accepted there is accepted here too.
    return (role) -> role.accessPolicy()
        .allowedOperations().stream()
        .anyMatch(ro -> ro.operations().stream().anyMatch(DESCRIBE_OR_ALTER_ACCESS_OPS::contains));
  }

  /**
   * Check if a role has DescribeAccess on a given resource type.
   *
   * @param role The role to verify.
   * @param resourceType The resource type to verify.
   * @return true if the role has DescribeAccess on resource type parameter.
   */
  public static boolean hasDescribeAccess(Role role, ResourceType resourceType) {
    // Only operations granted for this exact resource type count; grants on other resource types
    // are ignored.
    Set<Operation> operationSet = role.accessPolicy().allowedOperations(resourceType);

    return operationSet.stream().anyMatch(operation ->
        DESCRIBE_ACCESS_OPS.contains(operation.name()));
  }

  /**
   * Check if a role has AlterAccess on a given resource type.
   *
   * @param role The role to verify.
   * @param resourceType The resource type to verify.
   * @return true if the role has AlterAccess on resource type parameter.
   */
  public static boolean hasAlterAccess(Role role, ResourceType resourceType) {
    // Same rule as hasDescribeAccess but with the AlterAccess set; DescribeAccess alone does not
    // imply AlterAccess here.
    Set<Operation> operationSet = role.accessPolicy().allowedOperations(resourceType);

    return operationSet.stream().anyMatch(operation ->
        ALTER_ACCESS_OPS.contains(operation.name()));
  }
}
