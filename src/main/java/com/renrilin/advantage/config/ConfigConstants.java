/*
 * Declares a final class that has no fields or methods.
 */
package com.renrilin.advantage.config;

public final class ConfigConstants {
}
