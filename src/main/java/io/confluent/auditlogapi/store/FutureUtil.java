/*
 * Builds a future that is already failed, for methods that must report an error through a
 * CompletionStage rather than throw.
 */
package io.confluent.auditlogapi.store;

import java.util.concurrent.CompletableFuture;

public final class FutureUtil {
  private FutureUtil() {
  }

  public static <T> CompletableFuture<T> exceptionalFuture(Throwable error) {
    CompletableFuture<T> future = new CompletableFuture<>();
    future.completeExceptionally(error);
    return future;
  }
}
