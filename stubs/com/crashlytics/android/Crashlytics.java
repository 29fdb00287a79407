/*
 * Stand-in for the crash-reporting SDK's kit, handed to the start call a.a.a.a.c.a.
 */
package com.crashlytics.android;

public class Crashlytics {
}
