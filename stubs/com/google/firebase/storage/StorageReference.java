// Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage, not served): a
// reference is a GlideUrl of the file's download address, which Glide's own HTTP loader fetches.
package com.google.firebase.storage;

import com.bumptech.glide.load.model.GlideUrl;

public class StorageReference extends GlideUrl {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        super(storage.downloadUrl(path));
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    public String getPath() {
        return "/" + path;
    }
}
