/*
 * Request body that carries the scope whose resources are asked for.
 */
package io.confluent.rbacapi.entities;

public class ResourcesRequest {
  public MdsScope mdsScope;

  public ResourcesRequest(MdsScope mdsScope) {
    this.mdsScope = mdsScope;
  }
}
