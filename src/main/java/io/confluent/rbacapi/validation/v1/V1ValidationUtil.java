/*
 * Declares the v1 scope checks, with one overload each for a bare scope, a resources request, an
 * authorize request and an MDS scope.
 */
package io.confluent.rbacapi.validation.v1;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.security.authorizer.Scope;

/**
 * Checks the scopes of requests; each method throws ConstraintViolationException on an invalid one.
 */
public abstract class V1ValidationUtil {
  public abstract void verifyScope(Scope scope);

  public abstract void verifyScope(ResourcesRequest rr);

  public abstract void verifyScope(AuthorizeRequest authorizeRequest);

  public abstract void verifyMdsScope(MdsScope scope);
}
