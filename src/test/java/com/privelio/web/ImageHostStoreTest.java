/*
 * Drives the static ImageHostStore API against real files, a private nginx WebDAV server and an
 * in-process HTTP server standing in for the Telegram worker. startNginx wipes the imagehost,
 * tgstore and dav trees, writes an nginx config with basic auth and PUT, DELETE and MKCOL on a
 * free loopback port, and waits until the server accepts connections; stopNginx clears the WebDAV
 * config and ends the process. All tests share the store's static state, so each test uses its own
 * uploader names and the quota test sets its public limit relative to current usage.
 */
package com.privelio.web;

import com.google.gson.JsonArray;
import com.privelio.TestHost;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** ImageHostStore used as a library: uploads, scopes and quotas, folders, WebDAV (nginx), Telegram manifests. */
class ImageHostStoreTest {
    /**
     * Made absolute because nginx.conf embeds these paths and nginx would read relative ones
     * against its prefix, not the test's working directory.
     */
    static final Path DAV = Path.of("dav").toAbsolutePath();
    static Process nginx;
    static int davPort;

    @BeforeAll
    static void startNginx() throws Exception {
        TestHost.deleteTree(Path.of("imagehost"));   // before the store loads it
        TestHost.deleteTree(Path.of("tgstore"));
        TestHost.deleteTree(DAV);
        Files.createDirectories(DAV.resolve("root"));
        Files.createDirectories(DAV.resolve("tmp"));
        // nginx's {PLAIN} scheme keeps the password as clear text, giving user dav with password
        // davpass, the pair the WebDAV test logs in with.
        Files.writeString(DAV.resolve("users"), "dav:{PLAIN}davpass\n");
        try (ServerSocket s = new ServerSocket(0)) {
            davPort = s.getLocalPort();
        }
        // daemon off and master_process off keep nginx in one foreground process, so destroy() in
        // stopNginx ends the server itself; the pid, logs and body temp files stay under DAV.
        Files.writeString(DAV.resolve("nginx.conf"), "daemon off; master_process off; pid " + DAV.resolve("nginx.pid") + ";\n"
                + "error_log " + DAV.resolve("error.log") + ";\nevents {}\nhttp {\n  access_log off;\n"
                + "  client_body_temp_path " + DAV.resolve("tmp") + ";\n  server {\n    listen 127.0.0.1:" + davPort + ";\n"
                + "    location / {\n      root " + DAV.resolve("root") + ";\n      auth_basic dav;\n      auth_basic_user_file " + DAV.resolve("users") + ";\n"
                + "      dav_methods PUT DELETE MKCOL;\n    }\n  }\n}\n");
        nginx = new ProcessBuilder("nginx", "-p", DAV.toString(), "-c", DAV.resolve("nginx.conf").toString())
                .redirectErrorStream(true).redirectOutput(DAV.resolve("out.log").toFile()).start();
        TestHost.await(() -> {
            // Opening a connection is the readiness check, and any exception, such as a refused
            // connection, counts as not listening yet.
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", davPort)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, "nginx to listen");
    }

    @AfterAll
    static void stopNginx() throws Exception {
        ImageHostStore.updateWebDavConfig(null);
        nginx.destroy();
        nginx.waitFor(5, TimeUnit.SECONDS);
    }

    /**
     * Byte i holds (byte) i, so the content is deterministic and wraps past 127 (index 200 holds
     * -56); two calls with the same n compare equal in the round-trip asserts.
     */
    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) i;
        return b;
    }

    /**
     * Limits are 100 bytes per user, 1000 for the admin side and a public total just 150 bytes
     * above what is already stored, so public uploads left by other tests do not count.
     */
    @Test
    void uploadsKeepToTheirQuotaAndScope() {
        ImageHostStore.QuotaConfig quota = new ImageHostStore.QuotaConfig();
        quota.userQuota = 100;
        quota.adminQuota = 1000;
        quota.publicTotalLimit = ImageHostStore.getPublicUsedBytes() + 150;
        ImageHostStore.updateQuotaConfig(quota);
        try {
            // The space and the ! in "my pic!" are expected to become underscores, with the stored
            // name ending in _my_pic_.png.
            ImageHostStore.ImageEntry mine = ImageHostStore.upload("amy", "my pic!.png", bytes(80), "image/png", "private", false);
            assertEquals("private", mine.scope);
            assertTrue(mine.filename.endsWith("_my_pic_.png"));
            assertEquals("private", ImageHostStore.upload("amy", "o.png", bytes(15), "image/png", "album", false).scope);
            // An unknown scope such as album is stored as private, leaving amy at 80 + 15 = 95
            // bytes; another 15 would make 110, over 100, so upload returns null.
            assertNull(ImageHostStore.upload("amy", "o.png", bytes(15), "image/png", "album", false));
            // The null scope also counts as private (the count of three below includes it): 95 +
            // 30 = 125 is refused, and with the last flag true the same upload fits the 1000-byte
            // limit.
            assertNull(ImageHostStore.upload("amy", "b.png", bytes(30), "image/png", null, false));
            assertNotNull(ImageHostStore.upload("amy", "b.png", bytes(30), "image/png", null, true));
            // Public uploads count against the public total: amy's 100 bytes fit the 150-byte
            // margin, while ben's 60 more would reach 160, so his upload is refused although 60 is
            // under his own quota.
            assertNotNull(ImageHostStore.upload("amy", "p.png", bytes(100), "image/png", "public", false));
            assertNull(ImageHostStore.upload("ben", "q.png", bytes(60), "image/png", "public", false));

            // Amy's private images are the 80, 15 and 30-byte ones; the user named admin also sees
            // them, and ben sees her public one.
            assertEquals(3, ImageHostStore.list("amy", "private").size());
            assertTrue(ImageHostStore.list("ben", "private").isEmpty());
            assertTrue(ImageHostStore.list("admin", "private").contains(mine));
            assertTrue(ImageHostStore.list("ben", "public").stream().anyMatch(i -> i.uploader.equals("amy")));
            assertArrayEquals(bytes(80), ImageHostStore.readContent(mine));
            // At least two rather than an exact count, because the store keeps images from the
            // other tests.
            assertTrue((int) ImageHostStore.stats().get("privateCount") >= 2);

            // A non-owner's delete succeeds only with the last flag true, and afterwards both the
            // entry and its stored bytes are gone.
            assertFalse(ImageHostStore.delete(mine.id, "ben", false));
            assertTrue(ImageHostStore.delete(mine.id, "ben", true));
            assertNull(ImageHostStore.getById(mine.id));
            assertNull(ImageHostStore.readContent(mine));
        } finally {
            ImageHostStore.updateQuotaConfig(null);
        }
    }

    @Test
    void foldersBelongToTheirOwnerAndNonAdminsGetOnePublicFolder() {
        // The name is trimmed of surrounding spaces and its non-Latin text kept as is.
        ImageHostStore.FolderEntry shared = ImageHostStore.createFolder("cat", "  我的相册  ", "public");
        assertEquals("我的相册", shared.name);
        // A non-admin may own one public folder: cat's second public folder is refused while a
        // private one is allowed, and with the flag true root gets two, which cat's listings do
        // not show.
        assertNull(ImageHostStore.createFolder("cat", "second", "public"));
        assertNotNull(ImageHostStore.createFolder("cat", "private one", "private"));
        assertNotNull(ImageHostStore.createFolder("root", "a", "public", true));
        assertNotNull(ImageHostStore.createFolder("root", "b", "public", true));
        assertEquals(1, ImageHostStore.listFolders("cat", "public", false).size());
        assertEquals(1, ImageHostStore.listFolders("cat", "private", false).size());

        assertFalse(ImageHostStore.renameFolder(shared.id, "dan", "x", false));
        assertTrue(ImageHostStore.renameFolder(shared.id, "dan", "改名", true));
        assertEquals("改名", ImageHostStore.getFolderById(shared.id).name);

        ImageHostStore.ImageEntry img = ImageHostStore.upload("cat", "c.png", bytes(10), "image/png", "public", false);
        assertFalse(ImageHostStore.moveImageToFolder(img.id, shared.id, "dan", false));
        assertTrue(ImageHostStore.moveImageToFolder(img.id, shared.id, "cat", false));
        // A folder id narrows list to that folder, list without one leaves filed images out, and
        // listAll returns them either way.
        assertTrue(ImageHostStore.list("cat", "public", shared.id).contains(img));
        assertFalse(ImageHostStore.list("cat", "public").contains(img));
        assertTrue(ImageHostStore.listAll("cat", "public").contains(img));
        // Deleting a folder as its owner unfiles its images rather than deleting them: img
        // remains, with folder null.
        assertFalse(ImageHostStore.deleteFolder(shared.id, "dan", false));
        assertTrue(ImageHostStore.deleteFolder(shared.id, "cat", false));
        assertNull(ImageHostStore.getById(img.id).folder);
    }

    @Test
    void dataIsReadBackWhenTheStoreLoadsAgain() throws Exception {
        ImageHostStore.ImageEntry img = ImageHostStore.upload("eve", "kept.png", bytes(12), "image/png", "private", false);
        // Changing the entry from getById is what persist writes, which shows getById hands back
        // the stored entry itself.
        ImageHostStore.getById(img.id).name = "renamed.png";
        ImageHostStore.persist();
        URL classes = ImageHostStore.class.getProtectionDomain().getCodeSource().getLocation();
        // A child-first loader defines a second ImageHostStore from the same class location, so
        // its static state starts over and can only learn the rename from the persisted files.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] { classes }, ImageHostStore.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names starting with the store's class name, which covers its nested classes, are
                // defined by this loader; every other class comes from the parent.
                if (!name.startsWith(ImageHostStore.class.getName())) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    // Checking findLoadedClass under the per-name lock keeps a class from being
                    // defined twice by this loader, which would throw LinkageError.
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        }) {
            Class<?> store = fresh.loadClass(ImageHostStore.class.getName());
            assertNotSame(ImageHostStore.class, store);
            // Reflection is needed because the fresh class and its entries are types distinct from
            // those this test was compiled against.
            Object entry = store.getMethod("getById", String.class).invoke(null, img.id);
            assertEquals("renamed.png", entry.getClass().getField("name").get(entry));
        }
    }

    @Test
    void webDavBacksUploadsUpAndReadsAndDeletesThem() throws Exception {
        String url = "http://127.0.0.1:" + davPort + "/";

        ImageHostStore.WebDavConfig cfg = new ImageHostStore.WebDavConfig();
        cfg.enabled = true;
        cfg.url = url;
        cfg.username = "dav";
        cfg.password = "davpass";
        cfg.imgDir = "/imgs/";
        ImageHostStore.updateWebDavConfig(cfg);
        for (String scope : List.of("public", "private")) {
            ImageHostStore.ImageEntry img = ImageHostStore.upload("fay", "d.png", bytes(50), "image/png", scope, false);
            assertEquals("webdav", img.storage);
            Path remote = DAV.resolve("root").resolve("imgs").resolve(scope).resolve(img.filename);
            assertArrayEquals(bytes(50), Files.readAllBytes(remote));

            // Removing the local copy makes readContent fetch the bytes back from WebDAV; public
            // and private uploads keep their local copies in different folders.
            Files.delete(ImageHostStore.IMG_DIR.resolve(scope.equals("public") ? "public_uploads" : "uploads").resolve(img.filename));
            assertArrayEquals(bytes(50), ImageHostStore.readContent(img));
            assertTrue(ImageHostStore.delete(img.id, "fay", false));
            assertFalse(Files.exists(remote));
        }
        // the connection check PUTs straight into imgDir, which the uploads have created
        assertTrue(ImageHostStore.testWebDavConnection(url, "dav", "davpass", "/imgs/"));
        // nginx answers the wrong password with 401, so the check fails, here with imgDir also
        // written without slashes.
        assertFalse(ImageHostStore.testWebDavConnection(url, "dav", "wrong", "imgs"));
    }

    @Test
    void telegramManifestsAreWrittenReadAndDeletedWithTheirRemoteFiles() throws Exception {
        List<String> received = new ArrayList<>();
        HttpServer worker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Stands in for the worker: records the method, URI and X-Store-Key of every request and
        // answers 200 with no body.
        worker.createContext("/", ex -> {
            received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Store-Key"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        worker.start();
        try {
            ImageHostStore.TgConfig tg = new ImageHostStore.TgConfig();
            tg.enabled = true;
            tg.workerUrl = "http://127.0.0.1:" + worker.getAddress().getPort() + "/";
            tg.storeKey = "key1";
            ImageHostStore.updateTgConfig(tg);
            assertTrue(ImageHostStore.isTgImageHostEnabled());
            assertFalse(ImageHostStore.isTgSkinEnabled());
            assertEquals(tg.workerUrl + "f/abc", ImageHostStore.getTgFileUrl("abc"));

            // The last argument, 11, is the message id that deleting this manifest later sends as
            // msgIds=11.
            String single = ImageHostStore.writeTgManifest("a.png", "image/png", 42, "fid1", "photos/a.png", 11);
            assertEquals("fid1", ImageHostStore.readTgManifest(single).getAsJsonArray("chunks").get(0).getAsJsonObject().get("fid").getAsString());
            JsonArray ids = new JsonArray();
            ids.add(12);
            ids.add(13);
            String chunked = ImageHostStore.writeTgManifestChunks("big.bin", "application/octet-stream", 99, new JsonArray(), ids);
            assertEquals(99, ImageHostStore.readTgManifest(chunked).get("size").getAsLong());

            ImageHostStore.ImageEntry entry = new ImageHostStore.ImageEntry();
            entry.id = "tg-entry";
            entry.uploader = "gus";
            entry.storage = "tg";
            entry.scope = "public";
            entry.tgId = chunked;
            ImageHostStore.getImagesList().add(entry);
            ImageHostStore.persist();
            // Because received holds only the DELETE afterwards, readContent sent no request to
            // the worker for this entry.
            assertNull(ImageHostStore.readContent(entry));
            assertTrue(ImageHostStore.delete("tg-entry", "gus", false));
            // Delete sends one DELETE to /del/ plus the manifest id, with the message ids joined
            // by commas and the store key in its header, then drops the manifest.
            assertEquals(List.of("DELETE /del/" + chunked + "?msgIds=12,13 key1"), received);
            assertNull(ImageHostStore.readTgManifest(chunked));

            ImageHostStore.deleteTgFile(single);
            assertEquals("DELETE /del/" + single + "?msgIds=11 key1", received.get(1));
            assertNull(ImageHostStore.readTgManifest(single));
        } finally {
            ImageHostStore.updateTgConfig(null);
            worker.stop(0);
        }
    }
}
