/*
 * Runs ECloudManager against an in-memory ECloudServer that is started once on a free loopback
 * port, so every test shares one server whose accounts, namespaces, buckets and keys pile up
 * across the run. Each test builds what it needs through admin(), which logs in the built-in
 * administrator, and bucket(), which adds a fresh namespace and bucket. unique() suffixes names
 * because the server rejects a second account or bucket with a taken name. refused() turns an
 * expected ECloudException into a value, so tests can assert on its status code or text. Expected
 * numbers follow from what the server computes from the calls sent to it.
 */
package com.qiniu.ecloud;

import com.qiniu.ecloud.stub.ECloudServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ECloudManager against the stand-in eCloud server: each area of calls, then the session, error, key-pair, paging and listing rules.
 */
public class ECloudManagerTest {

    /**
     * The server is built with these four values, so the admin login and the admin key pair used
     * below succeed only because they match.
     */
    private static final String ADMIN = "admin";
    private static final String ADMIN_PASSWORD = "admin-password";
    private static final String ACCESS_KEY = "admin-access-key";
    private static final String SECRET_KEY = "admin-secret-key";

    private static ECloudServer server;
    private static String host;
    /**
     * Counter behind unique(). It is static and never reset, so names stay distinct across all
     * tests in the run, whatever order JUnit picks.
     */
    private static int names;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws IOException {
        server = new ECloudServer(0, ADMIN, ADMIN_PASSWORD, ACCESS_KEY, SECRET_KEY);
        host = "http://127.0.0.1:" + server.port();
    }

    @AfterClass
    public static void stopServer() {
        // Stops at once, with no delay for exchanges still open.
        server.stop();
    }

    private static String unique(String name) {
        // The pre-increment gives "user1", "ns2" and so on; one counter serves every kind of name.
        return name + (++names);
    }

    private static ECloudManager admin() throws ECloudException {
        ECloudManager manager = new ECloudManager(host);
        manager.login(ADMIN, ADMIN_PASSWORD);
        return manager;
    }

    private static ECloudRet.Bucket bucket(ECloudManager manager, boolean isPrivate) throws ECloudException {
        // The logged-in admin's session id becomes the namespace's admin id.
        ECloudRet.Namespace namespace = manager.createNamespace(unique("ns"), manager.getSession().id);
        return manager.createBucket(namespace.id, unique("bucket"), isPrivate);
    }

    /**
     * The file goes in the TemporaryFolder rule's root, which JUnit removes after each test; the
     * returned path is what the upload and page calls take.
     */
    private String localFile(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static ECloudException refused(Call call) {
        try {
            call.run();
        } catch (ECloudException e) {
            return e;
        }
        // Thrown outside the try, so a call that succeeds fails the test instead of being caught
        // as a refusal.
        throw new AssertionError("the call was not refused");
    }

    /**
     * The lambda shape that refused() needs, since Runnable cannot throw the checked
     * ECloudException.
     */
    private interface Call {
        void run() throws ECloudException;
    }

    // each area of calls

    @Test
    public void signsInWithAccountAndSession() throws ECloudException {
        String name = unique("user");
        admin().createAccount(name, "first", ECloudRoles.SIMPLE_ADMIN, "");
        ECloudManager manager = new ECloudManager(host);
        manager.login(name, "first");
        assertEquals(name, manager.getSession().name);
        // Login answers the stored role number as a string, so SIMPLE_ADMIN must reach the server
        // as 2.
        assertEquals("2", manager.getSession().role);
        // Changing the password, logging out, then logging in with the new one proves the change
        // took effect; the old password would now get 401.
        manager.changePassword("first", "second");
        manager.logout();
        manager.login(name, "second");
        assertTrue(manager.getSession().token.length() > 0);
    }

    @Test
    public void signsRequestsWithAccessKeyPair() throws ECloudException {
        // With a key pair there is no session: each request carries a signature the server checks,
        // and such a caller counts as no account, so the namespace admin id is passed empty.
        ECloudManager manager = new ECloudManager(host, ACCESS_KEY, SECRET_KEY);
        ECloudRet.Namespace namespace = manager.createNamespace(unique("ns"), "");
        assertEquals(namespace.name, manager.getNamespace(namespace.id).name);
        ECloudRet.AccountsRet first = manager.getAccounts(new ECloudPager(1, 1));
        // The built-in admin is put first into the server's insertion-ordered account map and
        // never deleted, so a one-item first page is always it, whatever other tests created.
        assertEquals(ADMIN, first.items[0].name);
    }

    @Test
    public void managesAccounts() throws ECloudException {
        ECloudManager manager = admin();
        String namespaceId = manager.createNamespace(unique("ns"), "").id;
        String name = unique("user");
        ECloudRet.Account account = manager.createAccount(name, "pass", ECloudRoles.NAMESPACE_ADMIN, namespaceId);
        // The server echoes the role number it stored: NAMESPACE_ADMIN arrives as 1, and
        // SYSTEM_ADMIN below as 3.
        assertEquals(1, account.role);
        manager.updateAccount(account.id, ECloudRoles.SYSTEM_ADMIN, namespaceId);
        assertEquals(3, manager.getAccount(account.id).role);
        manager.updateAccountPassword(account.id, "changed");
        // A fresh manager logging in with the new password is the check; a refusal would throw and
        // fail the test.
        new ECloudManager(host).login(name, "changed");
        // A null pager asks for every account; the server then sets the page size to the total.
        assertTrue(Arrays.stream(manager.getAccounts(null).items).anyMatch(a -> a.id.equals(account.id)));
        ECloudRet.AccountsRet managers = manager.getNamespaceAccounts(namespaceId, null);
        // Only this account names the new namespace, so the managers list holds exactly one.
        assertEquals(1, managers.total);
        assertEquals(name, managers.items[0].name);
        manager.deleteAccount(account.id);
        // After deletion the lookup gets 404, the server's answer for any unknown id.
        assertEquals(404, refused(() -> manager.getAccount(account.id)).responseCode);
    }

    @Test
    public void managesNamespaces() throws ECloudException {
        ECloudManager manager = admin();
        String adminId = manager.getSession().id;
        ECloudRet.Namespace namespace = manager.createNamespace(unique("ns"), adminId);
        assertEquals(adminId, manager.getNamespace(namespace.id).adminId);
        manager.updateNamespace(namespace.id, "renamed", adminId);
        assertEquals("renamed", manager.getNamespace(namespace.id).name);
        // A null pager again lists every namespace, including those of other tests, hence
        // anyMatch.
        assertTrue(Arrays.stream(manager.getNamespaces(null).items).anyMatch(n -> n.name.equals("renamed")));
        manager.deleteNamespace(namespace.id);
        assertEquals(404, refused(() -> manager.getNamespace(namespace.id)).responseCode);
    }

    @Test
    public void managesBuckets() throws ECloudException {
        ECloudManager manager = admin();
        String namespaceId = manager.createNamespace(unique("ns"), "").id;
        ECloudRet.Bucket bucket = manager.createBucket(namespaceId, unique("bucket"), false);
        manager.setBucketPrivacy(bucket.id, true);
        assertTrue(manager.getBucket(bucket.id).isPrivate);
        ECloudRet.BucketsRet buckets = manager.getBuckets(namespaceId, null);
        // The namespace is new, so this bucket is its only one.
        assertEquals(1, buckets.total);
        assertEquals(bucket.name, buckets.items[0].name);
        manager.deleteBucket(bucket.id);
        assertEquals(404, refused(() -> manager.getBucket(bucket.id)).responseCode);
    }

    @Test
    public void uploadsListsSearchesDownloadsAndLinksFiles() throws Exception {
        ECloudManager manager = admin();
        ECloudRet.Bucket bucket = bucket(manager, false);
        // The prefix goes in front of the local file's name to form the key: "docs/" + "a.txt".
        ECloudRet.UploadRet upload = manager.uploadFile(bucket.id, localFile("a.txt", "alpha"), "docs/");
        assertEquals("docs/a.txt", upload.key);
        manager.uploadFile(bucket.id, localFile("b.txt", "beta!"), null);
        // Keys come back sorted because the server keeps files in a TreeMap: "b.txt" sorts before
        // "docs/a.txt" since 'b' < 'd'.
        ECloudRet.ListFilesRet list = manager.listBucketFiles(bucket.id, null, null, null, 10, false);
        assertEquals(Arrays.asList("b.txt", "docs/a.txt"),
                Arrays.asList(list.entries[0].key, list.entries[1].key));
        // The hash from the upload and the one in the listing are the same SHA-1 of the stored
        // bytes.
        assertEquals(upload.hash, list.entries[1].hash);
        // Search keeps keys under path "docs/" that contain "a"; only docs/a.txt qualifies, and
        // its size is the 5 bytes of "alpha".
        ECloudRet.ListFilesRet found = manager.searchBucketFiles(bucket.id, "docs/", "a", null, 10);
        assertEquals(1, found.entries.length);
        assertEquals(5, found.entries[0].fileSize);
        File saved = new File(folder.getRoot(), "saved");
        manager.downloadFile(bucket.id, upload.key, "text/plain", saved.getPath());
        assertEquals("alpha", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // A link needs a domain bound to the bucket; the server refuses an unbound one with 400.
        manager.bindDomain(bucket.id, "files.example.com");
        assertEquals("http://files.example.com/docs/a.txt",
                manager.getFileLink(bucket.id, upload.key, "files.example.com"));
        manager.setBucketPrivacy(bucket.id, true);
        String link = manager.getFileLink(bucket.id, upload.key, "files.example.com");
        // Once the bucket is private, the server appends an expiry second (now + 3600) and a token
        // made of the admin access key and an HMAC-SHA1 of the link so far; the pattern leaves the
        // digits and signature open.
        assertTrue(link, link.matches("http://files\\.example\\.com/docs/a\\.txt\\?e=\\d+&token=" + ACCESS_KEY + ":.+"));
    }

    @Test
    public void givesUsageStatistics() throws Exception {
        ECloudManager manager = admin();
        String namespaceId = manager.createNamespace(unique("ns"), "").id;
        ECloudRet.Bucket bucket = manager.createBucket(namespaceId, unique("bucket"), false);
        // A ten-byte file makes the sums below checkable: one put and one get of 10 bytes.
        String key = manager.uploadFile(bucket.id, localFile("stat.txt", "0123456789"), null).key;
        manager.downloadFile(bucket.id, key, null, new File(folder.getRoot(), "stat.out").getPath());
        // Taken after the upload and download, so both recorded events are at or before this
        // second.
        long now = System.currentTimeMillis() / 1000;
        ECloudRet.BucketStatistics puts = manager.getBucketStatistics(bucket.id, ECloudConsts.ITEM_HITS_PUT,
                now - 300, now, ECloudConsts.DATA_SIZE_SMALL, ECloudConsts.DATA_RANGE_5_MINUTE);
        // With 300-second slots from now-300 to now, slots start at now-300 and now; the next,
        // now+300, passes the end.
        assertArrayEquals(new long[]{now - 300, now}, puts.times);
        // An event at second t counts in the slot where start <= t < start+300, so depending on
        // whether the clock ticked since the upload it lands in either slot; only the sum is fixed
        // at one put.
        assertEquals(1, puts.datas[0] + puts.datas[1]);
        ECloudRet.BucketStatistics transfer = manager.getBucketStatistics(bucket.id, ECloudConsts.ITEM_TRANSFER,
                now - 300, now, ECloudConsts.DATA_SIZE_LARGE, ECloudConsts.DATA_RANGE_5_MINUTE);
        // Transfer counts downloaded bytes only, so the single 10-byte download gives 10 and the
        // upload adds nothing.
        assertEquals(10, transfer.datas[0] + transfer.datas[1]);
        // The +1 keeps this to two day slots: starting at now-172799 gives slots at it and at
        // now-86399, and a third would start at now+1, past the end; without +1 there would be
        // three.
        ECloudRet.NamespaceStatistics capacity = manager.getNamespaceStatistics(namespaceId,
                ECloudConsts.ITEM_CAPACITY, now - 2 * 86400 + 1, now, ECloudConsts.DATA_SIZE_MIDDLE,
                ECloudConsts.DATA_RANGE_1_DAY);
        // Capacity counts files put before each slot ends: the first slot ends at now-86399,
        // before the upload, giving 0; the second ends after it, giving the 10 bytes.
        assertArrayEquals(new long[]{0, 10}, capacity.datas);
    }

    @Test
    public void bindsAndChoosesDomains() throws ECloudException {
        ECloudManager manager = admin();
        ECloudRet.Bucket bucket = bucket(manager, false);
        manager.bindDomain(bucket.id, "one.example.com");
        manager.bindDomain(bucket.id, "two.example.com");
        ECloudRet.Domain[] domains = manager.getDomains(bucket.id);
        assertEquals(2, domains.length);
        // The first domain bound to a bucket becomes its default; later ones do not.
        assertTrue(domains[0].isDefault);
        manager.setDefaultDomain(bucket.id, "two.example.com");
        domains = manager.getDomains(bucket.id);
        // Choosing a default clears the flag on every other domain of the bucket, and the list
        // keeps binding order.
        assertFalse(domains[0].isDefault);
        assertTrue(domains[1].isDefault);
        manager.unbindDomain(bucket.id, "one.example.com");
        // Unbinding removes only the named domain.
        assertEquals("two.example.com", manager.getDomains(bucket.id)[0].domain);
        assertEquals(1, manager.getDomains(bucket.id).length);
    }

    @Test
    public void setsMirrorSource() throws ECloudException {
        ECloudManager manager = admin();
        ECloudRet.Bucket bucket = bucket(manager, false);
        manager.setBucketMirror(bucket.id, "http://origin.example.com/images", true);
        ECloudRet.BucketMirror mirror = manager.getBucketMirror(bucket.id);
        assertEquals("http://origin.example.com/images", mirror.source);
        // The host is parsed from the source URL.
        assertEquals("origin.example.com", mirror.host);
        manager.deleteBucketMirror(bucket.id);
        // With the mirror deleted, reading it gives 404, the server's answer when none is set.
        assertEquals(404, refused(() -> manager.getBucketMirror(bucket.id)).responseCode);
    }

    @Test
    public void setsCacheMaxAge() throws ECloudException {
        ECloudManager manager = admin();
        ECloudRet.Bucket bucket = bucket(manager, false);
        manager.setBucketMaxAge(bucket.id, 3600);
        assertEquals(3600, manager.getBucketMaxAge(bucket.id));
        // Setting again replaces the first value.
        manager.setBucketMaxAge(bucket.id, 60);
        assertEquals(60, manager.getBucketMaxAge(bucket.id));
    }

    @Test
    public void setsQuota() throws ECloudException {
        ECloudManager manager = admin();
        ECloudRet.Bucket bucket = bucket(manager, false);
        manager.setBucketQuota(bucket.id, 100, 2048);
        ECloudRet.BucketQuota quota = manager.getBucketQuota(bucket.id);
        assertEquals(100, quota.count);
        assertEquals(2048, quota.size);
        // The bucket's own view reports the quota just set.
        assertEquals(2048, manager.getBucket(bucket.id).quota.size);
    }

    @Test
    public void setsAntiSpamRules() throws ECloudException {
        ECloudManager manager = admin();
        ECloudRet.Bucket bucket = bucket(manager, false);
        // The server accepts only modes 1 and 2; mode 3 is refused in
        // refusedCallsCarryStatusAndBody.
        manager.setBucketAntiSpamConfig(bucket.id, ECloudConsts.ANTI_SPAM_MODE_BLACKLIST, true, "*.spam.example");
        ECloudRet.AntiSpamConfig config = manager.getBucketAntiSpamConfig(bucket.id);
        assertEquals(ECloudConsts.ANTI_SPAM_MODE_BLACKLIST, config.mode);
        assertTrue(config.allowNoReferer);
        assertEquals("*.spam.example", config.pattern);
        manager.deleteBucketAntiSpamConfig(bucket.id);
        assertEquals(404, refused(() -> manager.getBucketAntiSpamConfig(bucket.id)).responseCode);
    }

    @Test
    public void setsStaticPages() throws Exception {
        ECloudManager manager = admin();
        ECloudRet.Bucket bucket = bucket(manager, false);
        // The server answers 404 for a page type that has not been set, which this check reports
        // as false.
        assertFalse(manager.isBucketStaticPageSet(bucket.id, ECloudConsts.PAGE_TYPE_INDEX));
        manager.setBucketStaticPage(bucket.id, ECloudConsts.PAGE_TYPE_INDEX, localFile("index.html", "<h1>hi</h1>"));
        assertTrue(manager.isBucketStaticPageSet(bucket.id, ECloudConsts.PAGE_TYPE_INDEX));
        // Each page type is stored on its own, so setting the index page leaves the 404 page
        // unset.
        assertFalse(manager.isBucketStaticPageSet(bucket.id, ECloudConsts.PAGE_TYPE_404));
        assertEquals("<h1>hi</h1>", new String(manager.getBucketStaticPage(bucket.id, ECloudConsts.PAGE_TYPE_INDEX),
                StandardCharsets.UTF_8));
        manager.deleteBucketStaticPage(bucket.id, ECloudConsts.PAGE_TYPE_INDEX);
        assertFalse(manager.isBucketStaticPageSet(bucket.id, ECloudConsts.PAGE_TYPE_INDEX));
        // Only "index" and "404" are page types, so "about" is refused with 400 instead of being
        // reported as unset.
        assertEquals(400, refused(() -> manager.isBucketStaticPageSet(bucket.id, "about")).responseCode);
    }

    @Test
    public void managesNamespaceAccessKeys() throws ECloudException {
        ECloudManager manager = admin();
        String namespaceId = manager.createNamespace(unique("ns"), "").id;
        ECloudRet.AuthKeys keys = manager.createAuthKeys(namespaceId);
        // A new key pair starts in the resume status.
        assertEquals(ECloudConsts.STATUS_RESUME, keys.status);
        manager.setAuthKeysStatus(keys.id, ECloudConsts.STATUS_SUSPEND);
        ECloudRet.AuthKeys[] listed = manager.getAuthKeys(namespaceId).items;
        // The new namespace has just this one key, so it is first in the list.
        assertEquals(keys.accessKeyId, listed[0].accessKeyId);
        assertEquals(ECloudConsts.STATUS_SUSPEND, listed[0].status);
        manager.deleteAuthKeys(keys.id);
        // After deletion the namespace has no keys, and the list is an empty array.
        assertEquals(0, manager.getAuthKeys(namespaceId).items.length);
    }

    @Test
    public void setsCorsRules() throws ECloudException {
        ECloudManager manager = admin();
        ECloudRet.Bucket bucket = bucket(manager, false);
        // The second rule uses the longer constructor with null for its third argument and sets
        // exposed headers and a max age of 600.
        manager.setBucketCorsrule(bucket.id, Arrays.asList(
                new ECloudCorerule(new String[]{"http://a.example"}, new String[]{"GET"}),
                new ECloudCorerule(new String[]{"*"}, new String[]{"PUT", "POST"}, null, new String[]{"ETag"}, 600)));
        // Read straight from the server object, which keeps the rules in the order they were sent.
        List<ECloudCorerule> rules = server.corsRules(bucket.id);
        assertEquals(2, rules.size());
        assertArrayEquals(new String[]{"http://a.example"}, rules.get(0).allowedOrigins);
        assertArrayEquals(new String[]{"ETag"}, rules.get(1).exposedHeaders);
        assertEquals(600, rules.get(1).maxAge);
    }

    // the session, error, key-pair, paging and listing rules

    @Test
    public void asksToLogInBeforeLoginAndAfterLogout() throws ECloudException {
        ECloudManager manager = new ECloudManager(host);
        // Without a session, both a call and getSession() are refused, checked once through the
        // message and once through toString().
        assertTrue(refused(() -> manager.getAccounts(null)).getMessage().contains("login first"));
        assertTrue(refused(manager::getSession).toString().contains("login first"));
        manager.login(ADMIN, ADMIN_PASSWORD);
        manager.logout();
        // Logout ends the session, so getSession() is refused just as before login.
        assertTrue(refused(manager::getSession).getMessage().contains("login first"));
    }

    @Test
    public void refusedCallsCarryStatusAndBody() throws ECloudException {
        // A wrong password gets 401 from the login call itself.
        ECloudException wrongPassword = refused(() -> new ECloudManager(host).login(ADMIN, "wrong"));
        assertEquals(401, wrongPassword.responseCode);
        ECloudManager manager = admin();
        ECloudException missing = refused(() -> manager.getAccount("no-such-id"));
        assertEquals(404, missing.responseCode);
        // The exception's text carries the status and the server's JSON error body.
        assertTrue(missing.toString(), missing.toString().contains("status=404\nbody={\"error\":"));
        ECloudRet.Bucket bucket = bucket(manager, false);
        // Anti-spam mode 3 is outside 1 and 2, so the server answers 400.
        assertEquals(400, refused(() -> manager.setBucketAntiSpamConfig(bucket.id, 3, false, "x")).responseCode);
    }

    @Test
    public void keyPairsSignOnlyWhileActive() throws ECloudException {
        // A wrong secret makes a signature that does not match, so even the admin access key gets
        // 401.
        assertEquals(401, refused(() -> new ECloudManager(host, ACCESS_KEY, "wrong").getAccounts(null)).responseCode);
        ECloudManager manager = admin();
        String namespaceId = manager.createNamespace(unique("ns"), "").id;
        ECloudRet.AuthKeys keys = manager.createAuthKeys(namespaceId);
        // A pair made by createAuthKeys signs requests just as the admin pair does.
        ECloudManager keyed = new ECloudManager(host, keys.accessKeyId, keys.accessKeySecret);
        assertEquals(namespaceId, keyed.getNamespace(namespaceId).id);
        manager.setAuthKeysStatus(keys.id, ECloudConsts.STATUS_SUSPEND);
        // The server skips a suspended pair when it looks up the secret, so the signature no
        // longer matches and the call gets 401.
        assertEquals(401, refused(() -> keyed.getNamespace(namespaceId)).responseCode);
        manager.setAuthKeysStatus(keys.id, ECloudConsts.STATUS_RESUME);
        // Resuming makes the same pair work again; suspension does not delete it.
        assertEquals(namespaceId, keyed.getNamespace(namespaceId).id);
    }

    @Test
    public void pagerGivesOnePageAndNullGivesAll() throws ECloudException {
        ECloudManager manager = admin();
        for (int i = 0; i < 3; i++) {
            // Three more accounts ensure at least four exist, the built-in admin included, so
            // items[2] and items[3] below exist.
            manager.createAccount(unique("user"), "pass", ECloudRoles.SIMPLE_ADMIN, "");
        }
        ECloudRet.AccountsRet all = manager.getAccounts(null);
        // With no pager the page holds every account, so the count equals the total.
        assertEquals(all.total, all.items.length);
        ECloudRet.AccountsRet second = manager.getAccounts(new ECloudPager(2, 2));
        assertEquals(2, second.page);
        // Page 2 of size 2 starts at index (2 - 1) * 2 = 2, giving the third and fourth accounts
        // of the full list, which keeps insertion order.
        assertEquals(Arrays.asList(all.items[2].id, all.items[3].id),
                Arrays.asList(second.items[0].id, second.items[1].id));
    }

    @Test
    public void listingJoinsPrefixDelimiterAndLimit() throws Exception {
        ECloudManager manager = admin();
        ECloudRet.Bucket bucket = bucket(manager, false);
        String file = localFile("f", "x");
        // The same local file "f" under three prefixes gives the keys dir/f, dir/sub/f and top/f.
        for (String prefix : new String[]{"dir/", "dir/sub/", "top/"}) {
            manager.uploadFile(bucket.id, file, prefix);
        }
        // Walking keys under "dir/": dir/f has no "/" after the prefix, so it becomes an entry;
        // dir/sub/f would fold into "dir/sub/", but the limit of 1 is already reached, so listing
        // stops with more to come.
        ECloudRet.ListFilesRet first = manager.listBucketFiles(bucket.id, "dir/", null, "/", 1, false);
        assertEquals("dir/f", first.entries[0].key);
        // The marker is the last key taken, so the next call starts just after dir/f.
        assertEquals("dir/f", first.marker);
        ECloudRet.ListFilesRet next = manager.listBucketFiles(bucket.id, "dir/", first.marker, "/", 1, false);
        assertEquals(0, next.entries.length);
        assertArrayEquals(new String[]{"dir/sub/"}, next.prefixes);
        // Past dir/f, dir/sub/f folds into the prefix dir/sub/, top/f lacks the prefix, and
        // nothing is left, so the empty marker signals the end.
        assertEquals("", next.marker);
        // Without a delimiter nothing folds, and a null limit leaves the server default of 1000,
        // so both keys under dir/ come back.
        assertEquals(2, manager.listBucketFiles(bucket.id, "dir/", null, null, null, false).entries.length);
        // Search under top/ for "f" finds only top/f.
        assertEquals(1, manager.searchBucketFiles(bucket.id, "top/", "f", null, null).entries.length);
    }
}
