/*
 * Holds the service base address as a private constant.
 */
package com.renrilin.advantage.appactions;

import androidx.annotation.NonNull;

public final class OneShotConfig {
    @NonNull
    private static final String BASE_URL = "https://service.example";
}
