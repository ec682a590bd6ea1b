/*
 * Stand-in for the maker's extension of Kafka's Admin, which no registry serves: every call is
 * handed on to the Admin that Admin.create builds.
 */
package org.apache.kafka.clients.admin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;

public interface ConfluentAdmin extends Admin {

  static ConfluentAdmin create(Map<String, Object> conf) {
    Admin admin = Admin.create(conf);
    return (ConfluentAdmin) Proxy.newProxyInstance(ConfluentAdmin.class.getClassLoader(),
        new Class<?>[] {ConfluentAdmin.class}, (proxy, method, args) -> {
          try {
            return method.invoke(admin, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }
}
