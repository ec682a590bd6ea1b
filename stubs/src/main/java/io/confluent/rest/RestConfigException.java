/*
 * Stand-in for the maker's REST library exception, which no registry serves: a config that can't
 * be read.
 */
package io.confluent.rest;

public class RestConfigException extends Exception {

  public RestConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
