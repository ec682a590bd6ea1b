package io.confluent.security.authorizer;

/**
 * An operation on a named resource within a scope, as a request to authorize it.
 */
public record Action(Scope scope, ResourceType resourceType, String resourceName,
                     Operation operation) {
}
