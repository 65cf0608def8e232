package com.qiniu.ecloud.example;

import com.qiniu.ecloud.ECloudException;
import com.qiniu.ecloud.ECloudManager;
import com.qiniu.ecloud.ECloudRet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Logs in, creates a namespace and a bucket, uploads a file, lists the bucket,
 * downloads the file again to a temporary file and logs out, printing what each step returned.
 * Arguments: host URL, user name, password, local file.
 */
public class ECloudExample {

    public static void main(String[] args) throws ECloudException, IOException {
        if (args.length != 4) {
            System.err.println("usage: ECloudExample hostUrl userName password localFile");
            System.exit(2);
        }
        ECloudManager manager = new ECloudManager(args[0]);
        manager.login(args[1], args[2]);
        System.out.println("logged in: " + manager.getSession());

        String name = "example-" + System.currentTimeMillis();
        ECloudRet.Namespace namespace = manager.createNamespace(name, manager.getSession().id);
        System.out.println("namespace: " + namespace);
        ECloudRet.Bucket bucket = manager.createBucket(namespace.id, name, false);
        System.out.println("bucket: " + bucket);

        ECloudRet.UploadRet upload = manager.uploadFile(bucket.id, args[3], null);
        System.out.println("uploaded: " + upload);
        ECloudRet.ListFilesRet list = manager.listBucketFiles(bucket.id, null, null, null, 100, false);
        System.out.println("files: " + Arrays.toString(list.entries));

        File saved = File.createTempFile("ecloud-example-", ".download");
        manager.downloadFile(bucket.id, upload.key, null, saved.getAbsolutePath());
        System.out.println("downloaded " + saved.length() + " bytes to " + saved);

        manager.logout();
        System.out.println("logged out");
    }
}
