package com.zalberel.policeradiolib.billing.iab;

/**
 * Represents the result of an in-app billing operation. A result is composed of a response code
 * (an integer) and possibly a message (String). You can get those by calling
 * {@link #getResponseCode()} and {@link #getMessage()}, respectively. You can
 * also inquire whether a result is a success or a failure by calling {@link #isSuccess()}
 * and {@link #isFailure()}.
 */
public class BillingResult {
    int responseCode;
    String message;

    public BillingResult(int response, String message) {
        responseCode = response;
        // A null or blank message falls back to the description of the response code alone;
        // otherwise that description is appended, e.g. "Purchase failed (response: ...)".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + BillingHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess(){
        // Only code 0 counts as success; every other code, including unknown ones, is a failure.
        return responseCode == 0;
    }

    public boolean isFailure(){
        return !isSuccess();
    }

    public String toString(){
        return "IabResult: " + getMessage();
    }
}
