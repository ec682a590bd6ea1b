/*
 * Bean Validation constraint for an MDS scope. Its validator requires exactly one of clusterName
 * and clusters and, when clusters are given, applies the same cluster rules as V2ValidScope. The
 * first broken rule becomes the violation message.
 */
package io.confluent.rbacapi.validation.v2;

import io.confluent.rbacapi.entities.MdsScope;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = V2ValidMdsScope.MdsScopeValidator.class)
public @interface V2ValidMdsScope {
  Class<?>[] groups() default { };

  Class<? extends Payload>[] payload() default { };

  String message() default "Not a valid Mds scope";

  class MdsScopeValidator implements ConstraintValidator<V2ValidMdsScope, MdsScope> {
    @Override
    public boolean isValid(MdsScope scope, ConstraintValidatorContext context) {
      // Exactly one of clusterName and clusters is given.
      if (scope == null || (scope.clusterName() == null) == (scope.clusters() == null)) {
        return V2ValidScope.ScopeValidator.report(
            "Mds scope must name either a clusterName or clusters", context);
      }
      // A scope named by clusterName alone passes with no further check. Otherwise the clusters
      // map must pass checkClusters; for example, {kafka-cluster: k1} passes.
      return V2ValidScope.ScopeValidator.report(scope.clusters() == null ? null
          : V2ValidScope.ScopeValidator.checkClusters(scope.clusters()), context);
    }
  }
}
