package io.confluent.common.security.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LicenseBackgroundFetcherTest {

  @Test
  public void firstCheckRefusesTheLicenseAndTheServiceKeepsRunning() throws Exception {
    LicenseBackgroundFetcher fetcher = new LicenseBackgroundFetcher(
        "_confluent-license", Map.of(), Map.of(), Map.of(), "some-license");
    fetcher.startAsync().awaitRunning(10, TimeUnit.SECONDS);
    long deadline = System.currentTimeMillis() + 10_000;
    while (fetcher.hasValidLicense() && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    assertFalse(fetcher.hasValidLicense());
    assertTrue(fetcher.isRunning());
    fetcher.stopAsync().awaitTerminated(10, TimeUnit.SECONDS);
  }
}
