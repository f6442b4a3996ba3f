package com.renrilin.advantage.appactions;

import com.renrilin.advantage.appactions.model.OneShotRequest;

import io.reactivex.k0_2;

import kotlin.Metadata;

import http.Body;
import http.Endpoint;

import annotations.NonNull;

@Metadata(d1 = {"\u0000\u001a\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0002\u0010\u000e\n\u0002\b\u0002\bf\u0018\u00002\u00020\u0001J\u0018\u0010\u0006\u001a\b\u0012\u0004\u0012\u00020\u00050\u00042\b\b\u0001\u0010\u0003\u001a\u00020\u0002H'¨\u0006\u0007"}, d2 = {"Lcom/renrilin/advantage/appactions/l;", "", "Lcom/renrilin/advantage/appactions/model/OneShotRequest;", "body", "Lio/reactivex/k0;", "", "a", "app_ezoneRelease"}, k = 1, mv = {1, 9, 0})
public interface OneShotApi {
    @Endpoint("oneShot")
    @NonNull
    k0_2<String> postOneShot(@Body @NonNull OneShotRequest request);
}
