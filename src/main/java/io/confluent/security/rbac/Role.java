/*
 * Pairs a role name with the operations that role allows.
 */
package io.confluent.security.rbac;

public record Role(String name, AccessPolicy accessPolicy) {
}
