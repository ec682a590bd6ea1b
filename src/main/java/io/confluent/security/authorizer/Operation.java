/*
 * Names an operation; equality is by name, as records compare their components.
 */
package io.confluent.security.authorizer;

public record Operation(String name) {
}
