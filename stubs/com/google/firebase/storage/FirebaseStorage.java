// Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage, not served): its
// references name the files that the stand-in transform server of stubs/ serves, at the emulator
// address that useEmulator sets (localhost:8765 until then, the port of the remote-config defaults).
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final String bucket;
    private String host = "localhost";
    private int port = 8765;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage(FirebaseApp.getInstance().getOptions().getStorageBucket());
        return instance;
    }

    public void useEmulator(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    String downloadUrl(String path) {
        return "http://" + host + ":" + port + "/v0/b/" + bucket + "/o/" + android.net.Uri.encode(path) + "?alt=media";
    }
}
