/*
 * Names a resource type; AccessPolicy matches its entries on this name.
 */
package io.confluent.security.authorizer;

public record ResourceType(String name) {
}
