// Stand-in for Fabric/Crashlytics, whose crash-reporting service can't be had here: Fabric.with keeps the kits, and
// Crashlytics.logException writes the exception to the Android log (tag "Crashlytics").
package io.fabric.sdk.android;

public abstract class Kit {
}
