/*
 * Runs a Guava scheduled service that builds a LicenseManager in startUp and then, on each
 * scheduled run, asks it to register or validate the configured license, recording the result in
 * an atomic flag that other threads read through hasValidLicense. shutDown stops the manager built
 * in startUp, so it relies on startUp having run first.
 */
package io.confluent.common.security.license;

import com.google.common.util.concurrent.AbstractScheduledService;

import io.confluent.license.LicenseManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseBackgroundFetcher extends AbstractScheduledService {

  private static final Logger log = LoggerFactory.getLogger(LicenseBackgroundFetcher.class);
  private static final int REFRESH_INTERVAL_MS = 30 * 1000;

  private final String topic;
  private final Map<String, Object> producerConfig;
  private final Map<String, Object> consumerConfig;
  private final Map<String, Object> topicConfig;
  private final String license;
  private LicenseManager licenseManager;

  /**
   * Starts true, so callers see a valid license until a check has failed.
   */
  private final AtomicBoolean hasValidLicense = new AtomicBoolean(true);


  /**
   * Background service to fetch and refresh license
   */
  public LicenseBackgroundFetcher(
      String topic,
      Map<String, Object> producerConfig,
      Map<String, Object> consumerConfig,
      Map<String, Object> topicConfig,
      String license
  ) {

    this.topic = topic;
    this.producerConfig = producerConfig;
    this.consumerConfig = consumerConfig;
    this.topicConfig = topicConfig;
    this.license = license;

  }

  public boolean hasValidLicense() {
    return hasValidLicense.get();
  }

  @Override
  public void startUp() {
    log.info("Setting up License Manager...");
    this.licenseManager = new LicenseManager(
        this.topic,
        this.producerConfig,
        this.consumerConfig,
        this.topicConfig
    );
  }

  @Override
  public void shutDown() {
    log.info("Shutting down License Manager...");
    this.licenseManager.stop();
  }

  @Override
  protected void runOneIteration() {
    try{
      // Any exception, not only a rejected license, sets the flag to false; a later successful run
      // sets it back to true.
      this.licenseManager.registerOrValidateLicense(this.license);
      this.hasValidLicense.set(true);
    }  catch (Exception e) {
      log.error("License validation failed", e);
      this.hasValidLicense.set(false);
    }
  }

  @Override
  protected Scheduler scheduler() {
    // With an initial delay of zero, the first check runs right after startUp, then every 30,000
    // ms.
    return Scheduler.newFixedRateSchedule(0, REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS);
  }
}
