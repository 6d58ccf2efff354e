// Replacement of the BaaS SDK, written for this app: file storage. The bytes are kept in the
// app's files dir (baas_files/<id>_<name>); the URL handed back starts with
// https://cloud-minapp (the app tells voice answers from text by that prefix) and is not served.
package com.minapp.android.sdk.storage;

import com.minapp.android.sdk.Store;
import com.minapp.android.sdk.util.BaseCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class Storage {

    private static final String URL_PREFIX = "https://cloud-minapp.invalid/files/";

    public static CloudFile uploadFile(String name, String categoryId, byte[] data) throws Exception {
        if (name == null || data == null) throw new IllegalArgumentException("file name and data are required");
        String id = Store.newId();
        String safeName = name.replaceAll("[^A-Za-z0-9._-]", "_");
        File dir = new File(Store.get().filesDir(), "baas_files");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("cannot create " + dir);
        try (OutputStream out = new FileOutputStream(new File(dir, id + "_" + safeName))) {
            out.write(data);
        }
        return new CloudFile(URL_PREFIX + id + "/" + safeName);
    }

    public static void uploadFileAndFetchInBackground(String name, String categoryId, byte[] data,
                                                      BaseCallback<CloudFile> callback) {
        CloudFile file;
        try {
            file = uploadFile(name, categoryId, data);
        } catch (Exception e) {
            Store.fail(callback, e);
            return;
        }
        Store.succeed(callback, file);
    }
}
