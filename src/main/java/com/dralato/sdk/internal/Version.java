/*
 * Holds the SDK version string in a public static field.
 */
package com.dralato.sdk.internal;

public class Version {
    public static String VERSION = "1.2.15-Android";
}
