/*
 * Carries an API failure, optionally with the HTTP status and body text taken from an OkHttp
 * response. The constructors that take a response read its body once, which consumes it. If that
 * read fails, responseBody stays null. toString prints the message, and adds the status and body
 * only when a status was captured.
 */
package com.qiniu.ecloud;

import java.io.IOException;

import okhttp3.Response;

public class ECloudException extends Exception {

    public int responseCode;
    public String responseBody;

    public ECloudException() {
        super();
    }

    public ECloudException(String message) {
        super(message);
    }

    public ECloudException(Response resp) {
        super();
        this.responseCode = resp.code();
        try {
            this.responseBody = resp.body().string();
        } catch (IOException e) {

        }
    }

    public ECloudException(String message, Response resp) {
        super(message);
        this.responseCode = resp.code();
        try {
            this.responseBody = resp.body().string();
        } catch (IOException e) {
        }
    }

    public ECloudException(String message, Throwable cause) {
        super(message, cause);
    }

    public ECloudException(Throwable cause) {
        super(cause);
    }

    @Override
    public String toString() {
        return "ECloudException{\n" + formatResponse() + "\n}";
    }

    private String formatResponse() {
        StringBuilder sb = new StringBuilder();
        sb.append("message=").append(getMessage());
        // A code of 0 marks that no response was attached, because the message-only and cause-only
        // constructors leave it unset.
        if (responseCode != 0) {
            sb.append("\nstatus=").append(responseCode).append("\n");
            sb.append("body=").append(responseBody);
        }
        return sb.toString();
    }
}
