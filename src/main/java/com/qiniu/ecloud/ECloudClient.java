/*
 * Wraps one OkHttp client to send synchronous HTTP requests. Each request carries a caller-named
 * token header and a User-Agent string that is built once per instance. Each verb method builds
 * its Headers and passes them to one of three helpers, which differ only in the body they send: a
 * JSON byte body, an empty body, or no body at all. The multipart upload builds its request
 * directly instead. Each call returns the raw OkHttp Response, which the caller must close; OkHttp
 * returns any HTTP status here and does not turn it into an exception.
 */
package com.qiniu.ecloud;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ECloudClient {

    /**
     * Every request from this instance uses this client, so they all share its connection pool.
     */
    private OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

    /**
     * Computed when the instance is created, so the local host lookup happens once per client, not
     * once per request.
     */
    private String userAgent = getUserAgent();

    /**
     * Produces qiniu-ecloud-sdk(version; java; os; osVersion; arch; host), where the version comes
     * from ECloudConfig.VERSION.
     */
    public static String getUserAgent(){
        String appName = "qiniu-ecloud-sdk";
        String appVersion = ECloudConfig.VERSION;
        String javaVersion = System.getProperty("java.version");
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osArch = System.getProperty("os.arch");
        String userDomain = "N/A";
        // If the local host cannot be resolved, the exception is swallowed and the host part stays
        // N/A, so building the agent string never fails.
        try {
            userDomain = InetAddress.getLocalHost().toString();
        } catch (UnknownHostException e){}
        return String.format("%s(%s; %s; %s; %s; %s; %s)", appName, appVersion, javaVersion, osName, osVersion, osArch, userDomain);
    }

    /**
     * Headers.of takes alternating names and values and rejects a null entry, so a null tokenKey
     * or token fails before any request is sent.
     */
    public Response get(String url, String token, String tokenKey) throws IOException {
        return requestWithoutBody(url, "GET", Headers.of(tokenKey, token,
                "User-Agent", userAgent));
    }

    /**
     * OkHttp requires a body for PUT and POST, so the no-payload form sends an empty body rather
     * than none.
     */
    public Response put(String url, String token, String tokenKey) throws IOException {
        return requestWithZeroBody(url, "PUT", Headers.of(tokenKey, token,
                "User-Agent", userAgent));
    }

    public Response put(String url, byte[] body, String token, String tokenKey) throws IOException {
        return requestWithBody(url, "PUT", body, Headers.of(tokenKey, token,
                "User-Agent", userAgent));
    }

    public Response post(String url, String token, String tokenKey) throws IOException {
        return requestWithZeroBody(url, "POST", Headers.of(tokenKey, token,
                "User-Agent", userAgent));
    }

    /**
     * The only overload without a token header; it sends only the User-Agent.
     */
    public Response post(String url, byte[] body) throws IOException {
        return requestWithBody(url, "POST", body, Headers.of("User-Agent", userAgent));
    }

    public Response post(String url, byte[] body, String token, String tokenKey) throws IOException {
        return requestWithBody(url, "POST", body, Headers.of(tokenKey, token, "User-Agent", userAgent));
    }

    /**
     * Sends the file as the multipart form field file, named by the file's base name. The prefix
     * field is added only when prefix is non-null. The file is read while the request is written,
     * so read errors surface from execute.
     */
    public Response post(String url, String localFilePath, String prefix, String token, String tokenKey) throws IOException {
        File file = new File(localFilePath);
        String fname = file.getName();
        MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fname, RequestBody.create(MediaType.parse("application/octet-stream"), file));
        if (prefix != null) {
            multiPartBuilder.addFormDataPart("prefix", prefix);
        }
        RequestBody requestBody = multiPartBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .method("POST", requestBody)
                .header(tokenKey, token)
                .header("User-Agent", userAgent)
                .build();
        return okHttpClient.newCall(request).execute();
    }

    public Response delete(String url, byte[] body, String token, String tokenKey) throws IOException{
        return requestWithBody(url, "DELETE", body, Headers.of(tokenKey, token,
                "User-Agent", userAgent));
    }

    /**
     * DELETE is allowed without a body in OkHttp, so this goes through the bodyless helper.
     */
    public Response delete(String url, String token, String tokenKey) throws IOException{
        return requestWithoutBody(url, "DELETE", Headers.of(tokenKey, token,
                "User-Agent", userAgent));
    }

    public Response head(String url, String token, String tokenKey) throws IOException {
        return requestWithoutBody(url, "HEAD", Headers.of(tokenKey, token,
                "User-Agent", userAgent));
    }

    /**
     * Labels the body application/json whatever it holds. OkHttp's build throws if m forbids a
     * body, as GET and HEAD do.
     */
    public Response requestWithBody(String url, String m, byte[]body, Headers headers) throws IOException{
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body);
        Request request = new Request.Builder()
                .url(url)
                .method(m, requestBody)
                .headers(headers)
                .build();
        return okHttpClient.newCall(request).execute();
    }

    public Response requestWithZeroBody(String url, String m, Headers headers) throws IOException {
        // A null media type sends no Content-Type header, and the zero-length array yields
        // Content-Length 0.
        RequestBody requestBody = RequestBody.create(null, new byte[0]);
        Request request = new Request.Builder()
                .url(url)
                .method(m, requestBody)
                .headers(headers)
                .build();
        return okHttpClient.newCall(request).execute();
    }

    public Response requestWithoutBody(String url, String m, Headers headers) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .method(m, null)
                .headers(headers)
                .build();
        return okHttpClient.newCall(request).execute();
    }
}
