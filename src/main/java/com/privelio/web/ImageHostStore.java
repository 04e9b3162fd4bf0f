/*
 * Keeps an index of uploaded images and folders, together with WebDAV, Telegram and quota
 * settings, in static fields that are loaded once from imagehost/images.json and rewritten whole
 * by save() after each change made through this class. An upload first checks the quota for its
 * scope, then always writes the bytes to a local directory chosen by scope, and, when WebDAV is
 * enabled, also PUTs them to a remote public/ or private/ path. Reads try WebDAV first and fall
 * back to the local file. Telegram-backed files are described by small JSON manifests under
 * tgstore subdirectories; these are written through a temp file and removed through the worker's
 * /del endpoint. Methods that add, remove or change entries hold the class lock, and save() takes
 * the same lock.
 */
package com.privelio.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privelio.PriveLio;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Image host data store with pluggable storage: local, WebDAV, or Telegram.
 */
public class ImageHostStore {

    /**
     * Relative path, so it resolves against the process working directory; the index, the config
     * copy and both upload folders live under it.
     */
    public static final Path IMG_DIR = Path.of("imagehost");
    /**
     * Each save writes only the WebDAV settings here; load() reads everything from INDEX_FILE
     * instead.
     */
    private static final Path CONFIG_FILE = IMG_DIR.resolve("config.json");
    /**
     * One JSON object with the keys webdav, quota, tg, images and folders, read by load() and
     * rewritten in full by save().
     */
    private static final Path INDEX_FILE = IMG_DIR.resolve("images.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Used for ImageEntry.time and FolderEntry.createdAt; upload() builds stored filenames with
     * its own compact pattern that has no separators.
     */
    private static final DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ---- Data models ----

    public static class ImageEntry {
        /**
         * Random UUID set at upload; getById, delete and moveImageToFolder match on it.
         */
        public String id;
        public String name;
        /**
         * Stored name in the form timestamp_sixHexChars_safeName; both the local file and the
         * WebDAV path use it, so it must not change after upload.
         */
        public String filename;
        public String uploader;
        public String time;
        /**
         * Byte length of the upload; summed for the quota checks and for stats().
         */
        public long size;
        /**
         * Chooses the read and delete path: "webdav" tries the remote copy first, "tg" skips local
         * files, and anything else uses only the local copy.
         */
        public String storage;   // "local", "webdav", "tg"
        /**
         * load() fills a missing scope with "private". The quota helpers count only an exact
         * "private", while stats() counts every non-public entry as private.
         */
        public String scope;     // "private" or "public"
        /**
         * list() with a null folder treats both null and "" as root.
         */
        public String folder;    // folder ID (null = root)
        /**
         * delete() calls deleteTgFile only when storage is "tg" and this is non-null.
         */
        public String tgId;      // TG manifest ID when storage==tg
    }

    /**
     * Folder record; images point to it through ImageEntry.folder by id, and ownership checks
     * compare owner with the caller's username.
     */
    public static class FolderEntry {
        public String id;
        public String name;
        public String owner;
        /**
         * Stored exactly as passed to createFolder; listFolders matches only the literal "public"
         * or "private".
         */
        public String scope;    // "private" or "public"
        public String createdAt;
    }

    /**
     * Insertion-ordered and persisted under "folders"; deleteFolder clears image references to a
     * removed folder.
     */
    private static final List<FolderEntry> folders = new ArrayList<>();

    /**
     * Gson builds this through the implicit no-arg constructor, so fields absent from the JSON
     * keep the defaults shown.
     */
    public static class WebDavConfig {
        public boolean enabled = false;
        public String url = "";
        public String username = "";
        public String password = "";
        /**
         * webDavUrl trims leading and trailing slashes, so "/imagehost/" and "imagehost" give the
         * same remote prefix.
         */
        public String imgDir = "imagehost";
    }

    /**
     * Telegram storage config.
     */
    public static class TgConfig {
        /**
         * Not enough on its own; isTgEnabled also needs a non-empty workerUrl.
         */
        public boolean enabled = false;
        public String workerUrl = "";     // Worker URL for file access
        /**
         * When empty, deleteTgFile skips the remote call but still removes the local manifest.
         */
        public String storeKey = "";      // sent as X-Store-Key when deleting files
        public long maxSize = 943718400L;  // configurable upload limit, default 900MB
        // Feature toggles
        public boolean imageHostEnabled = true;
        public boolean skinEnabled = false;
        public boolean fileLibraryEnabled = false;
    }

    /**
     * The L suffix keeps each product in long arithmetic; as int, 5 * 1024^3 = 5,368,709,120 would
     * overflow. userQuota is 536,870,912 bytes and adminQuota is 1,073,741,824.
     */
    public static class QuotaConfig {
        public long publicTotalLimit = 5L * 1024 * 1024 * 1024;
        public long videoPublicTotalLimit = 5L * 1024 * 1024 * 1024;
        public long userQuota = 512L * 1024 * 1024;
        public long adminQuota = 1024L * 1024 * 1024;
        public long fileLibraryQuota = 10L * 1024 * 1024 * 1024; // 10GB
    }

    // ---- Singleton state ----

    private static final List<ImageEntry> images = new ArrayList<>();
    private static WebDavConfig webDavConfig = new WebDavConfig();
    private static TgConfig tgConfig = new TgConfig();
    private static final Path LOCAL_UPLOADS = IMG_DIR.resolve("uploads");
    private static final Path PUBLIC_UPLOADS = IMG_DIR.resolve("public_uploads");
    /**
     * Default manifest directory, used by writeTgManifest and writeTgManifestChunks.
     */
    public static final Path TG_STORE_DIR = Path.of("tgstore", "imagehost");
    public static final Path TG_STORE_DIR_MCSKIN = Path.of("tgstore", "mcskin");
    // All TG manifest directories — scanned on read/delete
    private static final Path[] ALL_TG_DIRS = {
        TG_STORE_DIR,
        TG_STORE_DIR_MCSKIN,
        Path.of("tgstore", "video"),
        Path.of("tgstore", "filelibrary")
    };
    /**
     * Replaced wholesale by load() or updateQuotaConfig; getters return this same object.
     */
    private static QuotaConfig quotaConfig = new QuotaConfig();

    // ---- Init: load persisted data ----

    static {
        // Static initializers run in textual order, so every field above is already set when
        // load() runs. httpClient is declared further down with no initializer, so the value
        // assigned here is not overwritten.
        load();
        httpClient = HttpClient.newBuilder().build();
    }

    // ---- Persistence ----

    private static synchronized void load() {
        // A single try covers the whole load, so a failure partway leaves the fields that were
        // already read in place and the rest at their defaults.
        try {
            Files.createDirectories(IMG_DIR);
            Files.createDirectories(LOCAL_UPLOADS);
            Files.createDirectories(PUBLIC_UPLOADS);
            // When there is no index file yet, every config keeps its default and both lists stay
            // empty.
            if (Files.isRegularFile(INDEX_FILE)) {
                JsonObject root = JsonParser.parseString(Files.readString(INDEX_FILE)).getAsJsonObject();
                if (root.has("webdav")) {
                    webDavConfig = GSON.fromJson(root.get("webdav"), WebDavConfig.class);
                }
                if (root.has("quota")) {
                    quotaConfig = GSON.fromJson(root.get("quota"), QuotaConfig.class);
                }
                if (root.has("tg")) {
                    tgConfig = GSON.fromJson(root.get("tg"), TgConfig.class);
                }
                // Gson returns null for a JSON null value, so these guards keep the configs
                // non-null for later dereferences.
                if (webDavConfig == null) webDavConfig = new WebDavConfig();
                if (tgConfig == null) tgConfig = new TgConfig();
                if (quotaConfig == null) quotaConfig = new QuotaConfig();
                if (root.has("images")) {
                    JsonArray arr = root.getAsJsonArray("images");
                    // Cleared before refilling so that a reload replaces entries instead of
                    // appending duplicates.
                    images.clear();
                    for (JsonElement e : arr) {
                        ImageEntry entry = GSON.fromJson(e.getAsJsonObject(), ImageEntry.class);
                        if (entry != null) {
                            // Entries saved without a scope become private, which puts them under
                            // the per-user quota and the private listing.
                            if (entry.scope == null) entry.scope = "private";
                            images.add(entry);
                        }
                    }
                }
                if (root.has("folders")) {
                    JsonArray arr = root.getAsJsonArray("folders");
                    folders.clear();
                    for (JsonElement e : arr) {
                        FolderEntry f = GSON.fromJson(e.getAsJsonObject(), FolderEntry.class);
                        if (f != null) folders.add(f);
                    }
                }
            }
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load ImageHostStore", e);
        }
    }

    /**
     * Serializes the whole in-memory state each time. An IOException is only logged, so the
     * in-memory change stays even when the file was not written.
     */
    private static synchronized void save() {
        try {
            Files.createDirectories(IMG_DIR);
            JsonObject root = new JsonObject();
            root.add("webdav", GSON.toJsonTree(webDavConfig));
            root.add("quota", GSON.toJsonTree(quotaConfig));
            root.add("tg", GSON.toJsonTree(tgConfig));
            JsonArray arr = new JsonArray();
            for (ImageEntry img : images) {
                arr.add(GSON.toJsonTree(img));
            }
            root.add("images", arr);
            JsonArray folderArr = new JsonArray();
            for (FolderEntry f : folders) {
                folderArr.add(GSON.toJsonTree(f));
            }
            root.add("folders", folderArr);
            Files.writeString(INDEX_FILE, GSON.toJson(root));
            // Only the WebDAV settings go to config.json; nothing in this class reads it back.
            Files.writeString(CONFIG_FILE, GSON.toJson(webDavConfig));
        } catch (IOException e) {
            PriveLio.LOGGER.warn("Failed to save ImageHostStore: {}", e.getMessage());
        }
    }

    // ---- WebDAV helpers ----

    private static String webDavUrl(String remotePath) {
        // Joins base URL, trimmed imgDir and remotePath. For example, a base without a trailing
        // slash gets one, imgDir "/imagehost/" becomes "imagehost", and remotePath "public/a.png"
        // yields base + "imagehost/public/a.png". An empty remotePath yields base + "imagehost/",
        // which is the directory MKCOL target.
        String base = webDavConfig.url;
        if (!base.endsWith("/")) base += "/";
        String dir = webDavConfig.imgDir == null ? "" : webDavConfig.imgDir.replaceAll("^/+|/+$", "");
        String rel = dir.isEmpty() ? remotePath : dir + "/" + remotePath;
        return base + rel;
    }

    private static HttpClient httpClient;

    /**
     * Adds Basic auth only when a username is set, with a null password sent as empty. A method
     * name outside the four listed leaves the builder's default GET.
     */
    private static HttpRequest.Builder webDavReq(String method, String url) {
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(30));
        if (webDavConfig.username != null && !webDavConfig.username.isEmpty()) {
            String auth = Base64.getEncoder().encodeToString(
                    (webDavConfig.username + ":" + (webDavConfig.password == null ? "" : webDavConfig.password))
                            .getBytes(StandardCharsets.UTF_8));
            b.header("Authorization", "Basic " + auth);
        }
        if (method.equals("PUT"))      b.method("PUT", HttpRequest.BodyPublishers.noBody());
        else if (method.equals("DELETE")) b.method("DELETE", HttpRequest.BodyPublishers.noBody());
        else if (method.equals("MKCOL"))  b.method("MKCOL", HttpRequest.BodyPublishers.noBody());
        else if (method.equals("GET"))    b.method("GET", HttpRequest.BodyPublishers.noBody());
        return b;
    }

    /**
     * Builds its own request, with a 60-second timeout and the body attached, instead of using
     * webDavReq. Status 200, 201 or 204 counts as stored; any exception is logged and reported as
     * false.
     */
    private static boolean webDavPut(String remotePath, byte[] data) {
        try {
            String url = webDavUrl(remotePath);
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/octet-stream")
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                            (webDavConfig.username + ":" +
                             (webDavConfig.password == null ? "" : webDavConfig.password))
                                    .getBytes(StandardCharsets.UTF_8)))
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(data))
                    .build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            return resp.statusCode() == 201 || resp.statusCode() == 204 || resp.statusCode() == 200;
        } catch (Exception e) {
            PriveLio.LOGGER.warn("WebDAV PUT failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * WebDAV servers answer 405 to MKCOL on an existing collection, so 405 counts as success along
     * with 200 and 201.
     */
    private static boolean webDavMkDir(String remotePath) {
        try {
            String url = webDavUrl(remotePath);
            HttpRequest req = webDavReq("MKCOL", url).build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            return resp.statusCode() == 201 || resp.statusCode() == 405 || resp.statusCode() == 200;
        } catch (Exception e) {
            PriveLio.LOGGER.warn("WebDAV MKCOL failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * A 404 counts as success because the file is already gone.
     */
    private static boolean webDavDelete(String remotePath) {
        try {
            String url = webDavUrl(remotePath);
            HttpRequest req = webDavReq("DELETE", url).build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            return resp.statusCode() == 200 || resp.statusCode() == 204 || resp.statusCode() == 404;
        } catch (Exception e) {
            PriveLio.LOGGER.warn("WebDAV DELETE failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Any status other than 200 returns null, which makes readContent fall back to the local file.
     */
    private static byte[] webDavGet(String remotePath) {
        try {
            String url = webDavUrl(remotePath);
            HttpRequest req = webDavReq("GET", url).build();
            HttpResponse<byte[]> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofByteArray());
            if (resp.statusCode() != 200) return null;
            return resp.body();
        } catch (Exception e) {
            PriveLio.LOGGER.warn("WebDAV GET failed: {}", e.getMessage());
            return null;
        }
    }

    // ---- Quota helpers ----

    public static synchronized long getUserUsedBytes(String username) {
        // Only entries with the exact scope "private" and this uploader count; public uploads
        // never use a user's quota.
        long used = 0;
        for (ImageEntry img : images) {
            if ("private".equals(img.scope) && img.uploader.equals(username)) {
                used += img.size;
            }
        }
        return used;
    }

    public static long getUserQuota(String username, boolean isAdmin) {
        // The username is not consulted; the limit depends only on the admin flag.
        if (isAdmin) return quotaConfig.adminQuota;
        return quotaConfig.userQuota;
    }

    public static synchronized long getPublicUsedBytes() {
        // Sums every public entry regardless of uploader, for the shared publicTotalLimit.
        long used = 0;
        for (ImageEntry img : images) {
            if ("public".equals(img.scope)) {
                used += img.size;
            }
        }
        return used;
    }

    public static synchronized boolean canUploadPrivate(String username, boolean isAdmin, long size) {
        // Java monitors are reentrant, so calling the synchronized helpers while holding the lock
        // is fine. Example: 500 MiB used plus 12 MiB against a 512 MiB quota gives 512 <= 512,
        // which is allowed; one more byte is refused.
        long used = getUserUsedBytes(username);
        long quota = getUserQuota(username, isAdmin);
        return used + size <= quota;
    }

    public static synchronized boolean canUploadPublic(long size) {
        long used = getPublicUsedBytes();
        return used + size <= quotaConfig.publicTotalLimit;
    }

    // ---- Upload: local + WebDAV backup ----

    public static synchronized ImageEntry upload(String username, String fileName, byte[] imageBytes,
                                                  String mimeType, String scope, boolean isAdmin) {
        // Uploads to the root, with a null folder.
        return upload(username, fileName, imageBytes, mimeType, scope, isAdmin, null);
    }

    public static synchronized ImageEntry upload(String username, String fileName, byte[] imageBytes,
                                                  String mimeType, String scope, boolean isAdmin, String folder) {
        // Any scope other than "public" is checked against, and later stored as, private.
        if ("public".equals(scope)) {
            if (!canUploadPublic(imageBytes.length)) {
                PriveLio.LOGGER.warn("Public image host quota exceeded");
                return null;
            }
        } else {
            if (!canUploadPrivate(username, isAdmin, imageBytes.length)) {
                PriveLio.LOGGER.warn("User '{}' private quota exceeded", username);
                return null;
            }
        }
        // Replaces each disallowed character one for one with "_", keeping ASCII letters, digits,
        // dot, underscore, hyphen and the Unicode range in the pattern. For example, "my
        // photo(1).png" becomes "my_photo_1_.png". Because the length is kept, the name is empty
        // only when fileName was empty.
        String safeName = fileName.replaceAll("[^a-zA-Z0-9._\\u4e00-\\u9fa5-]", "_");
        if (safeName.isEmpty()) safeName = "image.png";
        // A 14-digit timestamp, the first six hex characters of a random UUID, then the safe name,
        // so two uploads of the same file in one second still get different names.
        String uniqueName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + "_" + UUID.randomUUID().toString().substring(0, 6) + "_" + safeName;

        // Save to local (always)
        Path targetDir = "public".equals(scope) ? PUBLIC_UPLOADS : LOCAL_UPLOADS;
        // The local copy is written whether or not WebDAV is enabled, which is what lets reads
        // fall back to it.
        Path localFile = targetDir.resolve(uniqueName);
        // If the local write fails, nothing is added to the index and null is returned.
        try {
            Files.createDirectories(targetDir);
            Files.write(localFile, imageBytes);
        } catch (IOException e) {
            PriveLio.LOGGER.warn("Failed to write local copy: {}", e.getMessage());
            return null;
        }

        // Also upload to WebDAV if configured
        if (webDavConfig.enabled) {
            // Creates the root directory, then the scope subdirectory; the || skips the second
            // MKCOL when the first fails. A failure is only logged and the PUT below is still
            // attempted.
            if (!webDavMkDir("") || !webDavMkDir("public".equals(scope) ? "public/" : "private/")) {
                PriveLio.LOGGER.warn("WebDAV mkdir failed, falling back to local");
            }
            // The remote path mirrors the local layout: public/ or private/ plus the unique name.
            boolean saved = webDavPut(("public".equals(scope) ? "public/" : "private/") + uniqueName, imageBytes);
            if (!saved) {
                PriveLio.LOGGER.warn("WebDAV upload failed for {}, using local", uniqueName);
            }
        }

        ImageEntry entry = new ImageEntry();
        entry.id = UUID.randomUUID().toString();
        entry.name = fileName;
        entry.filename = uniqueName;
        entry.uploader = username;
        entry.time = LocalDateTime.now().format(DTF);
        entry.size = imageBytes.length;
        // Set from the enabled flag alone, so the entry is marked "webdav" even when the PUT above
        // failed; readContent then serves the local copy.
        entry.storage = webDavConfig.enabled ? "webdav" : "local";
        entry.scope = "public".equals(scope) ? "public" : "private";
        entry.folder = folder;
        // Inserted at the front so the index stays newest first.
        images.add(0, entry);
        save();
        PriveLio.LOGGER.info("ImageHost upload by '{}': {} ({} bytes, {}, {})",
                username, uniqueName, imageBytes.length, entry.storage, entry.scope);
        return entry;
    }

    // ---- Query ----

    public static synchronized List<ImageEntry> list(String username, String scope) {
        return list(username, scope, null);
    }

    /**
     * Filters by folder first, then by scope. A public request returns every public entry in that
     * folder; a private request returns the caller's own private entries, or all private entries
     * when the username is exactly "admin".
     */
    public static synchronized List<ImageEntry> list(String username, String scope, String folder) {
        List<ImageEntry> result = new ArrayList<>();
        for (ImageEntry img : images) {
            // Filter by folder: null folder = root (entries with no folder or no folder field)
            boolean folderMatch;
            if (folder == null) {
                // A null folder means root, which covers entries whose folder is null or "".
                folderMatch = (img.folder == null || img.folder.isEmpty());
            } else {
                folderMatch = folder.equals(img.folder);
            }
            if (!folderMatch) continue;

            if ("public".equals(scope)) {
                if ("public".equals(img.scope)) {
                    result.add(img);
                }
            } else {
                if ("private".equals(img.scope) && (img.uploader.equals(username) || "admin".equals(username))) {
                    result.add(img);
                }
            }
        }
        return result;
    }

    /**
     * List all items in a scope, ignoring folder nesting.
     */
    public static synchronized List<ImageEntry> listAll(String username, String scope) {
        // Same scope and "admin" rules as list(), but entries from every folder are included.
        List<ImageEntry> result = new ArrayList<>();
        for (ImageEntry img : images) {
            if ("public".equals(scope)) {
                if ("public".equals(img.scope)) result.add(img);
            } else {
                if ("private".equals(img.scope) && (img.uploader.equals(username) || "admin".equals(username))) {
                    result.add(img);
                }
            }
        }
        return result;
    }

    public static synchronized FolderEntry createFolder(String username, String name, String scope) {
        // Calls the full overload as a non-admin, so the one-public-folder limit applies.
        return createFolder(username, name, scope, false);
    }

    public static synchronized FolderEntry createFolder(String username, String name, String scope, boolean isAdmin) {
        // A blank or null name is refused before anything changes.
        if (name == null || name.trim().isEmpty()) return null;
        name = name.trim();
        // Longer names are cut to their first 50 characters; a 60-character name keeps characters
        // 0 to 49.
        if (name.length() > 50) name = name.substring(0, 50);
        // Public scope: non-admin users can only have one public folder
        if ("public".equals(scope) && !isAdmin) {
            // A non-admin who already owns any public folder gets null instead of a second one.
            for (FolderEntry f : folders) {
                if ("public".equals(f.scope) && f.owner.equals(username)) {
                    return null;  // already has a public folder
                }
            }
        }
        FolderEntry f = new FolderEntry();
        f.id = UUID.randomUUID().toString();
        f.name = name;
        f.owner = username;
        f.scope = scope;
        f.createdAt = LocalDateTime.now().format(DTF);
        folders.add(f);
        save();
        return f;
    }

    /**
     * Public folders are visible to their owner or to any admin. Private folders are visible only
     * to their owner, even for admins.
     */
    public static synchronized List<FolderEntry> listFolders(String username, String scope, boolean isAdmin) {
        List<FolderEntry> result = new ArrayList<>();
        for (FolderEntry f : folders) {
            if ("public".equals(scope)) {
                if ("public".equals(f.scope) && (f.owner.equals(username) || isAdmin)) {
                    result.add(f);
                }
            } else {
                if ("private".equals(f.scope) && f.owner.equals(username)) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    public static synchronized boolean renameFolder(String id, String username, String newName, boolean isAdmin) {
        // The new name is trimmed, but unlike createFolder it is not shortened.
        if (newName == null || newName.trim().isEmpty()) return false;
        FolderEntry f = getFolderById(id);
        if (f == null) return false;
        if (!isAdmin && !f.owner.equals(username)) return false;
        f.name = newName.trim();
        save();
        return true;
    }

    /**
     * Removes the folder and moves its images back to root; the images themselves are kept.
     */
    public static synchronized boolean deleteFolder(String id, String username, boolean isAdmin) {
        FolderEntry f = getFolderById(id);
        if (f == null) return false;
        if (!isAdmin && !f.owner.equals(username)) return false;
        folders.remove(f);
        // Clear folder reference from all images in this folder
        for (ImageEntry img : images) {
            if (id.equals(img.folder)) {
                img.folder = null;
            }
        }
        save();
        return true;
    }

    /**
     * A null or empty folderId moves the image to root. Otherwise the folder must exist, and a
     * non-admin must own both the image and the folder.
     */
    public static synchronized boolean moveImageToFolder(String imageId, String folderId, String username, boolean isAdmin) {
        ImageEntry img = getById(imageId);
        if (img == null) return false;
        if (!isAdmin && !img.uploader.equals(username)) return false;
        if (folderId != null && !folderId.isEmpty()) {
            FolderEntry f = getFolderById(folderId);
            if (f == null) return false;
            if (!isAdmin && !f.owner.equals(username)) return false;
            img.folder = folderId;
        } else {
            img.folder = null;
        }
        save();
        return true;
    }

    public static synchronized FolderEntry getFolderById(String id) {
        // Linear scan; a null id matches nothing because equals(null) is false.
        for (FolderEntry f : folders) {
            if (f.id.equals(id)) return f;
        }
        return null;
    }

    // ---- Delete ----

    public static synchronized boolean delete(String id, String username, boolean isAdmin) {
        // Linear lookup by id; a non-admin can delete only their own uploads.
        ImageEntry target = null;
        for (ImageEntry img : images) {
            if (img.id.equals(id)) { target = img; break; }
        }
        if (target == null) return false;
        if (!isAdmin && !target.uploader.equals(username)) return false;

        // Remove from WebDAV
        if ("webdav".equals(target.storage)) {
            String remotePath = ("public".equals(target.scope) ? "public/" : "private/") + target.filename;
            // The result is ignored, so the index and local removal go ahead even if the remote
            // delete failed.
            webDavDelete(remotePath);
        }

        // Remove from TG
        if ("tg".equals(target.storage) && target.tgId != null) {
            // Removes the remote chunks and the manifest; failures are logged inside deleteTgFile.
            deleteTgFile(target.tgId);
        }

        // Remove local copy unless stored in TG
        if (!"tg".equals(target.storage)) {
            // Both "local" and "webdav" entries have a local copy, because upload() always writes
            // one.
            Path targetDir = "public".equals(target.scope) ? PUBLIC_UPLOADS : LOCAL_UPLOADS;
            try { Files.deleteIfExists(targetDir.resolve(target.filename)); } catch (IOException ignored) {}
        }

        // Removed from the index only after the storage cleanup, then persisted.
        images.remove(target);
        save();
        return true;
    }

    // ---- File content ----

    public static byte[] readContent(ImageEntry entry) {
        // TG-stored images have no content to read here
        if ("tg".equals(entry.storage)) return null;

        // Try WebDAV first
        if ("webdav".equals(entry.storage)) {
            // Builds the same public/ or private/ path that upload() used for the PUT.
            String remotePath = ("public".equals(entry.scope) ? "public/" : "private/") + entry.filename;
            byte[] remote = webDavGet(remotePath);
            if (remote != null) return remote;
        }

        // Fall back to local file
        Path targetDir = "public".equals(entry.scope) ? PUBLIC_UPLOADS : LOCAL_UPLOADS;
        // Used for local entries and for WebDAV entries whose remote GET returned null; a missing
        // file yields null.
        try {
            return Files.readAllBytes(targetDir.resolve(entry.filename));
        } catch (IOException e) {
            return null;
        }
    }

    public static synchronized ImageEntry getById(String id) {
        // Linear scan over the index; returns the live entry, so changes to it reach disk only on
        // the next save.
        for (ImageEntry img : images) {
            if (img.id.equals(id)) return img;
        }
        return null;
    }

    // ---- WebDAV config ----

    public static synchronized void updateWebDavConfig(WebDavConfig cfg) {
        // Replaces the whole object, and a null resets to defaults; the new settings apply to the
        // next WebDAV request and are written at once.
        webDavConfig = cfg;
        if (webDavConfig == null) webDavConfig = new WebDavConfig();
        save();
    }

    public static WebDavConfig getWebDavConfig() {
        // Returns the live object, so field changes take effect right away but reach disk only on
        // the next save or persist().
        return webDavConfig;
    }

    // ---- Quota config ----

    public static synchronized void updateQuotaConfig(QuotaConfig cfg) {
        quotaConfig = cfg;
        if (quotaConfig == null) quotaConfig = new QuotaConfig();
        save();
    }

    public static QuotaConfig getQuotaConfig() {
        return quotaConfig;
    }

    // ---- TG config ----

    public static synchronized void updateTgConfig(TgConfig cfg) {
        tgConfig = cfg;
        if (tgConfig == null) tgConfig = new TgConfig();
        save();
    }

    public static TgConfig getTgConfig() {
        return tgConfig;
    }

    public static boolean isTgEnabled() {
        // Telegram counts as enabled only with the flag set and a non-empty worker URL; the three
        // feature checks below build on this.
        return tgConfig.enabled && tgConfig.workerUrl != null && !tgConfig.workerUrl.isEmpty();
    }

    /** Whether Telegram is enabled as the image-host backend. */
    public static boolean isTgImageHostEnabled() {
        return isTgEnabled() && tgConfig.imageHostEnabled;
    }

    /** Whether Telegram is enabled as the Minecraft skin backend. */
    public static boolean isTgSkinEnabled() {
        return isTgEnabled() && tgConfig.skinEnabled;
    }

    /** Whether Telegram is enabled as the file-library backend. */
    public static boolean isTgFileLibraryEnabled() {
        return isTgEnabled() && tgConfig.fileLibraryEnabled;
    }

    /** Generate a short ID: base36 timestamp plus three random base36 characters. */
    private static String generateTgShortId() {
        // The timestamp is the epoch milliseconds in base 36. The random part is in 0..46655 (36^3
        // - 1), which is "zzz" at most, and is left-padded to three characters, so a draw of 35
        // gives "z" and then "00z".
        String ts = Long.toString(System.currentTimeMillis(), 36);
        String rnd = Integer.toString((int)(Math.random() * 46656), 36);
        while (rnd.length() < 3) rnd = "0" + rnd;
        return ts + rnd;
    }

    /** Write a TG manifest using the default imagehost directory. */
    public static synchronized String writeTgManifest(String filename, String mime, long size,
                                                       String fileId, String filePath, int messageId) {
        // Writes to the imagehost manifest directory with no thumbnail fields.
        return writeTgManifestTo(TG_STORE_DIR, filename, mime, size, fileId, filePath, messageId, null, null);
    }

    /** Write a TG manifest (single .json) into the default imagehost directory. */
    public static synchronized String writeTgManifest(String filename, String mime, long size,
                                                       String fileId, String filePath, int messageId,
                                                       String thumbFid, String thumbFp) {
        return writeTgManifestTo(TG_STORE_DIR, filename, mime, size, fileId, filePath, messageId, thumbFid, thumbFp);
    }

    /** Write a TG manifest (single .json) into a custom directory. */
    public static synchronized String writeTgManifestTo(Path dir, String filename, String mime, long size,
                                                         String fileId, String filePath, int messageId,
                                                         String thumbFid, String thumbFp) {
        // Writes a manifest with one chunk (index 0) and a single message id. The file is written
        // as id.tmp and then moved to id.json, so a reader never sees a half-written .json.
        // Returns the short id, or null after logging any failure.
        try {
            Files.createDirectories(dir);
            String id = generateTgShortId();
            JsonObject manifest = new JsonObject();
            manifest.addProperty("filename", filename);
            manifest.addProperty("mime", mime);
            manifest.addProperty("size", size);
            manifest.addProperty("storage", "tg");
            JsonArray chunks = new JsonArray();
            JsonObject chunk = new JsonObject();
            chunk.addProperty("index", 0);
            chunk.addProperty("fid", fileId);
            // Included only when given; readers must handle chunks without a filePath.
            if (filePath != null) chunk.addProperty("filePath", filePath);
            chunk.addProperty("size", size);
            chunks.add(chunk);
            manifest.add("chunks", chunks);
            JsonArray msgIds = new JsonArray();
            msgIds.add(messageId);
            manifest.add("msgIds", msgIds);
            // Thumbnail keys are added only when given, so manifests without thumbnails have no
            // such keys.
            if (thumbFid != null) manifest.addProperty("thumb_fid", thumbFid);
            if (thumbFp != null) manifest.addProperty("thumb_fp", thumbFp);
            Path tmp = dir.resolve(id + ".tmp");
            Path target = dir.resolve(id + ".json");
            Files.writeString(tmp, GSON.toJson(manifest), StandardCharsets.UTF_8);
            // REPLACE_EXISTING lets the rename succeed even if a file with that id is already
            // present.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            PriveLio.LOGGER.info("TG manifest written to {}: {}", dir, id);
            return id;
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to write TG manifest: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Embeds the caller's chunk and message-id arrays as given and always writes into
     * TG_STORE_DIR; it uses the same temp-then-move step as the single-chunk writer.
     */
    public static synchronized String writeTgManifestChunks(String filename, String mime, long size,
                                                             JsonArray chunks, JsonArray msgIds) {
        try {
            Files.createDirectories(TG_STORE_DIR);
            String id = generateTgShortId();
            JsonObject manifest = new JsonObject();
            manifest.addProperty("filename", filename);
            manifest.addProperty("mime", mime);
            manifest.addProperty("size", size);
            manifest.addProperty("storage", "tg");
            manifest.add("chunks", chunks);
            manifest.add("msgIds", msgIds);
            Path tmp = TG_STORE_DIR.resolve(id + ".tmp");
            Path target = TG_STORE_DIR.resolve(id + ".json");
            Files.writeString(tmp, GSON.toJson(manifest), StandardCharsets.UTF_8);
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            PriveLio.LOGGER.info("TG chunked manifest written: {} ({} chunks)", id, chunks.size());
            return id;
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to write chunked TG manifest: {}", e.getMessage());
            return null;
        }
    }

    public static JsonObject readTgManifest(String id) {
        // Directories are searched in ALL_TG_DIRS order and the first existing file wins. A read
        // or parse error is logged and the search goes on to the next directory; null means no
        // directory had the id.
        for (Path dir : ALL_TG_DIRS) {
            try {
                Path p = dir.resolve(id + ".json");
                if (!Files.isRegularFile(p)) continue;
                return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            } catch (Exception e) {
                PriveLio.LOGGER.warn("Failed to read TG manifest {}: {}", id, e.getMessage());
            }
        }
        return null;
    }

    public static void deleteTgManifest(String id) {
        // Tries every manifest directory, since the caller does not say which one holds the id;
        // missing files and errors are ignored.
        for (Path dir : ALL_TG_DIRS) {
            try {
                Files.deleteIfExists(dir.resolve(id + ".json"));
            } catch (Exception ignored) {}
        }
    }

    public static String getTgFileUrl(String id) {
        // Returns null when no worker URL is set. One trailing slash is dropped, so a worker URL
        // "W/" and id "abc" give "W/f/abc".
        String base = tgConfig.workerUrl;
        if (base == null || base.isEmpty()) return null;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/f/" + id;
    }

    /** Delete all chunks for a TG manifest via batch DELETE to Worker. */
    public static void deleteTgFile(String tgId) {
        // Joins the manifest's msgIds with commas (for example 101, 102 and 103 become
        // "101,102,103") and sends them in a DELETE with the store key. The manifest is removed
        // locally even when no remote call is made.
        try {
            JsonObject manifest = readTgManifest(tgId);
            if (manifest != null && manifest.has("msgIds")) {
                String workerUrl = tgConfig.workerUrl;
                String storeKey = tgConfig.storeKey;
                if (workerUrl != null && !workerUrl.isEmpty() && storeKey != null && !storeKey.isEmpty()) {
                    if (workerUrl.endsWith("/")) workerUrl = workerUrl.substring(0, workerUrl.length() - 1);
                    String msgIdStr = "";
                    for (JsonElement e : manifest.getAsJsonArray("msgIds")) {
                        if (!msgIdStr.isEmpty()) msgIdStr += ",";
                        msgIdStr += e.getAsString();
                    }
                    HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create(workerUrl + "/del/" + tgId + "?msgIds=" + msgIdStr))
                        .header("X-Store-Key", storeKey)
                        .DELETE()
                        .build();
                    // The response status is not examined. If send throws, control jumps to the
                    // catch and the local manifest stays.
                    httpClient.send(req, HttpResponse.BodyHandlers.ofString());
                }
            }
            deleteTgManifest(tgId);
        } catch (Exception e) {
            PriveLio.LOGGER.warn("Failed to delete TG file {}: {}", tgId, e.getMessage());
        }
    }

    // ---- Statistics ----

    public static synchronized Map<String, Object> stats() {
        // Any entry that is not exactly "public" counts as private here, including entries with
        // other scope values.
        long privateBytes = 0, publicBytes = 0;
        int privateCount = 0, publicCount = 0;
        for (ImageEntry img : images) {
            if ("public".equals(img.scope)) {
                publicBytes += img.size;
                publicCount++;
            } else {
                privateBytes += img.size;
                privateCount++;
            }
        }
        // Map.of returns an immutable map, so callers cannot add keys to it.
        return Map.of(
            "privateCount", privateCount,
            "privateBytes", privateBytes,
            "publicCount", publicCount,
            "publicBytes", publicBytes
        );
    }

    public static List<ImageEntry> getImagesList() {
        // Returns the internal list itself. Callers that change it bypass the class lock and must
        // call persist() to save the change.
        return images;
    }

    public static void persist() {
        // Public entry point to save() for changes made directly to entries or to getImagesList().
        save();
    }

    // ---- Test WebDAV connection ----

    public static boolean testWebDavConnection(String url, String username, String password, String imgDir) {
        // Uses the given settings instead of the stored config. It PUTs "ok" to a timestamped
        // .test_ file, then DELETEs it. For example, imgDir "/imagehost/" tests base +
        // "imagehost/.test_<millis>.txt".
        try {
            String base = url;
            if (!base.endsWith("/")) base += "/";
            String dir = imgDir == null ? "" : imgDir.replaceAll("^/+|/+$", "");
            String testPath = (dir.isEmpty() ? "" : dir + "/") + ".test_" + System.currentTimeMillis() + ".txt";
            String fullUrl = base + testPath;
            byte[] testData = "ok".getBytes(StandardCharsets.UTF_8);
            // A fresh client, separate from the shared httpClient; each request sets its own
            // 30-second timeout.
            HttpClient client = HttpClient.newBuilder().build();
            String auth = "Basic " + Base64.getEncoder().encodeToString(
                    (username + ":" + (password == null ? "" : password))
                            .getBytes(StandardCharsets.UTF_8));
            HttpRequest putReq = HttpRequest.newBuilder()
                    .uri(URI.create(fullUrl))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", auth)
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(testData))
                    .build();
            HttpResponse<String> putResp = client.send(putReq, HttpResponse.BodyHandlers.ofString());
            // Success depends only on the PUT returning 200, 201 or 204; the DELETE result below
            // is ignored.
            if (putResp.statusCode() != 201 && putResp.statusCode() != 204 && putResp.statusCode() != 200) {
                return false;
            }
            HttpRequest delReq = HttpRequest.newBuilder()
                    .uri(URI.create(fullUrl))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", auth)
                    .method("DELETE", HttpRequest.BodyPublishers.noBody())
                    .build();
            client.send(delReq, HttpResponse.BodyHandlers.ofString());
            return true;
        } catch (Exception e) {
            PriveLio.LOGGER.warn("WebDAV test failed: {}", e.getMessage());
            return false;
        }
    }
}
