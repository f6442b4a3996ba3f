/*
 * Holds one compile-time switch, ENABLED, fixed at false.
 */
package com.renrilin.advantage;

public final class FeatureFlags {
    public static final boolean ENABLED = false;
}
