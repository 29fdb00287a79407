/*
 * Receives the Status of billing setup from checkStatus.
 */
package com.zalberel.policeradiolib.billing;

public interface StatusListener {

    void onStatus(BillingService.Status result);

}
