// Stand-in for Cloud Functions' HttpsCallableResult (the SDK is not served by any registry here):
// what a callable function returned.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
