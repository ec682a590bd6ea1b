/*
 * Keeps a role's allowed operations as string entries per resource type. For one type, it answers
 * with the set of operations allowed on it.
 */
package io.confluent.security.rbac;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The operations a role allows, per resource type.
 */
public record AccessPolicy(List<ResourceOperations> allowedOperations) {

  /**
   * The operations allowed on the given resource type.
   */
  public Set<Operation> allowedOperations(ResourceType resourceType) {
    // Entries are matched by type name and merged. Two entries for Topic with {Read} and {Read,
    // Write} give {Read, Write}, and no match gives an empty set.
    return allowedOperations.stream()
        .filter(ro -> ro.resourceType().equals(resourceType.name()))
        .flatMap(ro -> ro.operations().stream())
        .map(Operation::new)
        .collect(Collectors.toSet());
  }

  public record ResourceOperations(String resourceType, Set<String> operations) {
  }
}
