/*
 * Wraps a JSON-over-HTTP management API for accounts, namespaces, buckets, files and keys behind
 * one object bound to a host. Each request method builds a URL from apiHost, a path and an
 * optional query, picks a credential, sends it through ECloudClient, turns a non-success status or
 * an IOException into ECloudException, and decodes the reply into an ECloudRet type. The
 * one-argument constructor needs login first, because checkSession rejects calls until the shared
 * account holds a token. The key-pair constructor instead signs each URL with Auth and stores a
 * placeholder token so the session check passes. Each response is closed in a finally block after
 * its body is read.
 */
package com.qiniu.ecloud;

import com.qiniu.util.Auth;
import com.qiniu.util.Json;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Response;

/**
 * Simple Ecloud Management API
 **/
public class ECloudManager {

    /**
     * HTTP helper that every request goes through; it is created once in each constructor and
     * never reassigned, so all calls share it.
     */
    private ECloudClient client;
    private String apiHost;

    /**
     * Shared session state read by checkSession before most calls: login replaces it, logout sets
     * it to null, and the key-pair constructor fills it with a placeholder. Its token is the
     * X-Auth-Token value in token mode.
     */
    private ECloudRet.LoginRet account;   // web session

    /**
     * Set only by the key-pair constructor. When true, every method that branches on it signs the
     * URL and sends an Authorization header; login, logout and changePassword do not branch and
     * always use the token path.
     */
    private boolean useQBoxAuth;  // use qiniu.com child and namespace admin account
    /**
     * Signer built from the access and secret keys. It stays null under the one-argument
     * constructor, and it is only read inside branches guarded by useQBoxAuth.
     */
    private Auth auth;  // use qiniu.com child and namespace admin account

    /**
     * Header name paired with the raw session token in the unsigned branch of each request.
     */
    private static String ECLOUD_X_AUTH_TOKEN_HEADER = "X-Auth-Token";
    /**
     * Header name paired with the "QBox " prefixed signature in the signed branch of each request.
     */
    private static String ECLOUD_AUTHORIZATION_HEADER = "Authorization";

    /**
     * Token mode: account stays null and useQBoxAuth false, so every method that runs checkSession
     * throws until login succeeds.
     */
    public ECloudManager(String host) {
        this.apiHost = host;
        this.client = new ECloudClient();
    }

    /**
     * use qiniu.com Auth to visit ecloud api
     *
     * @param host            qiniu ecloud api host
     * @param ecloudAccessKey qiniu.com accesskey
     * @param ecloudSecretKey qiniu.com secretkey
     */
    public ECloudManager(String host, String ecloudAccessKey, String ecloudSecretKey) {
        this.apiHost = host;
        this.client = new ECloudClient();

        // From here on, every branching call authenticates by signature rather than by session, so
        // no login is needed in this mode.
        this.useQBoxAuth = true;

        // dummy token
        account = new ECloudRet.LoginRet();
        // A non-empty token exists here only so that checkSession passes. The signed branches
        // never send it, but logout and changePassword, which do not branch, would send it as
        // X-Auth-Token.
        account.token = "DUMMY_TOKEN";

        // Auth.create keeps the key pair that later signRequest calls use; no request is made
        // while constructing.
        auth = Auth.create(ecloudAccessKey, ecloudSecretKey);
    }

    /**
     * Local guard run at the start of each session-bound call. It passes when account is set and
     * its token is non-empty, and it never contacts the server, so an expired token only shows up
     * later as a failed response.
     */
    private void checkSession() throws ECloudException {
        if (this.account == null || this.account.token.length() == 0) {
            throw new ECloudException("ecloud account session error, call login first");
        }
    }

    /**
     * Adds paging only when a pager is given with positive perpage and page; a null pager, or a
     * zero or negative value in either field, returns the URL unchanged. Example: "h/api/account"
     * with perpage 20 and page 2 becomes "h/api/account?perpage=20&page=2".
     */
    private String appendPager(String url, ECloudPager pager) {
        if (pager == null || pager.perpage <= 0 || pager.page <= 0) {
            return url;
        }
        // The separator depends on whether a query already exists, so a URL already carrying
        // "?x=1" gets "&perpage=20&page=2" appended instead of a second question mark.
        if (url.contains("?")) {
            url += String.format("&perpage=%d&page=%d", pager.perpage, pager.page);
        } else {
            url += String.format("?perpage=%d&page=%d", pager.perpage, pager.page);
        }
        return url;
    }

    /**
     * Appends one key=value pair, choosing "?" or "&" the same way appendPager does. A null value
     * leaves the URL as it was, so optional filters can be passed straight in. Example:
     * "h/files?prefix=a" plus marker m gives "h/files?prefix=a&marker=m".
     */
    private String appendParam(String url, String key, String value) {
        if (value == null) {
            return url;
        }
        if (url.contains("?")) {
            url += String.format("&%s=%s", key, value);
        } else {
            url += String.format("?%s=%s", key, value);
        }
        return url;
    }

    /**
     * Integer overload used for numeric parameters such as limit. It formats with %d and, like the
     * String version, skips a null value; Java picks this overload whenever the argument is
     * declared Integer.
     */
    private String appendParam(String url, String key, Integer value) {
        if (value == null) {
            return url;
        }
        if (url.contains("?")) {
            url += String.format("&%s=%d", key, value);
        } else {
            url += String.format("?%s=%d", key, value);
        }
        return url;
    }

    /**
     * login with ecloud account
     */
    public void login(String username, String password)
            throws ECloudException {
        // Builds the JSON credential body. login is the one request method that skips
        // checkSession, since a successful login is what creates the session.
        ECloudReq.LoginReq req = new ECloudReq.LoginReq();
        req.username = username;
        req.password = password;

        String reqStr = Json.encode(req);

        // Login and logout share this path and differ only in HTTP method: POST opens the session
        // and DELETE closes it.
        String url = String.format("%s/api/session", this.apiHost);

        Response response = null;
        try {
            // This post overload is given no token or signature. getBytes("utf-8") can throw
            // UnsupportedEncodingException, which is an IOException and so ends up wrapped by the
            // catch below.
            response = this.client.post(url, reqStr.getBytes("utf-8"));

            // isSuccessful accepts any 2xx status; anything else is raised with the response
            // attached, before any attempt to decode the body.
            if (!response.isSuccessful()) {
                throw new ECloudException("login failed", response);
            }
            // The body is read here, before finally closes the response. The decoded LoginRet
            // replaces any earlier account, including the key-pair placeholder, and its token
            // feeds every later token-mode call.
            this.account = Json.decode(response.body().string(), ECloudRet.LoginRet.class);
        } catch (IOException ex) {
            // Network and read failures are rethrown as ECloudException, so callers handle one
            // exception type for both transport and status errors.
            throw new ECloudException("login failed", ex);
        } finally {
            // Closing in finally releases the response on every path: success, failed status, or
            // an exception while reading.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * logout
     */
    public void logout()
            throws ECloudException {
        // Logging out with no session fails locally here, without any request being sent.
        this.checkSession();
        String url = String.format("%s/api/session", this.apiHost);
        Response response = null;
        try {
            // Always sends the session token, even in key-pair mode, because this method does not
            // branch on useQBoxAuth.
            response = this.client.delete(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);

            if (!response.isSuccessful()) {
                throw new ECloudException("logout failed", response);
            }
            // Cleared only after a successful status, so a failed logout leaves the session
            // usable. Afterwards checkSession rejects every call until the next login, in key-pair
            // mode too, since the placeholder is dropped as well.
            this.account = null;
        } catch (IOException ex) {
            throw new ECloudException("logout failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * get login session
     */
    public ECloudRet.LoginRet getSession()
            throws ECloudException {
        // Returns the stored LoginRet object itself, not a copy, so a caller changing its fields
        // changes the token this manager sends next.
        this.checkSession();
        return this.account;
    }

    /**
     * change password
     */
    public void changePassword(String oldPass, String newPass)
            throws ECloudException {
        this.checkSession();
        // Old and new passwords travel together in one JSON body; the server decides whether the
        // old one matches.
        ECloudReq.ChangePasswordReq req = new ECloudReq.ChangePasswordReq();
        req.oldPass = oldPass;
        req.newPass = newPass;

        String reqStr = Json.encode(req);

        String url = String.format("%s/api/session/password", this.apiHost);

        Response response = null;
        try {
            // Like logout, this always authenticates with the token header. The local account is
            // left untouched whatever the outcome.
            response = this.client.put(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);

            if (!response.isSuccessful()) {
                throw new ECloudException("change password failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("change password failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * get account by id
     */
    public ECloudRet.Account getAccount(String accountId)
            throws ECloudException {
        // From here on, methods follow one pattern: check the session, build the URL, pick the
        // signed or token header, send, check the status, decode, and close in finally.
        this.checkSession();

        // accountId is inserted into the path as given; the same /api/account/{id} path serves
        // get, delete and update.
        String url = String.format("%s/api/account/%s", this.apiHost, accountId);

        Response response = null;
        try {

            // Signed mode: the signature is computed over this exact URL, so any query must be
            // appended before this line. The signer is given no body and no content type, here and
            // in the calls that send JSON.
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                // Token mode: the stored session token is sent unchanged in the X-Auth-Token
                // header.
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }

            if (!response.isSuccessful()) {
                throw new ECloudException("get account failed", response);
            }
            // Decoding happens inside the try so that a read failure is wrapped like any other
            // IOException and the response is still closed.
            return Json.decode(response.body().string(), ECloudRet.Account.class);
        } catch (IOException ex) {
            throw new ECloudException("get account failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * delete account by id
     */
    public void deleteAccount(String accountId)
            throws ECloudException {
        this.checkSession();

        // Same path as getAccount; only the HTTP method differs, so deleting uses DELETE with no
        // body.
        String url = String.format("%s/api/account/%s", this.apiHost, accountId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                // The delete overload takes only URL and header, so nothing but the id in the path
                // identifies the account.
                response = this.client.delete(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.delete(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("delete account failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("delete account failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * create a new account
     */
    public ECloudRet.Account createAccount(String username, String password, ECloudRoles role, String namespaceId)
            throws ECloudException {
        // Creating an account needs a session like every other management call.
        this.checkSession();

        ECloudReq.CreateAccountReq req = new ECloudReq.CreateAccountReq();
        req.name = username;
        // Roles are sent as ordinal plus one, so the first ECloudRoles constant sends 1 and the
        // third sends 3. Reordering or inserting enum constants changes the numbers the server
        // receives, and a null role throws NullPointerException here.
        req.role = role.ordinal() + 1;
        req.password = password;
        // namespaceId goes into the body here rather than the path, unlike the namespace-scoped
        // listing calls.
        req.namespace = namespaceId;

        String reqStr = Json.encode(req);

        // POST to the collection path without an id; the server's reply carries the created
        // record.
        String url = String.format("%s/api/account", this.apiHost);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                // The same encoded bytes are sent in both branches; only the header name and its
                // value differ.
                response = this.client.post(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.post(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("create account failed", response);
            }
            // Returns the server's view of the new account, decoded from the reply body.
            return Json.decode(response.body().string(), ECloudRet.Account.class);
        } catch (IOException ex) {
            throw new ECloudException("create account failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * update basic info of account
     */
    public void updateAccount(String accountId, ECloudRoles role, String namespaceId)
            throws ECloudException {
        this.checkSession();

        ECloudReq.UpdateAccountReq req = new ECloudReq.UpdateAccountReq();
        // Uses the same ordinal-plus-one role mapping as createAccount; only role and namespace
        // are placed in this body, so name and password need their own calls.
        req.role = role.ordinal() + 1;
        req.namespace = namespaceId;

        String reqStr = Json.encode(req);

        // The account id is in the path while the new values travel in the JSON body sent by PUT.
        String url = String.format("%s/api/account/%s", this.apiHost, accountId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.put(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.put(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("update account failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("update account failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * update password of account
     */
    public void updateAccountPassword(String accountId, String password)
            throws ECloudException {
        this.checkSession();

        ECloudReq.UpdateAccountPassReq req = new ECloudReq.UpdateAccountPassReq();
        // Only the new password is sent; unlike changePassword there is no old password in this
        // body.
        req.password = password;

        String reqStr = Json.encode(req);

        // A /password suffix on the account path separates this from updateAccount, which uses the
        // bare account path.
        String url = String.format("%s/api/account/%s/password", this.apiHost, accountId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.put(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.put(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("update password failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("update password failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * list all accounts
     */
    public ECloudRet.AccountsRet getAccounts(ECloudPager pager)
            throws ECloudException {
        // Listing needs a session even though the request has no body.
        this.checkSession();

        String url = String.format("%s/api/account", this.apiHost);
        // Paging is appended before the signing step below, so in signed mode the signature covers
        // the paging query as well.
        url = this.appendPager(url, pager);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get accounts failed", response);
            }
            // Decodes into AccountsRet, the same wrapper that getNamespaceAccounts returns.
            return Json.decode(response.body().string(), ECloudRet.AccountsRet.class);
        } catch (IOException ex) {
            throw new ECloudException("get accounts failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * Lists the manager accounts of one namespace from its /managers path, decoding into the same
     * AccountsRet shape as getAccounts; paging follows the appendPager rules.
     */
    public ECloudRet.AccountsRet getNamespaceAccounts(String namespaceId, ECloudPager pager)
            throws ECloudException {
        this.checkSession();

        // The namespace id is part of the path, so paging is the only query this URL can carry.
        String url = String.format("%s/api/namespace/%s/managers", this.apiHost, namespaceId);
        url = this.appendPager(url, pager);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                // The error text names managers so a failure here can be told apart from a
                // getAccounts failure.
                throw new ECloudException("get namespace managers failed", response);
            }
            return Json.decode(response.body().string(), ECloudRet.AccountsRet.class);
        } catch (IOException ex) {
            throw new ECloudException("get namespace managers failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * list all namespaces
     */
    public ECloudRet.NamespacesRet getNamespaces(ECloudPager pager)
            throws ECloudException {
        this.checkSession();

        String url = String.format("%s/api/namespace", this.apiHost);
        // A null pager leaves the URL bare, so no paging parameters are sent.
        url = this.appendPager(url, pager);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get namespace failed", response);
            }
            // Decodes the list reply into NamespacesRet.
            return Json.decode(response.body().string(), ECloudRet.NamespacesRet.class);
        } catch (IOException ex) {
            throw new ECloudException("get namespace failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * create a new namespace
     */
    public ECloudRet.Namespace createNamespace(String namespaceName, String adminId)
            throws ECloudException {
        this.checkSession();

        // The namespace name and its admin account id travel together in one JSON body.
        ECloudReq.CreateNamespaceReq req = new ECloudReq.CreateNamespaceReq();
        req.name = namespaceName;
        req.adminId = adminId;

        String reqStr = Json.encode(req);

        // POST to the namespace collection path; the reply decodes into the new Namespace.
        String url = String.format("%s/api/namespace", this.apiHost);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.post(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.post(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("create namespace failed", response);
            }
            return Json.decode(response.body().string(), ECloudRet.Namespace.class);
        } catch (IOException ex) {
            throw new ECloudException("create namespace failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * get namespace by namespace id
     */
    public ECloudRet.Namespace getNamespace(String namespaceId)
            throws ECloudException {
        this.checkSession();

        // Single-namespace read on /api/namespace/{id}, the path that update and delete also use.
        String url = String.format("%s/api/namespace/%s", this.apiHost, namespaceId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                // This failure text is the same as getNamespaces uses, so only the call site tells
                // the two apart.
                throw new ECloudException("get namespace failed", response);
            }
            return Json.decode(response.body().string(), ECloudRet.Namespace.class);
        } catch (IOException ex) {
            throw new ECloudException("get namespace failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * update namespace name
     */
    public void updateNamespace(String namespaceId, String namespaceName, String adminId)
            throws ECloudException {
        this.checkSession();

        String url = String.format("%s/api/namespace/%s", this.apiHost, namespaceId);

        // The id travels in the path, while the name and admin id travel in the JSON body sent by
        // PUT.
        ECloudReq.UpdateNamespaceReq req = new ECloudReq.UpdateNamespaceReq();
        req.name = namespaceName;
        req.adminId = adminId;
        String reqStr = Json.encode(req);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.put(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.put(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            // Nothing is decoded on success, so the caller learns only that the status was 2xx.
            if (!response.isSuccessful()) {
                throw new ECloudException("update namespace failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("update namespace failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * delete namespace
     */
    public void deleteNamespace(String namespaceId)
            throws ECloudException {
        this.checkSession();

        // Same path as getNamespace, sent as DELETE with no body.
        String url = String.format("%s/api/namespace/%s", this.apiHost, namespaceId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.delete(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.delete(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("delete namespace failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("delete namespace failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     *  get statistics in a period of time for namespace
     */
    public ECloudRet.NamespaceStatistics getNamespaceStatistics(String namespaceId,
                                                                String itemName,
                                                                long startSecs,
                                                                long endSecs,
                                                                String dataSize,
                                                                String dataRange)
            throws ECloudException {
        this.checkSession();

        // The whole query is built in one format string rather than with appendParam, so every
        // value is always sent and String.format writes a null String as the text null. Example:
        // name n, start 100, end 200, size s, range r gives
        // "...statistics?name=n&start=100&end=200&size=s&range=r&pretty=true".
        String url = String.format("%s/api/namespace/%s/statistics?name=%s&start=%d&end=%d&size=%s&range=%s&pretty=true",
                this.apiHost, namespaceId, itemName, startSecs, endSecs, dataSize, dataRange);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                // The statistics query is already in the URL at this point, so the signature
                // covers it.
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get namespace statistics failed", response);
            }
            // Decodes into NamespaceStatistics; the bucket-level counterpart uses
            // BucketStatistics.
            return Json.decode(response.body().string(), ECloudRet.NamespaceStatistics.class);
        } catch (IOException ex) {
            throw new ECloudException("get namespace statistics failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     *  list buckets for namespace
     */
    public ECloudRet.BucketsRet getBuckets(String namespaceId, ECloudPager pager)
            throws ECloudException {
        this.checkSession();

        String url = String.format("%s/api/namespace/%s/bucket", this.apiHost, namespaceId);
        // Bucket listing is scoped by namespace in the path and paged by the optional pager.
        url = this.appendPager(url, pager);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get buckets failed", response);
            }
            return Json.decode(response.body().string(), ECloudRet.BucketsRet.class);
        } catch (IOException ex) {
            throw new ECloudException("get buckets failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     *  get bucket by bucket id
     */
    public ECloudRet.Bucket getBucket(String bucketId)
            throws ECloudException {
        this.checkSession();

        // A single bucket is addressed by its own id under /api/bucket, not under its namespace.
        String url = String.format("%s/api/bucket/%s", this.apiHost, bucketId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get bucket failed", response);
            }
            // Decodes the same Bucket type that createBucket returns.
            return Json.decode(response.body().string(), ECloudRet.Bucket.class);
        } catch (IOException ex) {
            throw new ECloudException("get bucket failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     *  get domains of bucket
     */
    public ECloudRet.Domain[] getDomains(String bucketId)
            throws ECloudException {
        this.checkSession();

        // GET on this /domain path lists domains; setDefaultDomain sends PUT to the same path.
        String url = String.format("%s/api/bucket/%s/domain", this.apiHost, bucketId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get domains failed", response);
            }
            // The reply is a bare JSON array, so it is decoded straight into Domain[] rather than
            // a wrapper type.
            return Json.decode(response.body().string(), ECloudRet.Domain[].class);
        } catch (IOException ex) {
            throw new ECloudException("get domains failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     *  get statistics in a period of time for bucket
     */
    public ECloudRet.BucketStatistics getBucketStatistics(String bucketId,
                                                          String itemName,
                                                          long startSecs,
                                                          long endSecs,
                                                          String dataSize,
                                                          String dataRange)
            throws ECloudException {
        this.checkSession();

        // Same fixed query layout as getNamespaceStatistics, scoped by bucket id instead of
        // namespace id.
        String url = String.format("%s/api/bucket/%s/statistics?name=%s&start=%d&end=%d&size=%s&range=%s&pretty=true",
                this.apiHost, bucketId, itemName, startSecs, endSecs, dataSize, dataRange);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get bucket statistics failed", response);
            }
            return Json.decode(response.body().string(), ECloudRet.BucketStatistics.class);
        } catch (IOException ex) {
            throw new ECloudException("get bucket statistics failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     *  list files in bucket
     */
    public ECloudRet.ListFilesRet listBucketFiles(String bucketId,
                                                  String keyPrefix,
                                                  String marker,
                                                  String delimiter,
                                                  Integer limitCount,
                                                  boolean listAll)
            throws ECloudException {
        this.checkSession();

        // Parameters are appended in a fixed order: prefix, marker, delimiter, limit, fs. With
        // prefix "img/", limit 100 and listAll true the URL ends
        // "/files?prefix=img/&limit=100&fs=true".
        String url = String.format("%s/api/bucket/%s/files", this.apiHost, bucketId);
        // keyPrefix
        if (keyPrefix != null) {
            // The null check is repeated here; appendParam would also skip a null value.
            url = this.appendParam(url, "prefix", keyPrefix);
        }
        // marker
        if (marker != null) {
            // marker is passed straight through when non-null, so a value taken from an earlier
            // reply can be sent back to request the next page.
            url = this.appendParam(url, "marker", marker);
        }
        // delimiter
        if (delimiter != null) {
            url = this.appendParam(url, "delimiter", delimiter);
        }
        // limit
        if (limitCount != null && limitCount > 0) {
            // A null, zero or negative limit sends no limit parameter at all; the Integer overload
            // of appendParam formats a positive one as a number.
            url = this.appendParam(url, "limit", limitCount);
        }
        // include fs files
        if (listAll) {
            // fs=true is added only when listAll is set; false sends nothing rather than fs=false.
            url = this.appendParam(url, "fs", "true");
        }

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("list bucket files failed", response);
            }
            // Both file listing and search decode into ListFilesRet.
            return Json.decode(response.body().string(), ECloudRet.ListFilesRet.class);
        } catch (IOException ex) {
            throw new ECloudException("list bucket files failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     *  search files in bucket
     */
    public ECloudRet.ListFilesRet searchBucketFiles(String bucketId,
                                                    String pathPrefix,
                                                    String keyPattern,
                                                    String marker,
                                                    Integer limitCount)
            throws ECloudException {
        this.checkSession();

        // Same files path as listBucketFiles, but filtering by path and search rather than by
        // prefix and delimiter.
        String url = String.format("%s/api/bucket/%s/files", this.apiHost, bucketId);
        // pathPrefix
        if (pathPrefix != null) {
            url = this.appendParam(url, "path", pathPrefix);
        }
        // keyPattern
        if (keyPattern != null) {
            // keyPattern is sent under the search key exactly as given.
            url = this.appendParam(url, "search", keyPattern);
        }
        // marker
        if (marker != null) {
            url = this.appendParam(url, "marker", marker);
        }
        // limit
        if (limitCount != null && limitCount > 0) {
            url = this.appendParam(url, "limit", limitCount);
        }
        // include fs files
        url = this.appendParam(url, "fs", "true");

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("search bucket files failed", response);
            }
            return Json.decode(response.body().string(), ECloudRet.ListFilesRet.class);
        } catch (IOException ex) {
            throw new ECloudException("search bucket files failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * upload file
     * localFilePath - full path for local file
     * subPath - key prefix in bucket
     */
    public ECloudRet.UploadRet uploadFile(String bucketId, String localFilePath, String subPath)
            throws ECloudException {
        this.checkSession();

        // Upload goes to the bucket's /upload path with no query.
        String url = String.format("%s/api/bucket/%s/upload", this.apiHost, bucketId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                // Uses the client's file-path overload of post, passing the local path and subPath
                // rather than a byte body; in signed mode the signature still covers only the URL.
                response = this.client.post(url, localFilePath, subPath, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.post(url, localFilePath, subPath, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("upload file failed", response);
            }
            // The reply is decoded into UploadRet.
            return Json.decode(response.body().string(), ECloudRet.UploadRet.class);
        } catch (IOException ex) {
            throw new ECloudException("upload file failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * download file
     * fileKey - the file key in bucket
     * localSavePath - the abs path to save file,  the parent should exist
     */
    public void downloadFile(String bucketId,
                             String fileKey,
                             String contentType,
                             String localSavePath)
            throws ECloudException {
        this.checkSession();

        // A null content type becomes application/octet-stream before it is put into the query.
        if (contentType == null) {
            contentType = "application/octet-stream";
        }

        // Key and content type go into the query as given.
        String url = String.format("%s/api/bucket/%s/download?key=%s&content-type=%s", this.apiHost, bucketId, fileKey, contentType);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            // The status is checked before the output file is opened, so a failed download creates
            // no new file at localSavePath.
            if (!response.isSuccessful()) {
                throw new ECloudException("download file failed", response);
            }

            // FileOutputStream creates the file or truncates an existing one at that path.
            BufferedOutputStream bufferedOut = new BufferedOutputStream(
                    new FileOutputStream(localSavePath));

            // The body is copied in 4096-byte chunks so the whole file is never held in memory.
            // Only cnt bytes are written each pass, and read returns -1 at the end. For example, a
            // 10000-byte body written with full reads goes out as 4096, 4096 and 1808.
            int cnt = -1;
            byte[] buffer = new byte[4096];
            InputStream fileInputStream = response.body().byteStream();
            while ((cnt = fileInputStream.read(buffer)) != -1) {
                bufferedOut.write(buffer, 0, cnt);
            }
            // Flushing and closing the buffered stream pushes the last partial chunk to disk.
            bufferedOut.flush();
            bufferedOut.close();
        } catch (IOException ex) {
            // I/O errors on either side, network read or file write, surface as the same download
            // failure.
            throw new ECloudException("download file failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * get public file link or private file link
     * fileKey - the file key in bucket
     * bucketDomain - the bucket domain
     */
    public String getFileLink(String bucketId, String fileKey, String bucketDomain)
            throws ECloudException {
        // Starts null and is set only after a successful decode. This method does not run
        // checkSession before sending.
        String fileLink = null;
        // Bucket id goes in the path, while key and domain go in the query as given.
        String url = String.format("%s/api/bucket/%s/link?key=%s&domain=%s", this.apiHost, bucketId, fileKey, bucketDomain);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get file link failed", response);
            }
            ECloudRet.FileLinkRet ret = Json.decode(response.body().string(), ECloudRet.FileLinkRet.class);
            // Only the link field of the reply is kept; the rest of FileLinkRet is discarded.
            fileLink = ret.link;
        } catch (IOException ex) {
            throw new ECloudException("get file link failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        // Returned after finally has closed the response, which is why the value is held in a
        // local rather than returned inside the try.
        return fileLink;
    }


    /*
     * bind domain to bucket
     */
    public void bindDomain(String bucketId, String domain)
            throws ECloudException {
        this.checkSession();

        // Binding uses a /domain/bind path suffix with POST; unbindDomain differs only in its
        // suffix.
        String url = String.format("%s/api/bucket/%s/domain/bind", this.apiHost, bucketId);

        ECloudReq.BindUnbindReq req = new ECloudReq.BindUnbindReq();
        // The domain to bind travels in the JSON body rather than in the URL.
        req.domain = domain;

        String reqStr = Json.encode(req);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.post(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.post(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("bind domain failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("bind domain failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * unbind domain from bucket
     */
    public void unbindDomain(String bucketId, String domain)
            throws ECloudException {
        this.checkSession();

        // Same BindUnbindReq body as bindDomain; only the /unbind suffix differs.
        String url = String.format("%s/api/bucket/%s/domain/unbind", this.apiHost, bucketId);

        ECloudReq.BindUnbindReq req = new ECloudReq.BindUnbindReq();
        req.domain = domain;

        String reqStr = Json.encode(req);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.post(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.post(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("unbind domain failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("unbind domain failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * set default domain for bucket
     */
    public void setDefaultDomain(String bucketId, String domain)
            throws ECloudException {
        this.checkSession();

        // Same /domain path that getDomains reads, but sent as PUT with the new default domain in
        // the body.
        String url = String.format("%s/api/bucket/%s/domain", this.apiHost, bucketId);

        ECloudReq.SetDefaultDomainReq req = new ECloudReq.SetDefaultDomainReq();
        // The domain is placed in the newDefaultDomain field rather than the domain field used by
        // bind and unbind.
        req.newDefaultDomain = domain;

        String reqStr = Json.encode(req);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.put(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.put(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("set default domain failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("set default domain failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * get bucket mirror
     */
    public ECloudRet.BucketMirror getBucketMirror(String bucketId)
            throws ECloudException {
        this.checkSession();

        // GET, PUT and DELETE on this /mirror path read, set and remove the mirror setting in the
        // three mirror methods.
        String url = String.format("%s/api/bucket/%s/mirror", this.apiHost, bucketId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get bucket mirror failed", response);
            }
            // Decodes into BucketMirror.
            return Json.decode(response.body().string(), ECloudRet.BucketMirror.class);
        } catch (IOException ex) {
            throw new ECloudException("get bucket mirror failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * set bucket mirror
     * sourceSite : the full url for mirror site
     * for example: http://example.com
     */
    public void setBucketMirror(String bucketId,
                                String sourceSite,
                                boolean defaultRobot)
            throws ECloudException {
        this.checkSession();

        String url = String.format("%s/api/bucket/%s/mirror", this.apiHost, bucketId);

        // The source site and the defaultRobot flag travel together in the body; the example form
        // in the method comment is a full URL with scheme.
        ECloudReq.SetBucketMirrorReq req = new ECloudReq.SetBucketMirrorReq();
        req.source = sourceSite;
        req.defaultRobot = defaultRobot;

        String reqStr = Json.encode(req);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.put(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.put(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("set bucket mirror failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("set bucket mirror failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * delete bucket mirror
     */
    public void deleteBucketMirror(String bucketId)
            throws ECloudException {
        this.checkSession();

        // DELETE on the mirror path with no body.
        String url = String.format("%s/api/bucket/%s/mirror", this.apiHost, bucketId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.delete(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.delete(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("delete bucket mirror failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("delete bucket mirror failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * set maxAge of bucket
     */
    public void setBucketMaxAge(String bucketId, int maxAge)
            throws ECloudException {
        this.checkSession();

        // The path carries a bare max-age query flag with no value, while the number itself
        // travels in the JSON body; getBucketMaxAge uses the identical URL.
        String url = String.format("%s/api/bucket/%s/cache?max-age", this.apiHost, bucketId);

        ECloudReq.SetBucketMaxAgeReq req = new ECloudReq.SetBucketMaxAgeReq();
        // The int is copied into the request type unchanged, so its unit is whatever the server
        // takes maxAge to mean.
        req.maxAge = maxAge;

        String reqStr = Json.encode(req);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.put(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.put(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("set bucket maxAge failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("set bucket maxAge failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * get maxAge of bucket
     */
    public int getBucketMaxAge(String bucketId)
            throws ECloudException {
        this.checkSession();

        // Same URL as setBucketMaxAge, read with GET.
        String url = String.format("%s/api/bucket/%s/cache?max-age", this.apiHost, bucketId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get bucket maxAge failed", response);
            }
            // Only the maxAge field of the decoded reply is returned to the caller.
            ECloudRet.BucketMaxAge ret = Json.decode(response.body().string(), ECloudRet.BucketMaxAge.class);
            return ret.maxAge;
        } catch (IOException ex) {
            throw new ECloudException("get bucket maxAge failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * set quota of bucket
     */
    public void setBucketQuota(String bucketId, long fileCount, long storageSize)
            throws ECloudException {
        this.checkSession();

        // The reply type BucketQuota is reused as the request body, so setBucketQuota and
        // getBucketQuota exchange the same count and size shape.
        ECloudRet.BucketQuota quota = new ECloudRet.BucketQuota();
        quota.count = fileCount;
        quota.size = storageSize;

        String reqStr = Json.encode(quota);

        // The quota path is built after the body; the order does not matter here because neither
        // step depends on the other.
        String url = String.format("%s/api/bucket/%s/quota", this.apiHost, bucketId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.put(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.put(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("set bucket quota failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("set bucket quota failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * get quota of bucket
     */
    public ECloudRet.BucketQuota getBucketQuota(String bucketId)
            throws ECloudException {
        this.checkSession();

        String url = String.format("%s/api/bucket/%s/quota", this.apiHost, bucketId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get bucket quota failed", response);
            }
            // Decodes into the same BucketQuota type that setBucketQuota sends.
            return Json.decode(response.body().string(), ECloudRet.BucketQuota.class);
        } catch (IOException ex) {
            throw new ECloudException("get bucket quota failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * get anti-spam config of bucket
     */
    public ECloudRet.AntiSpamConfig getBucketAntiSpamConfig(String bucketId)
            throws ECloudException {
        this.checkSession();

        // GET, PUT and DELETE on this /spam path read, set and remove the anti-spam config in the
        // three methods that use it.
        String url = String.format("%s/api/bucket/%s/spam", this.apiHost, bucketId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get bucket anti-spam config failed", response);
            }
            return Json.decode(response.body().string(), ECloudRet.AntiSpamConfig.class);
        } catch (IOException ex) {
            throw new ECloudException("get bucket anti-spam config failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * set anti-spam config for bucket
     */
    public void setBucketAntiSpamConfig(String bucketId,
                                        int mode,
                                        boolean allowNoReferer,
                                        String pattern)
            throws ECloudException {
        this.checkSession();

        String url = String.format("%s/api/bucket/%s/spam", this.apiHost, bucketId);

        // allowNoReferer is sent as the norefer field, while mode and pattern pass through as
        // given.
        ECloudReq.SetSpamConfigReq req = new ECloudReq.SetSpamConfigReq();
        req.mode = mode;
        req.norefer = allowNoReferer;
        req.pattern = pattern;

        String reqStr = Json.encode(req);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.put(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.put(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("set bucket anti-spam config failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("set bucket anti-spam config failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * delete anti-spam config of bucket
     */
    public void deleteBucketAntiSpamConfig(String bucketId)
            throws ECloudException {
        this.checkSession();

        // DELETE on the spam path with no body removes the whole config.
        String url = String.format("%s/api/bucket/%s/spam", this.apiHost, bucketId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.delete(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.delete(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("delete bucket anti-spam config failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("delete bucket anti-spam config failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * check static page is set
     * return true on 200, false on 404
     */
    public boolean isBucketStaticPageSet(String bucketId, String type)
            throws ECloudException {
        this.checkSession();

        // type selects the page under website/page and is inserted into the path as given; the
        // other three static-page methods use the same URL.
        String url = String.format("%s/api/bucket/%s/website/page/%s", this.apiHost, bucketId, type);

        Response response = null;
        boolean isPageSet = false;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                // HEAD asks only for the status, so no body is read in this method.
                response = this.client.head(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.head(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }

            // Exact status codes decide the answer rather than isSuccessful: 200 means set and 404
            // means not set. Anything else, including other 2xx codes such as 204, throws.
            if (response.code() == 200) {
                isPageSet = true;
            } else if (response.code() == 404) {
                isPageSet = false;
            } else {
                throw new ECloudException("get bucket static page status failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("get bucket static page status failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        // Returned after finally closes the response; false is reached only through the 404
        // branch, since any other failure throws.
        return isPageSet;
    }


    /*
     * set static page for bucket
     * localPagePath: local file path of page
     */
    public void setBucketStaticPage(String bucketId, String type, String localPagePath)
            throws ECloudException {
        this.checkSession();

        String url = String.format("%s/api/bucket/%s/website/page/%s", this.apiHost, bucketId, type);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                // Reuses the file-path post overload from uploadFile, with a null sub path because
                // the target page is fixed by the URL.
                response = this.client.post(url, localPagePath, null, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.post(url, localPagePath, null, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("set bucket static page failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("set bucket static page failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * get static page content of bucket
     */
    public byte[] getBucketStaticPage(String bucketId, String type)
            throws ECloudException {
        this.checkSession();

        String url = String.format("%s/api/bucket/%s/website/page/%s", this.apiHost, bucketId, type);

        Response response = null;
        byte[] pageContent = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get bucket static page failed", response);
            }
            // bytes() reads the whole page into memory, unlike downloadFile's streaming copy, and
            // must run before finally closes the response.
            pageContent = response.body().bytes();
        } catch (IOException ex) {
            throw new ECloudException("get bucket static page failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return pageContent;
    }


    /*
     * delete static page config of bucket
     */
    public void deleteBucketStaticPage(String bucketId, String type)
            throws ECloudException {
        this.checkSession();

        // DELETE on the same page URL used by the check, set and get methods.
        String url = String.format("%s/api/bucket/%s/website/page/%s", this.apiHost, bucketId, type);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.delete(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.delete(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("delete bucket static page failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("delete bucket static page failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * set privacy of bucket
     */
    public void setBucketPrivacy(String bucketId, boolean isPrivate)
            throws ECloudException {
        this.checkSession();
        // %s turns the boolean into true or false, so a private bucket gives
        // "...privacy?private=true". The flag lives in the query and, in signed mode, is covered
        // by the signature.
        String url = String.format("%s/api/bucket/%s/privacy?private=%s", this.apiHost, bucketId, isPrivate);
        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));
                // Uses the put overload that takes no body, since everything the server needs is
                // in the URL.
                response = this.client.put(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.put(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }

            if (!response.isSuccessful()) {
                throw new ECloudException("set bucket privacy failed", response);
            }
        } catch (IOException e) {
            throw new ECloudException("set bucket privacy failed", e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * create a new bucket in namespace
     */
    public ECloudRet.Bucket createBucket(String namespaceId,
                                         String bucketName,
                                         boolean isPrivate)
            throws ECloudException {
        this.checkSession();

        // The bucket name and its privacy flag travel in the body, while the owning namespace is
        // in the path.
        ECloudReq.CreateBucketReq req = new ECloudReq.CreateBucketReq();
        req.name = bucketName;
        req.isPrivate = isPrivate;

        String reqStr = Json.encode(req);

        String url = String.format("%s/api/namespace/%s/bucket", this.apiHost, namespaceId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.post(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.post(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("create bucket failed", response);
            }
            // Returns the decoded Bucket that the server replies with.
            return Json.decode(response.body().string(), ECloudRet.Bucket.class);
        } catch (IOException ex) {
            throw new ECloudException("create bucket failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /*
     * delete a bucket
     */
    public void deleteBucket(String bucketId)
            throws ECloudException {
        this.checkSession();

        // Same /api/bucket/{id} path as getBucket, sent as DELETE.
        String url = String.format("%s/api/bucket/%s", this.apiHost, bucketId);

        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));

                response = this.client.delete(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.delete(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("delete bucket failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("delete bucket failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Reads the keys of one namespace with GET on its /key path; createAuthKeys posts to the same
     * path.
     */
    public ECloudRet.AuthKeysRet getAuthKeys(String namespaceId)
            throws ECloudException {
        this.checkSession();
        String url = String.format("%s/api/namespace/%s/key", this.apiHost, namespaceId);
        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));
                response = this.client.get(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.get(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("get auth keys failed", response);
            }
            return Json.decode(response.body().string(), ECloudRet.AuthKeysRet.class);
        } catch (IOException ex) {
            throw new ECloudException("get auth keys failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * Suspends or resumes one key. The action string is both appended after "?" as a bare query
     * and used to choose the body, so it must be non-null.
     */
    public void setAuthKeysStatus(String keyId, String action)
            throws ECloudException {
        this.checkSession();
        // Example: action a and key k give "host/api/key/k?a"; in signed mode the signature covers
        // that query too.
        String url = String.format("%s/api/key/%s?%s", this.apiHost, keyId, action);
        Response response = null;
        try {
            byte[] reqBody = null;
            // Only an action equal to ECloudConsts.STATUS_SUSPEND builds a suspend body; any other
            // value builds a resume body.
            if (action.equals(ECloudConsts.STATUS_SUSPEND)) {
                ECloudReq.DisableAuthkeysReq req = new ECloudReq.DisableAuthkeysReq();
                req.suspend = true;
                reqBody = Json.encode(req).getBytes("utf-8");
            } else {
                ECloudReq.EnableAuthKeysReq req = new ECloudReq.EnableAuthKeysReq();
                req.resume = true;
                reqBody = Json.encode(req).getBytes("utf-8");
            }

            // The body is ready before the auth branch, so both branches send the same bytes.
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));
                response = this.client.put(url, reqBody, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.put(url, reqBody, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("set auth keys status failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("set auth keys status failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * Removes one key by id with DELETE on /api/key/{id}, the path setAuthKeysStatus uses without
     * its query.
     */
    public void deleteAuthKeys(String keyId)
            throws ECloudException {
        this.checkSession();
        String url = String.format("%s/api/key/%s", this.apiHost, keyId);
        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));
                response = this.client.delete(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.delete(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("delete auth keys failed", response);
            }
        } catch (IOException ex) {
            throw new ECloudException("delete auth keys failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * Creates a key record under the namespace and returns the decoded AuthKeys; no request body
     * is sent.
     */
    public ECloudRet.AuthKeys createAuthKeys(String namespaceId)
            throws ECloudException {
        this.checkSession();
        String url = String.format("%s/api/namespace/%s/key", this.apiHost, namespaceId);
        Response response = null;
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));
                // Uses the post overload that takes no body, only URL and header.
                response = this.client.post(url, authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.post(url, this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("add auth keys failed", response);
            }
            return Json.decode(response.body().string(), ECloudRet.AuthKeys.class);
        } catch (IOException ex) {
            throw new ECloudException("add auth keys failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }


    /**
     * Sends the whole rule list as one JSON array by POST to the bucket's corsrule path; nothing
     * is decoded on success.
     */
    public void setBucketCorsrule(String bucketId, List<ECloudCorerule> corsrules)
            throws ECloudException {
        this.checkSession();
        String url = String.format("%s/api/bucket/%s/corsrule", this.apiHost, bucketId);
        Response response = null;
        // Encoded once before the try and reused by both auth branches.
        String reqStr = Json.encode(corsrules);
        try {
            if (this.useQBoxAuth) {
                String authStr = String.format("QBox %s", this.auth.signRequest(url, null, null));
                response = this.client.post(url, reqStr.getBytes("utf-8"), authStr, ECLOUD_AUTHORIZATION_HEADER);
            } else {
                response = this.client.post(url, reqStr.getBytes("utf-8"), this.account.token, ECLOUD_X_AUTH_TOKEN_HEADER);
            }
            if (!response.isSuccessful()) {
                throw new ECloudException("set bucket corerule failed", response);
            }

        } catch (IOException ex) {
            throw new ECloudException("set bucket corerule failed", ex);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

}
