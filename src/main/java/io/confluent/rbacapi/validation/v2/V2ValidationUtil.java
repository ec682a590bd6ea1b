/*
 * Replaces the scope checks inherited from V1ValidationUtil with Bean Validation through one
 * shared Validator. Each check wraps its scope in ScopeHolder or MdsScopeHolder, whose annotated
 * field makes the validator apply @V2ValidScope or @V2ValidMdsScope, and turns any violations into
 * a ConstraintViolationException.
 */
package io.confluent.rbacapi.validation.v2;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.validation.v1.V1ValidationUtil;
import io.confluent.security.authorizer.Scope;

import java.util.Optional;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;

public class V2ValidationUtil extends V1ValidationUtil {
  /**
   * Built once when the class loads and reused by every check.
   */
  private static final Validator validator = Validation.buildDefaultValidatorFactory()
      .getValidator();

  @Override
  public void verifyScope(Scope scope) {
    Set<ConstraintViolation<ScopeHolder>> set = validator.validate(new ScopeHolder(scope));
    if (!set.isEmpty()) {
      throw new ConstraintViolationException("Invalid Scope", set);
    }
  }

  @Override
  public void verifyScope(ResourcesRequest rr) {
    // Only the request's mdsScope field is validated.
    Set<ConstraintViolation<MdsScopeHolder>>
        set = validator.validate(new MdsScopeHolder(rr.mdsScope));

    if (!set.isEmpty()) {
      throw new ConstraintViolationException("Invalid Scope", set);
    }
  }

  @Override
  public void verifyScope(AuthorizeRequest authorizeRequest) {
    // Each action's scope is validated in turn and the stream stops once one has violations, so
    // only that action's violations are thrown; a request with no actions passes.
    Optional<Set<ConstraintViolation<ScopeHolder>>> optional =
        authorizeRequest.actions.stream().map(action ->
        validator.validate(new ScopeHolder(action.scope()))
    ).filter(set -> !set.isEmpty()).findAny();

    if (optional.isPresent()) {
      throw new ConstraintViolationException("Invalid Scope", optional.get());
    }
  }

  @Override
  public void verifyMdsScope(MdsScope scope) {
    Set<ConstraintViolation<MdsScopeHolder>> set = validator.validate(new MdsScopeHolder(scope));
    if (!set.isEmpty()) {
      throw new ConstraintViolationException("Invalid Mds Scope", set);
    }
  }

  /**
   * Gives the constraint annotation a field to sit on, so validating the holder checks the wrapped
   * scope.
   */
  public static class ScopeHolder {
    @V2ValidScope
    private final Scope scope;

    public ScopeHolder(Scope scope) {
      this.scope = scope;
    }
  }

  public static class MdsScopeHolder {
    @V2ValidMdsScope
    private final MdsScope mdsScope;

    public MdsScopeHolder(MdsScope mdsScope) {
      this.mdsScope = mdsScope;
    }
  }
}
