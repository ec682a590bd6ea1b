package io.confluent.rbacapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.utils.RoleAccessUtils;
import io.confluent.rbacapi.validation.v1.V1ValidRoleResourceType;
import io.confluent.rbacapi.validation.v1.V1ValidRoleResourceType.RoleResourceType;
import io.confluent.rbacapi.validation.v2.V2ValidationUtil;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class RolesAndValidationTest {
  private static final ResourceType CLUSTER = new ResourceType("Cluster");
  private static final ResourceType TOPIC = new ResourceType("Topic");
  private static final Scope VALID = new Scope(
      Map.of("kafka-cluster", "k1", "connect-cluster", "c1"), List.of());
  private static RbacRoles roles;

  @BeforeClass
  public static void loadRoles() throws Exception {
    roles = RbacRoles.loadDefaultPolicy();
    V1ValidRoleResourceType.RoleResourceTypeValidator.loadRoleResourceType(roles);
  }

  private static Role role(String name) {
    return roles.roles().stream().filter(r -> r.name().equals(name)).findFirst().get();
  }

  private static Set<String> kept(Predicate<Role> filter) {
    return roles.roles().stream().filter(filter).map(Role::name).collect(Collectors.toSet());
  }

  @Test
  public void roleAccessFiltersAndChecks() {
    assertEquals(Set.of("SystemAdmin", "UserAdmin", "SecurityAdmin", "ResourceOwner"),
        kept(RoleAccessUtils.filterByDescribeAccess()));
    assertEquals(Set.of("SystemAdmin", "UserAdmin", "SecurityAdmin", "AccessManager",
        "ResourceOwner"), kept(RoleAccessUtils.filterByDescribeOrAlterAccess()));

    assertTrue(RoleAccessUtils.hasDescribeAccess(role("SystemAdmin"), TOPIC));
    assertTrue(RoleAccessUtils.hasDescribeAccess(role("SecurityAdmin"), CLUSTER));
    assertFalse(RoleAccessUtils.hasDescribeAccess(role("SecurityAdmin"), TOPIC));
    assertFalse(RoleAccessUtils.hasDescribeAccess(role("DeveloperRead"), TOPIC));
    assertTrue(RoleAccessUtils.hasAlterAccess(role("UserAdmin"), CLUSTER));
    assertFalse(RoleAccessUtils.hasAlterAccess(role("SecurityAdmin"), CLUSTER));
  }

  static class Binding {
    @V1ValidRoleResourceType
    final RoleResourceType binding;

    Binding(String role, String resourceType) {
      binding = new RoleResourceType(role, resourceType);
    }
  }

  private static Set<String> violations(String role, String resourceType) {
    Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    return validator.validate(new Binding(role, resourceType)).stream()
        .map(ConstraintViolation::getMessage).collect(Collectors.toSet());
  }

  @Test
  public void v1RoleResourceTypeBindings() {
    assertEquals(Set.of(), violations("ResourceOwner", "Topic"));
    assertEquals(Set.of("Invalid role resource type binding with role : SecurityAdmin"
        + " and resource type : Topic"), violations("SecurityAdmin", "Topic"));
    assertEquals(Set.of("Invalid role resource type binding with role : ${1+1}{x}\\"
        + " and resource type : Topic"), violations("${1+1}{x}\\", "Topic"));
  }

  private static void assertBreaks(String rule, ThrowingRunnable call) {
    ConstraintViolationException e = assertThrows(ConstraintViolationException.class, call);
    assertEquals(rule, e.getConstraintViolations().iterator().next().getMessage());
  }

  private static Action action(Scope scope) {
    return new Action(scope, TOPIC, "orders", new Operation("Read"));
  }

  @Test
  public void v2ScopeRules() {
    V2ValidationUtil util = new V2ValidationUtil();
    util.verifyScope(VALID);
    assertBreaks("Scope must have clusters", () -> util.verifyScope(new Scope(Map.of(), List.of())));
    assertBreaks("Scope clusters must include kafka-cluster",
        () -> util.verifyScope(new Scope(Map.of("connect-cluster", "c1"), List.of())));

    util.verifyScope(new ResourcesRequest(new MdsScope("registered", null)));
    assertBreaks("Mds scope must name either a clusterName or clusters", () -> util.verifyScope(
        new ResourcesRequest(new MdsScope("registered", Map.of("kafka-cluster", "k1")))));

    util.verifyMdsScope(new MdsScope(null, Map.of("kafka-cluster", "k1")));
    assertBreaks("Scope cluster ids must not be blank",
        () -> util.verifyMdsScope(new MdsScope(null, Map.of("kafka-cluster", " "))));

    util.verifyScope(new AuthorizeRequest(List.of(action(VALID))));
    assertBreaks("Scope cluster types must be among [kafka-cluster, connect-cluster, ksql-cluster,"
        + " schema-registry-cluster]", () -> util.verifyScope(new AuthorizeRequest(List.of(
            action(VALID), action(new Scope(Map.of("kafka-cluster", "k1", "x-cluster", "x"),
                List.of()))))));
  }
}
