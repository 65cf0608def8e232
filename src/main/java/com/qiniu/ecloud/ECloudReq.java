/*
 * Groups plain request payloads meant for Gson serialisation. Each public field name becomes its
 * JSON key unless a SerializedName annotation renames it, as happens for old, new,
 * new_default_domain, max_age and private.
 */
package com.qiniu.ecloud;

import com.google.gson.annotations.SerializedName;

public class ECloudReq {

    public static class LoginReq {
        public String username;
        public String password;
    }

    public static class BindUnbindReq {
        public String domain;
    }

    public static class ChangePasswordReq {

        @SerializedName("old")
        public String oldPass;

        @SerializedName("new")
        public String newPass;
    }

    public static class CreateNamespaceReq {
        public String name;
        public String adminId;
    }

    public static class CreateAccountReq {
        public String name;
        public int role;
        public String namespace;
        public String password;
    }

    public static class UpdateAccountReq {
        public int role;
        public String namespace;
    }

    public static class UpdateAccountPassReq {
        public String password;
    }

    public static class UpdateNamespaceReq {
        public String name;
        public String adminId;
    }

    public static class EnableAuthKeysReq {
        /**
         * A primitive boolean, so an unset value is sent as false rather than omitted.
         */
        public boolean resume;
    }

    public static class DisableAuthkeysReq {
        /**
         * Like resume above, this defaults to false and is always written.
         */
        public boolean suspend;
    }

    public static class SetDefaultDomainReq{
        @SerializedName("new_default_domain")
        public String newDefaultDomain;
    }

    public static class SetBucketMirrorReq {
        public String source;
        public boolean defaultRobot;
    }

    public static class SetBucketMaxAgeReq {
        @SerializedName("max_age")
        public int maxAge;
    }

    public static class CreateBucketReq {
        public String name;
        /**
         * Renamed because private is a Java keyword and cannot name a field.
         */
        @SerializedName("private")
        public boolean isPrivate;
    }

    public static class SetSpamConfigReq {
        /**
         * Expected values are ECloudConsts.ANTI_SPAM_MODE_WHITELIST (1) and
         * ANTI_SPAM_MODE_BLACKLIST (2).
         */
        public int mode;
        public boolean norefer;
        public String pattern;
    }

}
