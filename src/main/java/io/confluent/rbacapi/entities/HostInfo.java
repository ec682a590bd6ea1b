/*
 * Host name and port of one endpoint of a registered cluster.
 */
package io.confluent.rbacapi.entities;

public class HostInfo {
  private final String host;
  private final int port;

  public HostInfo(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }
}
