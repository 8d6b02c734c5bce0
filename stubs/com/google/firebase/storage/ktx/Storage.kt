// Stand-in for the Cloud Storage KTX call Firebase.storage (com.google.firebase:firebase-storage-ktx,
// not served), over the FirebaseStorage stand-in.
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.getInstance()
