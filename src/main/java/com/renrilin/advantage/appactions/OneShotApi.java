/*
 * Retrofit endpoint that POSTs a OneShotRequest as the body to the relative path oneShot and emits
 * the response as a String.
 */
package com.renrilin.advantage.appactions;

import com.renrilin.advantage.appactions.model.OneShotRequest;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.POST;

import androidx.annotation.NonNull;

public interface OneShotApi {
    @POST("oneShot")
    @NonNull
    Single<String> postOneShot(@Body @NonNull OneShotRequest request);
}
