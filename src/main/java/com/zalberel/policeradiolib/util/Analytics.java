/*
 * Thin static wrapper over FlurryAgent. The agent is initialized once with an API key, and errors,
 * events with parameters and plain named events are passed straight through. logScreen and
 * logAction add a prefix to the event name. Sessions are started and ended by hand only below SDK
 * level 14; on newer levels startSession and endSession do nothing.
 */
package com.zalberel.policeradiolib.util;

import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.util.Map;

@SuppressWarnings({ "deprecation", "unused" })
public class Analytics {
    public static void initialize(Context context, String apiKey) {
        // The application context is passed, so the agent holds no reference to a short-lived
        // activity.
        FlurryAgent.init(context.getApplicationContext(), apiKey);
    }

    public static void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }

    public static void logError(String errorId, String message, Throwable throwable) {
        FlurryAgent.onError(errorId, message, throwable);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        FlurryAgent.logEvent(eventId, parameters);
    }
    
    public static void startSession(Context context){
    	if (Build.VERSION.SDK_INT  < 14) { // Pre-ICS
	        FlurryAgent.onStartSession(context);
    	}
    }
    
    public static void endSession(Context context){
    	if (Build.VERSION.SDK_INT  < 14) { // Pre-ICS
	        FlurryAgent.onEndSession(context);
    	}
    }

    public static void logEventName(String eventName) {
        FlurryAgent.logEvent(eventName);
    }

    public static void logScreen(String screenName) {
        // For example, logScreen("Map") logs the event "SCREEN: Map".
        logEventName("SCREEN: " + screenName);
    }

    public static void logAction(String actionName) {
        logEventName("ACTION: " + actionName);
    }
}
