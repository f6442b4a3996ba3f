/*
 * Reports a final outcome with an error code and optional message, plus integer progress updates.
 */
package com.renrilin.advantage;

import androidx.annotation.Nullable;

public interface StatusCallback {
    void onResult(boolean success, int errorCode, @Nullable String errorMessage);
    void onStatus(int progress);
}
