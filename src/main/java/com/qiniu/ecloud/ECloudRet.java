/*
 * Groups the response shapes that Gson fills from API JSON, each a plain class of public fields.
 * Paged list responses extend PagerRet, so they carry perpage, page and total alongside their
 * items array. The toString overrides are for display, and the list classes' overrides print only
 * items, not the inherited page fields. JSON keys that differ from Java names, such as private,
 * default, max_age and norefer, are mapped with SerializedName.
 */
package com.qiniu.ecloud;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class ECloudRet {

    /*
     * account related
     */

    public static class AccountsRet extends PagerRet{
        /**
         * With no toString of its own, this prints through PagerRet as PagerRet{perpage=…, page=…,
         * total=…} and leaves out the items.
         */
        public Account[] items;
    }

    public static class Account{
        public String id;
        public String name;
        public int role;
        public String namespace;

        @Override
        public String toString() {
            return "Account{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", role=" + role +
                    ", namespace='" + namespace + '\'' +
                    '}';
        }
    }

    public static class LoginRet{
        public String id;
        public String name;
        public String role;
        public String namespace;
        public String isSuper;
        public String token;

        @Override
        public String toString() {
            return "LoginRet{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", role='" + role + '\'' +
                    ", namespace='" + namespace + '\'' +
                    ", isSuper='" + isSuper + '\'' +
                    ", token='" + token + '\'' +
                    '}';
        }
    }

    /**
     * Gson also fills superclass fields, so every subclass receives these three values from the
     * same JSON object as its items.
     */
    public static class PagerRet{
        public int perpage;
        public int page;
        public int total;

        @Override
        public String toString() {
            return "PagerRet{" +
                    "perpage=" + perpage +
                    ", page=" + page +
                    ", total=" + total +
                    '}';
        }
    }

    /*
     * namespace related
     */

    public static class NamespacesRet extends PagerRet {
        public Namespace[] items;

        @Override
        public String toString() {
            // Prints only items; perpage, page and total from PagerRet are left out.
            return "NamespaceRet{" +
                    "items=" + Arrays.toString(items) +
                    '}';
        }
    }

    public static class Namespace{
        public String id;
        public String name;
        public String adminId;
        public int userId;
        public long objNum;
        public long usedCap;

        @Override
        public String toString() {
            return "Namespace{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", adminId='" + adminId + '\'' +
                    ", userId=" + userId +
                    ", objNum=" + objNum +
                    ", usedCap=" + usedCap +
                    '}';
        }
    }

    /**
     * The times and datas arrays are read as longs, so a fractional JSON number fails to parse
     * instead of being truncated.
     */
    public static class NamespaceStatistics {
        public long[] times;
        public long[] datas;
    }

    /**
     * Same shape as NamespaceStatistics, with the two arrays read the same way.
     */
    public static class BucketStatistics{
        public long[] times;
        public long[] datas;
    }

    /*
     * bucket related
     */

    public static class BucketsRet extends PagerRet {
        public Bucket[] items;

        @Override
        public String toString() {
            return "BucketsRet{" +
                    "items=" + Arrays.toString(items) +
                    '}';
        }
    }

    public static class Bucket{
        public String id;
        public String name;
        /**
         * A boxed Boolean, unlike CreateBucketReq's primitive, so a missing private key leaves
         * null rather than false.
         */
        @SerializedName("private")
        public Boolean isPrivate;
        public long usedCap;
        public long objNum;
        /**
         * A nested object that stays null when the response has no quota key.
         */
        public BucketQuota quota;

        @Override
        public String toString() {
            return "BucketsRet{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", isPrivate=" + isPrivate +
                    ", usedCap=" + usedCap +
                    ", objNum=" + objNum +
                    ", quota=" + quota +
                    '}';
        }
    }

    public static class BucketQuota {
        public long count;
        public long size;

        @Override
        public String toString() {
            return "BucketQuota{" +
                    "count=" + count +
                    ", size=" + size +
                    '}';
        }
    }

    public static class Domain {
        public String domain;

        /**
         * Renamed because default is a Java keyword.
         */
        @SerializedName("default")
        public boolean isDefault;
    }

    public static class ListFilesRet{
        public FileEntry[] entries;
        public boolean hasSensitiveWords;
        public String marker;
        public String[] prefixes;
    }

    public static class FileEntry {
        public String key;
        public String hash;
        public String endUser;
        public String mimeType;
        public long putTime;
        public long fileSize;

        @Override
        public String toString() {
            return "FileEntry{" +
                    "key='" + key + '\'' +
                    ", hash='" + hash + '\'' +
                    ", endUser='" + endUser + '\'' +
                    ", mimeType='" + mimeType + '\'' +
                    ", putTime=" + putTime +
                    ", fileSize=" + fileSize +
                    '}';
        }
    }

    public static class BucketMirror {
        public String source;
        public String host;
        public long expires;
    }

    public static class BucketMaxAge {
        /**
         * Uses the same max_age key as SetBucketMaxAgeReq, so a value read here can be sent back
         * unchanged.
         */
        @SerializedName("max_age")
        public int maxAge;
    }

    public static class AuthKeysRet extends PagerRet{
        /**
         * Like AccountsRet, this has no toString of its own, so it prints as PagerRet without the
         * key items.
         */
        public AuthKeys[] items;
    }

    public static class AuthKeys {
        public String id;
        public String status;
        public String accessKeyId;
        public String accessKeySecret;

        @Override
        public String toString() {
            return "AuthKeys{" +
                    "id='" + id + '\'' +
                    ", status='" + status + '\'' +
                    ", accessKeyId='" + accessKeyId + '\'' +
                    ", accessKeySecret='" + accessKeySecret + '\'' +
                    '}';
        }
    }

    /*
     * upload
     */
    public static class UploadRet {
        public String key;
        public String hash;
        public String persistentId;

        @Override
        public String toString() {
            return "UploadRet{" +
                    "key='" + key + '\'' +
                    ", hash='" + hash + '\'' +
                    ", persistentId='" + persistentId + '\'' +
                    '}';
        }
    }

    /*
     * file link
     */

    public static class FileLinkRet {
        public String link;
    }

    /*
     * anti spam config
     */
    public static class AntiSpamConfig{
        /**
         * Holds the same codes as SetSpamConfigReq.mode: 1 for whitelist and 2 for blacklist, per
         * ECloudConsts.
         */
        public int mode;

        /**
         * Reads the JSON key norefer, the same key SetSpamConfigReq sends, into a field named for
         * what it allows.
         */
        @SerializedName("norefer")
        public boolean allowNoReferer;

        public String pattern;

        @Override
        public String toString() {
            return "SpamConfig{" +
                    "mode=" + mode +
                    ", allowNoReferer=" + allowNoReferer +
                    ", pattern='" + pattern + '\'' +
                    '}';
        }
    }
}
