// Stand-in for Cloud Functions' HttpsCallableReference (the SDK is not served by any registry
// here): calls the named function of the in-process backend (cloud.CloudFunctions) with the data
// as plain JSON values, as the real call sends them; an unknown name fails as the server would.
package com.google.firebase.functions;

import cloud.CloudFunctions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import standin.InProcess;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        try {
            return Tasks.forResult(new HttpsCallableResult(CloudFunctions.call(name, InProcess.toTree(data))));
        } catch (IllegalArgumentException e) {
            return Tasks.forException(new FirebaseException(e.getMessage()));
        }
    }
}
