/*
 * Declares a Bean Validation constraint that accepts a role/resource-type pair only when the named
 * role's access policy grants operations on that resource type. RoleResourceType carries the pair,
 * and RoleResourceTypeValidator checks it against a static map from role name to resource types.
 * loadRoleResourceType fills that map, so it must run before validation; until then every pair is
 * rejected.
 */
package io.confluent.rbacapi.validation.v1;

import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.RbacRoles;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = V1ValidRoleResourceType.RoleResourceTypeValidator.class)
public @interface V1ValidRoleResourceType {
  Class<?>[] groups() default { };

  Class<? extends Payload>[] payload() default { };

  String message() default "Not a valid Resource Type. Found: ${validatedValue}";

  class RoleResourceType {
    private final String role;
    private final String resourceType;

    public RoleResourceType(String role, String resourceType) {
      this.role = role;
      this.resourceType = resourceType;
    }

    public String getRole() {
      return role;
    }

    public String getResourceType() {
      return resourceType;
    }
  }

  class RoleResourceTypeValidator
      implements ConstraintValidator<V1ValidRoleResourceType, RoleResourceType> {
    // roleName -> Set of resource types
    private static final Map<String, Set<String>> VALID_ROLE_RESOURCE_TYPES = new HashMap<>();

    /**
     * Each role's valid resource types are the resource types listed in its policy's allowed
     * operations, so a role with none maps to an empty set. A later call or a duplicate role name
     * overwrites the earlier entry for that name.
     */
    public static void loadRoleResourceType(RbacRoles rbacRoles) {
      rbacRoles.roles().stream().forEach(r -> {
        Set<String> resourceTypes = r.accessPolicy().allowedOperations().stream()
                                      .map(AccessPolicy.ResourceOperations::resourceType)
                                      .collect(Collectors.toSet());
        VALID_ROLE_RESOURCE_TYPES.put(r.name(), resourceTypes);
      });
    }

    @Override
    public void initialize(V1ValidRoleResourceType constraintAnnotation) {}

    @Override
    public boolean isValid(RoleResourceType roleResourceType,
                           ConstraintValidatorContext context) {
      // Suppresses the annotation's message so only the violation built below is reported.
      context.disableDefaultConstraintViolation();
      String role = roleResourceType.getRole();
      String resourceType = roleResourceType.getResourceType();
      // An unknown role fails the first check; a known role fails the second when no allowed
      // operation targets the given type, e.g. a role whose policy lists only "Topic" paired with
      // "Cluster".
      if (VALID_ROLE_RESOURCE_TYPES.containsKey(role)
            && VALID_ROLE_RESOURCE_TYPES.get(role).contains(resourceType)) {
        return true;
      }

      context.buildConstraintViolationWithTemplate(
          "Invalid role resource type binding with role : "
              + escapeMessageTemplate(role)
              + " and resource type : "
              + escapeMessageTemplate(resourceType))
          .addConstraintViolation();
      return false;
    }

    /**
     * Backslash is escaped first so the escapes added for braces and dollar signs are not doubled;
     * this makes user text print literally instead of being read as template parameters or
     * expressions. A null passes through and prints as "null".
     */
    private static String escapeMessageTemplate(String value) {
      if (value == null) {
        return null;
      }
      return value.replace("\\", "\\\\")
          .replace("{", "\\{")
          .replace("}", "\\}")
          .replace("$", "\\$");
    }
  }
}
