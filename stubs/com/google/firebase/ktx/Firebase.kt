// Stand-in for the Firebase KTX entry point object com.google.firebase.ktx.Firebase (the SDK is not
// served by any registry here): the receiver of the firestore and functions extensions.
package com.google.firebase.ktx

object Firebase
