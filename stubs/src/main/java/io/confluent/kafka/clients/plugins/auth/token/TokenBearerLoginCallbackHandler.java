/*
 * Stand-in for the maker's token sign-in handler: sign-in is not rebuilt, so it handles no
 * callback.
 */
package io.confluent.kafka.clients.plugins.auth.token;

import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

public class TokenBearerLoginCallbackHandler implements AuthenticateCallbackHandler {

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    throw new UnsupportedCallbackException(callbacks[0], "Token sign-in is not available here");
  }

  @Override
  public void close() {
  }
}
