/*
 * Stand-in for the Qiniu eCloud management server, for the tests and the example only.
 * It answers the calls that ECloudManager makes, keeps its state in memory, and computes
 * every answer from what was sent to it.
 */
package com.qiniu.ecloud.stub;

import com.qiniu.ecloud.ECloudCorerule;
import com.qiniu.ecloud.ECloudReq;
import com.qiniu.ecloud.ECloudRet;
import com.qiniu.util.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ECloudServer {

    private static final Object OK = Collections.emptyMap();
    private static final List<String> SIZES = Arrays.asList("small", "middle", "large");
    private static final List<String> PAGE_TYPES = Arrays.asList("index", "404");
    private static final List<String> ITEMS = Arrays.asList("object", "capacity", "put", "get", "transfer", "bandwidth");

    /** a refused call: its status and the text of its error body */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class StoredFile {
        final ECloudRet.FileEntry entry = new ECloudRet.FileEntry();
        byte[] data;
    }

    private static final class Bucket {
        final ECloudRet.Bucket info = new ECloudRet.Bucket();
        String namespace;
        final TreeMap<String, StoredFile> files = new TreeMap<>();
        final List<long[]> events = new ArrayList<>(); // {second, 0 for put or 1 for get, bytes}
        final List<ECloudRet.Domain> domains = new ArrayList<>();
        ECloudRet.BucketMirror mirror;
        final ECloudRet.BucketMaxAge maxAge = new ECloudRet.BucketMaxAge();
        ECloudRet.AntiSpamConfig spam;
        final Map<String, byte[]> pages = new HashMap<>();
        List<ECloudCorerule> corsRules = new ArrayList<>();
    }

    private static final class Key {
        final ECloudRet.AuthKeys keys = new ECloudRet.AuthKeys();
        String namespace;
    }

    private final HttpServer http;
    private final String adminAccessKey;
    private final String adminSecretKey;
    private final SecureRandom random = new SecureRandom();
    private int lastId;

    private final Map<String, ECloudRet.Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>(); // token -> account id
    private final Map<String, ECloudRet.Namespace> namespaces = new LinkedHashMap<>();
    private final Map<String, Bucket> buckets = new LinkedHashMap<>();
    private final Map<String, Key> keys = new LinkedHashMap<>();

    public ECloudServer(int port, String adminName, String adminPassword, String accessKey, String secretKey)
            throws IOException {
        this.adminAccessKey = accessKey;
        this.adminSecretKey = secretKey;
        ECloudRet.Account admin = new ECloudRet.Account();
        admin.id = nextId();
        admin.name = adminName;
        admin.role = 3;
        admin.namespace = "";
        accounts.put(admin.id, admin);
        passwords.put(admin.id, adminPassword);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 5) {
            System.err.println("usage: ECloudServer port adminName adminPassword accessKey secretKey");
            System.exit(2);
        }
        ECloudServer server = new ECloudServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
        System.out.println("eCloud stand-in serving http://127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** the CORS rules that the bucket received, which no call of the SDK reads back */
    public synchronized List<ECloudCorerule> corsRules(String bucketId) {
        return bucket(bucketId).corsRules;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String[] path = uri.getRawPath().substring("/api/".length()).split("/");
            Map<String, String> query = query(uri.getRawQuery());
            byte[] body = read(ex.getRequestBody());
            String method = ex.getRequestMethod();
            Object ret;
            if (path.length == 1 && path[0].equals("session") && method.equals("POST")) {
                ret = login(Json.decode(utf8(body), ECloudReq.LoginReq.class));
            } else {
                String caller = caller(ex, uri);
                int sub = path[0].equals("session") ? 1 : 2; // what follows the id, and a session has none
                String id = sub == 2 && path.length > 1 ? path[1] : "";
                String call = method + " " + path[0] + (path.length > sub ? " " + join(path, sub) : "");
                ret = route(ex, call, caller, id, query, body);
            }
            if (ret != null) {
                send(ex, 200, "application/json", Json.encode(ret).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Fail f) {
            send(ex, f.code, "application/json", error(f.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", error(String.valueOf(e)));
        }
    }

    private Object route(HttpExchange ex, String call, String caller, String id, Map<String, String> query,
                         byte[] body) throws IOException {
        String text = utf8(body);
        if (call.startsWith("POST bucket website/page/")) {
            return setPage(bucket(id), call.substring(call.lastIndexOf('/') + 1), multipart(ex, body));
        }
        if (call.matches("(HEAD|GET|DELETE) bucket website/page/.*")) {
            return page(ex, bucket(id), call.substring(call.lastIndexOf('/') + 1));
        }
        switch (call) {
            case "DELETE session":
                sessions.remove(ex.getRequestHeaders().getFirst("X-Auth-Token"));
                return OK;
            case "PUT session password": {
                ECloudReq.ChangePasswordReq req = Json.decode(text, ECloudReq.ChangePasswordReq.class);
                if (caller.isEmpty() || !passwords.get(caller).equals(req.oldPass)) {
                    throw new Fail(400, "old password does not match");
                }
                passwords.put(caller, required(req.newPass, "new"));
                return OK;
            }
            case "POST account":
                return createAccount(Json.decode(text, ECloudReq.CreateAccountReq.class));
            case "GET account":
                return id.isEmpty() ? accounts(new ArrayList<>(accounts.values()), query) : account(id);
            case "PUT account": {
                ECloudReq.UpdateAccountReq req = Json.decode(text, ECloudReq.UpdateAccountReq.class);
                ECloudRet.Account account = account(id);
                account.role = role(req.role);
                account.namespace = req.namespace;
                return account;
            }
            case "DELETE account":
                accounts.remove(account(id).id);
                passwords.remove(id);
                return OK;
            case "PUT account password":
                account(id);
                passwords.put(id, required(Json.decode(text, ECloudReq.UpdateAccountPassReq.class).password,
                        "password"));
                return OK;
            case "POST namespace":
                return createNamespace(Json.decode(text, ECloudReq.CreateNamespaceReq.class), caller);
            case "GET namespace":
                if (!id.isEmpty()) {
                    return namespace(id);
                }
                ECloudRet.NamespacesRet namespacesRet = new ECloudRet.NamespacesRet();
                List<ECloudRet.Namespace> allNamespaces = new ArrayList<>();
                for (String namespaceId : namespaces.keySet()) {
                    allNamespaces.add(namespace(namespaceId)); // with its buckets' files summed
                }
                namespacesRet.items = page(allNamespaces, query, namespacesRet).toArray(new ECloudRet.Namespace[0]);
                return namespacesRet;
            case "PUT namespace": {
                ECloudReq.UpdateNamespaceReq req = Json.decode(text, ECloudReq.UpdateNamespaceReq.class);
                ECloudRet.Namespace namespace = namespace(id);
                namespace.name = required(req.name, "name");
                namespace.adminId = req.adminId;
                return namespace;
            }
            case "DELETE namespace":
                namespaces.remove(namespace(id).id);
                buckets.values().removeIf(b -> b.namespace.equals(id));
                keys.values().removeIf(k -> k.namespace.equals(id));
                return OK;
            case "GET namespace managers": {
                namespace(id);
                List<ECloudRet.Account> managers = new ArrayList<>();
                for (ECloudRet.Account account : accounts.values()) {
                    if (id.equals(account.namespace)) {
                        managers.add(account);
                    }
                }
                return accounts(managers, query);
            }
            case "POST namespace bucket":
                return createBucket(namespace(id).id, Json.decode(text, ECloudReq.CreateBucketReq.class));
            case "GET namespace bucket": {
                namespace(id);
                ECloudRet.BucketsRet bucketsRet = new ECloudRet.BucketsRet();
                List<ECloudRet.Bucket> items = new ArrayList<>();
                for (Bucket bucket : namespaceBuckets(id)) {
                    items.add(view(bucket));
                }
                bucketsRet.items = page(items, query, bucketsRet).toArray(new ECloudRet.Bucket[0]);
                return bucketsRet;
            }
            case "GET namespace statistics":
                namespace(id);
                return statistics(namespaceBuckets(id), query);
            case "POST namespace key":
                return createKey(namespace(id).id);
            case "GET namespace key": {
                namespace(id);
                ECloudRet.AuthKeysRet keysRet = new ECloudRet.AuthKeysRet();
                List<ECloudRet.AuthKeys> items = new ArrayList<>();
                for (Key key : keys.values()) {
                    if (key.namespace.equals(id)) {
                        items.add(key.keys);
                    }
                }
                keysRet.items = items.toArray(new ECloudRet.AuthKeys[0]);
                return keysRet;
            }
            case "PUT key":
                if (!query.containsKey("suspend") && !query.containsKey("resume") || query.size() != 1) {
                    throw new Fail(400, "say suspend or resume");
                }
                key(id).status = query.containsKey("suspend") ? "suspend" : "resume";
                return key(id);
            case "DELETE key":
                keys.remove(key(id).id);
                return OK;
            default:
                if (call.split(" ")[1].equals("bucket")) {
                    return routeBucket(ex, call, bucket(id), query, text, body);
                }
                throw new Fail(404, "no such call: " + call);
        }
    }

    private Object routeBucket(HttpExchange ex, String call, Bucket bucket, Map<String, String> query, String text,
                               byte[] body) throws IOException {
        switch (call) {
            case "GET bucket":
                return view(bucket);
            case "DELETE bucket":
                buckets.remove(bucket.info.id);
                return OK;
            case "PUT bucket privacy":
                bucket.info.isPrivate = Boolean.valueOf(required(query.get("private"), "private"));
                return view(bucket);
            case "GET bucket statistics":
                return statistics(Collections.singletonList(bucket), query);
            case "POST bucket upload":
                return upload(bucket, multipart(ex, body));
            case "GET bucket files":
                return listFiles(bucket, query);
            case "GET bucket download": {
                StoredFile file = file(bucket, query.get("key"));
                bucket.events.add(new long[]{now(), 1, file.data.length});
                send(ex, 200, required(query.get("content-type"), "content-type"), file.data);
                return null;
            }
            case "GET bucket link":
                return link(bucket, query);
            case "GET bucket domain":
                return bucket.domains;
            case "POST bucket domain/bind":
                return bind(bucket, Json.decode(text, ECloudReq.BindUnbindReq.class).domain);
            case "POST bucket domain/unbind":
                bucket.domains.remove(domain(bucket, Json.decode(text, ECloudReq.BindUnbindReq.class).domain));
                return bucket.domains;
            case "PUT bucket domain": {
                ECloudRet.Domain chosen = domain(bucket,
                        Json.decode(text, ECloudReq.SetDefaultDomainReq.class).newDefaultDomain);
                for (ECloudRet.Domain domain : bucket.domains) {
                    domain.isDefault = domain == chosen;
                }
                return bucket.domains;
            }
            case "GET bucket mirror":
                return set(bucket.mirror, "mirror");
            case "PUT bucket mirror": {
                ECloudReq.SetBucketMirrorReq req = Json.decode(text, ECloudReq.SetBucketMirrorReq.class);
                ECloudRet.BucketMirror mirror = new ECloudRet.BucketMirror();
                mirror.source = required(req.source, "source");
                mirror.host = required(URI.create(req.source).getHost(), "host of source");
                bucket.mirror = mirror;
                return mirror;
            }
            case "DELETE bucket mirror":
                set(bucket.mirror, "mirror");
                bucket.mirror = null;
                return OK;
            case "GET bucket cache":
                return bucket.maxAge;
            case "PUT bucket cache":
                bucket.maxAge.maxAge = Json.decode(text, ECloudReq.SetBucketMaxAgeReq.class).maxAge;
                return bucket.maxAge;
            case "GET bucket quota":
                return bucket.info.quota;
            case "PUT bucket quota":
                bucket.info.quota = required(Json.decode(text, ECloudRet.BucketQuota.class), "quota");
                return bucket.info.quota;
            case "GET bucket spam":
                return set(bucket.spam, "anti-spam config");
            case "PUT bucket spam": {
                ECloudReq.SetSpamConfigReq req = Json.decode(text, ECloudReq.SetSpamConfigReq.class);
                if (req.mode != 1 && req.mode != 2) {
                    throw new Fail(400, "mode must be 1 (whitelist) or 2 (blacklist)");
                }
                bucket.spam = new ECloudRet.AntiSpamConfig();
                bucket.spam.mode = req.mode;
                bucket.spam.allowNoReferer = req.norefer;
                bucket.spam.pattern = req.pattern;
                return bucket.spam;
            }
            case "DELETE bucket spam":
                set(bucket.spam, "anti-spam config");
                bucket.spam = null;
                return OK;
            case "POST bucket corsrule": {
                ECloudCorerule[] rules = Json.decode(text, ECloudCorerule[].class);
                for (ECloudCorerule rule : rules) {
                    if (rule.allowedOrigins == null || rule.allowedOrigins.length == 0
                            || rule.allowedMethods == null || rule.allowedMethods.length == 0) {
                        throw new Fail(400, "a CORS rule needs an origin and a method");
                    }
                }
                bucket.corsRules = Arrays.asList(rules);
                return OK;
            }
            default:
                throw new Fail(404, "no such call: " + call);
        }
    }

    // sessions and who calls

    private ECloudRet.LoginRet login(ECloudReq.LoginReq req) {
        for (ECloudRet.Account account : accounts.values()) {
            if (account.name.equals(req.username) && passwords.get(account.id).equals(req.password)) {
                ECloudRet.LoginRet ret = new ECloudRet.LoginRet();
                ret.id = account.id;
                ret.name = account.name;
                ret.role = String.valueOf(account.role);
                ret.namespace = account.namespace;
                ret.isSuper = String.valueOf(account.role == 3);
                ret.token = randomText();
                sessions.put(ret.token, account.id);
                return ret;
            }
        }
        throw new Fail(401, "wrong user name or password");
    }

    /** @return the calling account's id, or "" for a caller signing with a key pair */
    private String caller(HttpExchange ex, URI uri) {
        String accountId = sessions.get(ex.getRequestHeaders().getFirst("X-Auth-Token"));
        if (accountId != null && accounts.containsKey(accountId)) {
            return accountId;
        }
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("QBox ") && authorization.indexOf(':') > 0) {
            String accessKey = authorization.substring("QBox ".length(), authorization.indexOf(':'));
            String secretKey = accessKey.equals(adminAccessKey) ? adminSecretKey : null;
            for (Key key : keys.values()) {
                if (key.keys.accessKeyId.equals(accessKey) && !key.keys.status.equals("suspend")) {
                    secretKey = key.keys.accessKeySecret;
                }
            }
            String signed = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + "\n";
            if (secretKey != null && authorization.equals("QBox " + accessKey + ":" + sign(secretKey, signed))) {
                return "";
            }
        }
        throw new Fail(401, "log in or sign the request");
    }

    // accounts and namespaces

    private ECloudRet.Account createAccount(ECloudReq.CreateAccountReq req) {
        for (ECloudRet.Account account : accounts.values()) {
            if (account.name.equals(req.name)) {
                throw new Fail(400, "account name taken: " + req.name);
            }
        }
        ECloudRet.Account account = new ECloudRet.Account();
        account.role = role(req.role);
        account.name = required(req.name, "name");
        account.namespace = req.namespace;
        account.id = nextId();
        passwords.put(account.id, required(req.password, "password"));
        accounts.put(account.id, account);
        return account;
    }

    private ECloudRet.AccountsRet accounts(List<ECloudRet.Account> all, Map<String, String> query) {
        ECloudRet.AccountsRet ret = new ECloudRet.AccountsRet();
        ret.items = page(all, query, ret).toArray(new ECloudRet.Account[0]);
        return ret;
    }

    private ECloudRet.Namespace createNamespace(ECloudReq.CreateNamespaceReq req, String caller) {
        ECloudRet.Namespace namespace = new ECloudRet.Namespace();
        namespace.name = required(req.name, "name");
        namespace.adminId = req.adminId;
        namespace.userId = caller.isEmpty() ? 0 : Integer.parseInt(caller);
        namespace.id = nextId();
        namespaces.put(namespace.id, namespace);
        return namespace;
    }

    private ECloudRet.Namespace namespace(String id) {
        ECloudRet.Namespace namespace = found(namespaces.get(id), "namespace", id);
        namespace.objNum = 0;
        namespace.usedCap = 0;
        for (Bucket bucket : namespaceBuckets(id)) {
            namespace.objNum += view(bucket).objNum;
            namespace.usedCap += bucket.info.usedCap;
        }
        return namespace;
    }

    private <T> List<T> page(List<T> all, Map<String, String> query, ECloudRet.PagerRet ret) {
        ret.total = all.size();
        ret.perpage = query.containsKey("perpage") ? Integer.parseInt(query.get("perpage")) : all.size();
        ret.page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        if (ret.perpage < 0 || ret.page < 1) {
            throw new Fail(400, "bad pager");
        }
        int from = (int) Math.min(all.size(), (long) (ret.page - 1) * ret.perpage);
        return all.subList(from, Math.min(all.size(), from + ret.perpage));
    }

    // buckets and their files

    private ECloudRet.Bucket createBucket(String namespaceId, ECloudReq.CreateBucketReq req) {
        for (Bucket other : buckets.values()) {
            if (other.info.name.equals(req.name)) {
                throw new Fail(400, "bucket name taken: " + req.name);
            }
        }
        Bucket bucket = new Bucket();
        bucket.info.name = required(req.name, "name");
        bucket.info.isPrivate = req.isPrivate;
        bucket.info.quota = new ECloudRet.BucketQuota();
        bucket.info.id = nextId();
        bucket.namespace = namespaceId;
        buckets.put(bucket.info.id, bucket);
        return view(bucket);
    }

    private ECloudRet.Bucket view(Bucket bucket) {
        bucket.info.objNum = bucket.files.size();
        bucket.info.usedCap = 0;
        for (StoredFile file : bucket.files.values()) {
            bucket.info.usedCap += file.data.length;
        }
        return bucket.info;
    }

    private List<Bucket> namespaceBuckets(String namespaceId) {
        List<Bucket> list = new ArrayList<>();
        for (Bucket bucket : buckets.values()) {
            if (bucket.namespace.equals(namespaceId)) {
                list.add(bucket);
            }
        }
        return list;
    }

    private ECloudRet.UploadRet upload(Bucket bucket, Map<String, Object[]> parts) {
        Object[] part = required(parts.get("file"), "part file");
        String prefix = parts.containsKey("prefix") ? utf8((byte[]) parts.get("prefix")[1]) : "";
        StoredFile file = new StoredFile();
        file.data = (byte[]) part[1];
        file.entry.key = prefix + required((String) part[0], "file name");
        file.entry.hash = hash(file.data);
        file.entry.mimeType = "application/octet-stream";
        file.entry.fileSize = file.data.length;
        file.entry.putTime = now() * 10000000L; // in units of 100 ns
        bucket.files.put(file.entry.key, file);
        bucket.events.add(new long[]{now(), 0, file.data.length});
        ECloudRet.UploadRet ret = new ECloudRet.UploadRet();
        ret.key = file.entry.key;
        ret.hash = file.entry.hash;
        return ret;
    }

    /** listing by prefix and delimiter, and search by path and a part of the key */
    private ECloudRet.ListFilesRet listFiles(Bucket bucket, Map<String, String> query) {
        String prefix = query.containsKey("path") ? query.get("path") : query.getOrDefault("prefix", "");
        String search = query.get("search");
        String delimiter = query.getOrDefault("delimiter", "");
        int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
        List<ECloudRet.FileEntry> entries = new ArrayList<>();
        LinkedHashSet<String> prefixes = new LinkedHashSet<>();
        String last = null;
        boolean more = false;
        for (String key : bucket.files.tailMap(query.getOrDefault("marker", ""), false).keySet()) {
            if (!key.startsWith(prefix) || search != null && !key.contains(search)) {
                continue;
            }
            int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String folded = cut < 0 ? null : key.substring(0, cut + delimiter.length());
            if (folded == null || !prefixes.contains(folded)) {
                if (entries.size() + prefixes.size() == limit) {
                    more = true;
                    break;
                }
                if (folded == null) {
                    entries.add(bucket.files.get(key).entry);
                } else {
                    prefixes.add(folded);
                }
            }
            last = key;
        }
        ECloudRet.ListFilesRet ret = new ECloudRet.ListFilesRet();
        ret.entries = entries.toArray(new ECloudRet.FileEntry[0]);
        ret.prefixes = prefixes.toArray(new String[0]);
        ret.marker = more ? last : "";
        return ret;
    }

    private StoredFile file(Bucket bucket, String key) {
        return found(bucket.files.get(required(key, "key")), "file", key);
    }

    private ECloudRet.FileLinkRet link(Bucket bucket, Map<String, String> query) {
        String key = file(bucket, query.get("key")).entry.key;
        String host = domain(bucket, query.get("domain")).domain;
        ECloudRet.FileLinkRet ret = new ECloudRet.FileLinkRet();
        ret.link = "http://" + host + "/" + key;
        if (bucket.info.isPrivate) {
            ret.link += "?e=" + (now() + 3600);
            ret.link += "&token=" + adminAccessKey + ":" + sign(adminSecretKey, ret.link);
        }
        return ret;
    }

    private List<ECloudRet.Domain> bind(Bucket bucket, String name) {
        for (Bucket other : buckets.values()) {
            for (ECloudRet.Domain domain : other.domains) {
                if (domain.domain.equals(name)) {
                    throw new Fail(400, "domain already bound: " + name);
                }
            }
        }
        ECloudRet.Domain domain = new ECloudRet.Domain();
        domain.domain = required(name, "domain");
        domain.isDefault = bucket.domains.isEmpty();
        bucket.domains.add(domain);
        return bucket.domains;
    }

    private ECloudRet.Domain domain(Bucket bucket, String name) {
        for (ECloudRet.Domain domain : bucket.domains) {
            if (domain.domain.equals(name)) {
                return domain;
            }
        }
        throw new Fail(400, "domain not bound to this bucket: " + name);
    }

    private Object setPage(Bucket bucket, String type, Map<String, Object[]> parts) {
        pageType(type);
        bucket.pages.put(type, (byte[]) required(parts.get("file"), "part file")[1]);
        return OK;
    }

    private Object page(HttpExchange ex, Bucket bucket, String type) throws IOException {
        byte[] page = found(bucket.pages.get(pageType(type)), "page", type);
        if (ex.getRequestMethod().equals("DELETE")) {
            bucket.pages.remove(type);
            return OK;
        }
        send(ex, 200, "text/html", page);
        return null;
    }

    private static String pageType(String type) {
        if (!PAGE_TYPES.contains(type)) {
            throw new Fail(400, "page type must be index or 404");
        }
        return type;
    }

    /** one value a slot, from the files stored and the uploads and downloads recorded */
    private ECloudRet.BucketStatistics statistics(List<Bucket> over, Map<String, String> query) {
        String name = query.get("name");
        if (!ITEMS.contains(name)) {
            throw new Fail(400, "unknown item: " + name);
        }
        if (!SIZES.contains(query.get("size"))) {
            throw new Fail(400, "unknown size: " + query.get("size"));
        }
        String range = query.get("range");
        long step = "1d".equals(range) ? 86400 : "5m".equals(range) ? 300 : 0;
        if (step == 0) {
            throw new Fail(400, "unknown range: " + range);
        }
        long start = Long.parseLong(query.get("start"));
        long end = Long.parseLong(query.get("end"));
        List<Long> times = new ArrayList<>();
        List<Long> datas = new ArrayList<>();
        for (long slot = start; slot <= end; slot += step) {
            long objects = 0, bytes = 0, puts = 0, gets = 0, transfer = 0;
            for (Bucket bucket : over) {
                for (StoredFile file : bucket.files.values()) {
                    if (file.entry.putTime / 10000000L < slot + step) {
                        objects++;
                        bytes += file.data.length;
                    }
                }
                for (long[] event : bucket.events) {
                    if (event[0] >= slot && event[0] < slot + step) {
                        puts += 1 - event[1];
                        gets += event[1];
                        transfer += event[1] * event[2];
                    }
                }
            }
            long[] values = {objects, bytes, puts, gets, transfer, transfer * 8 / step};
            times.add(slot);
            datas.add(values[ITEMS.indexOf(name)]);
        }
        ECloudRet.BucketStatistics ret = new ECloudRet.BucketStatistics();
        ret.times = times.stream().mapToLong(Long::longValue).toArray();
        ret.datas = datas.stream().mapToLong(Long::longValue).toArray();
        return ret;
    }

    // access keys

    private ECloudRet.AuthKeys createKey(String namespaceId) {
        Key key = new Key();
        key.namespace = namespaceId;
        key.keys.id = nextId();
        key.keys.status = "resume";
        key.keys.accessKeyId = randomText();
        key.keys.accessKeySecret = randomText();
        keys.put(key.keys.id, key);
        return key.keys;
    }

    private ECloudRet.AuthKeys key(String id) {
        return found(keys.get(id), "key", id).keys;
    }

    // helpers

    private ECloudRet.Account account(String id) {
        return found(accounts.get(id), "account", id);
    }

    private Bucket bucket(String id) {
        return found(buckets.get(id), "bucket", id);
    }

    private static int role(int role) {
        if (role < 1 || role > 3) {
            throw new Fail(400, "role must be 1, 2 or 3");
        }
        return role;
    }

    private static <T> T found(T value, String what, String id) {
        if (value == null) {
            throw new Fail(404, "no such " + what + ": " + id);
        }
        return value;
    }

    private static <T> T set(T value, String what) {
        if (value == null) {
            throw new Fail(404, "no " + what + " is set");
        }
        return value;
    }

    private static <T> T required(T value, String what) {
        if (value == null) {
            throw new Fail(400, "missing " + what);
        }
        return value;
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    private String randomText() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String sign(String secretKey, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hash(byte[] data) {
        try {
            return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return each part by name: {file name or null, bytes} */
    private static Map<String, Object[]> multipart(HttpExchange ex, byte[] body) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("multipart/form-data; boundary=(.+)").matcher(type);
        if (!boundary.matches()) {
            throw new Fail(400, "expected a multipart body");
        }
        Map<String, Object[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char a byte
        for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] data = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name.group(1), new Object[]{fileName.find() ? fileName.group(1) : null, data});
            }
        }
        return parts;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String join(String[] parts, int from) {
        return String.join("/", Arrays.copyOfRange(parts, from, parts.length));
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] error(String message) {
        return Json.encode(Collections.singletonMap("error", message)).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
