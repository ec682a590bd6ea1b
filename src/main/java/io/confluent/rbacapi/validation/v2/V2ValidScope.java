/*
 * Bean Validation constraint for a scope's clusters map. checkClusters tests the v2 rules in a
 * fixed order, and report turns the first broken rule into the violation message. The MDS scope
 * constraint reuses both.
 */
package io.confluent.rbacapi.validation.v2;

import com.google.common.collect.ImmutableSet;

import io.confluent.security.authorizer.Scope;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = V2ValidScope.ScopeValidator.class)
public @interface V2ValidScope {
  Class<?>[] groups() default { };

  Class<? extends Payload>[] payload() default { };

  String message() default "Not a valid scope";

  class ScopeValidator implements ConstraintValidator<V2ValidScope, Scope> {
    private static final String KAFKA_CLUSTER = "kafka-cluster";
    /**
     * The only keys a clusters map may use; kafka-cluster must also be among them.
     */
    private static final Set<String> CLUSTER_TYPES = ImmutableSet.of(
        KAFKA_CLUSTER, "connect-cluster", "ksql-cluster", "schema-registry-cluster");

    /**
     * Returns the rule that the clusters break, or null when they keep every v2 rule.
     */
    static String checkClusters(Map<String, String> clusters) {
      // Order matters, because only the first broken rule is returned. {connect-cluster: c1}
      // reports the missing kafka-cluster before anything else is checked. {kafka-cluster: k1,
      // foo: x} fails the type rule. An id of only spaces fails the blank-id rule, since ids are
      // trimmed.
      if (clusters == null || clusters.isEmpty()) {
        return "Scope must have clusters";
      }
      if (!clusters.containsKey(KAFKA_CLUSTER)) {
        return "Scope clusters must include " + KAFKA_CLUSTER;
      }
      if (!CLUSTER_TYPES.containsAll(clusters.keySet())) {
        return "Scope cluster types must be among " + CLUSTER_TYPES;
      }
      if (clusters.values().stream().anyMatch(id -> id == null || id.trim().isEmpty())) {
        return "Scope cluster ids must not be blank";
      }
      return null;
    }

    /**
     * Reports the broken rule, if any, as the violation's message.
     */
    static boolean report(String brokenRule, ConstraintValidatorContext context) {
      if (brokenRule == null) {
        return true;
      }
      // Dropping the default violation keeps the generic message from being reported alongside the
      // specific rule.
      context.disableDefaultConstraintViolation();
      context.buildConstraintViolationWithTemplate(brokenRule).addConstraintViolation();
      return false;
    }

    @Override
    public boolean isValid(Scope scope, ConstraintValidatorContext context) {
      // A null scope is checked as if its clusters were missing.
      return report(checkClusters(scope == null ? null : scope.clusters()), context);
    }
  }
}
