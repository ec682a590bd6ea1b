/*
 * Request body that lists the actions a caller asks to have authorized.
 */
package io.confluent.rbacapi.entities;

import io.confluent.security.authorizer.Action;

import java.util.List;

public class AuthorizeRequest {
  public List<Action> actions;

  public AuthorizeRequest(List<Action> actions) {
    this.actions = actions;
  }
}
