// Stand-in for Cloud Functions' KTX extension (the SDK is not served by any registry here):
// Firebase.functions is the in-process FirebaseFunctions.
package com.google.firebase.functions.ktx

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase

val Firebase.functions: FirebaseFunctions
    get() = FirebaseFunctions.getInstance()
