/*
 * Loads the role definitions from a JSON file on the class path into a list of roles with their
 * access policies.
 */
package io.confluent.security.rbac;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The roles defined in the role-definition file that ships with the service.
 */
public record RbacRoles(List<Role> roles) {
  private static final String DEFAULT_POLICY_FILE = "default_rbac_roles.json";

  public static RbacRoles loadDefaultPolicy() throws IOException {
    try (InputStream in = RbacRoles.class.getClassLoader()
        .getResourceAsStream(DEFAULT_POLICY_FILE)) {
      // Uses a fresh mapper with default settings, so a field the records do not declare fails the
      // load.
      return new ObjectMapper().readValue(in, RbacRoles.class);
    }
  }
}
