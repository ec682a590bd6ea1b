/*
 * Creates the extended admin client from client properties and closes admin clients with a bounded
 * wait.
 */
package io.confluent.rbacapi.utils;

import java.time.Duration;
import java.util.Map;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConfluentAdmin;

public final class ConfluentAdminClientFactory {
  private static final Duration CLOSE_TIMEOUT = Duration.ofSeconds(5);

  private ConfluentAdminClientFactory() {
  }

  public static ConfluentAdmin createAdmin(Map<String, Object> props) {
    return ConfluentAdmin.create(props);
  }

  public static void closeAdminClientWithTimeout(Admin admin) {
    // Waits at most five seconds for pending requests before closing.
    admin.close(CLOSE_TIMEOUT);
  }
}
