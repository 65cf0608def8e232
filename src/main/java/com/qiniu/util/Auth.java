/*
 * Builds QBox authorization tokens: create turns the secret into an HMAC-SHA1 key held for the
 * object's life, and signRequest hashes the URL's encoded path and query, a newline and, only for
 * URL-encoded forms, the body, then prefixes the access key.
 */
package com.qiniu.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;

/**
 * Signs requests with an access-key pair (QBox)
 */
public final class Auth {

    public final String accessKey;
    private final SecretKeySpec secretKey;

    private Auth(String accessKey, SecretKeySpec secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public static Auth create(String accessKey, String secretKey) {
        return new Auth(accessKey, new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    }

    /**
     * @return accessKey:sign, sign being the URL-safe Base64 of HMAC-SHA1 over
     * path[?query]\n[body, when it is a form]
     */
    public String signRequest(String url, byte[] body, String contentType) {
        HttpUrl httpUrl = HttpUrl.get(url);
        StringBuilder data = new StringBuilder(httpUrl.encodedPath());
        if (httpUrl.encodedQuery() != null) {
            data.append('?').append(httpUrl.encodedQuery());
        }
        // The newline is always hashed, even with no query or body, so "/a" signs the bytes
        // "/a\n".
        data.append('\n');
        try {
            // A fresh Mac per call means concurrent calls share no hashing state.
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            mac.update(data.toString().getBytes(StandardCharsets.UTF_8));
            // Bodies of other content types, such as JSON, are left out of the signature.
            if (body != null && "application/x-www-form-urlencoded".equals(contentType)) {
                mac.update(body);
            }
            return accessKey + ":" + Base64.getUrlEncoder().encodeToString(mac.doFinal());
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide HmacSHA1, so an unexpected failure here is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
