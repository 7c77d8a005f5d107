/*
 * Plain stand-in for Crashlytics, a crash-report service that is not rebuilt here: a kit that
 * reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
