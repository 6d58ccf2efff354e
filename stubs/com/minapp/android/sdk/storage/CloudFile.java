// Replacement of the BaaS SDK, written for this app: an uploaded file and its URL.
package com.minapp.android.sdk.storage;

public class CloudFile {

    private final String path;

    public CloudFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
