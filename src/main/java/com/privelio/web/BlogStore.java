/*
 * Keeps the blog's posts, comments, notifications, managed categories and tags, an index of
 * uploaded images, follow lists and private messages in static in-memory collections, and mirrors
 * each set to JSON files under BLOG_DIR. load() clears the caches and rereads notifications,
 * categories, tags, every per-user posts file, comments and the image index, then restarts a
 * daemon thread that prunes unreferenced images. Follows and messages are read once by a static
 * initializer instead of by load(). Most mutating methods hold the class monitor, change the
 * caches, then rewrite the whole matching file. Posts are reached through three linked indexes (id
 * to post, id to owner name, owner name to id list) that the add, update and delete methods keep
 * in step.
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
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 博客/公告系统存储管理
 * 每个用户的帖子独立存储在 xingyueblog/{用户名}/posts.json
 */
public class BlogStore {

    /**
     * Mutable post record whose public fields the store reads and writes directly; files are built
     * and parsed field by field with JsonObject, not by Gson reflection, so a new field needs
     * matching lines in loadUserPosts and saveUserPosts.
     */
    public static class BlogPost {
        public int id;
        public String title;
        public String content;
        public String summary;
        public String thumbnail;
        public String author;
        public String category;
        public List<String> tags;
        public String createdAt;
        public String updatedAt;
        /**
         * Stored like count. loadUserPosts raises it to at least the size of likedBy, and
         * toggleLike resets it to exactly that size.
         */
        public int likes;
        public int views;
        /**
         * Names of users who liked the post. The no-arg constructor leaves it null, so readers
         * check for null before using it.
         */
        public Set<String> likedBy;

        /**
         * Used by the loaders, which fill every field themselves, including the tags list and the
         * likedBy set.
         */
        public BlogPost() {}

        /**
         * Counters start at zero and likedBy starts empty. When the post goes through addPost, the
         * id, timestamps, author and counters given here are overwritten.
         */
        public BlogPost(int id, String title, String content, String summary,
                        String author, String category, List<String> tags,
                        String createdAt, String updatedAt) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.summary = summary;
            this.author = author;
            this.category = category;
            this.tags = tags;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.likes = 0;
            this.views = 0;
            this.likedBy = new HashSet<>();
        }
    }

    /**
     * Flat comment record. Threads come only from parentId pointing at another comment's id;
     * getCommentsPage and deleteComment rebuild the tree from those links.
     */
    public static class BlogComment {
        public int id;
        public int postId;
        public int parentId;  // 0=顶层评论, >0=回复某条评论
        public String author;
        public String content;
        public String createdAt;
        public int likes;
        public Set<String> likedBy;

        public BlogComment() {}

        public BlogComment(int id, int postId, String author, String content, String createdAt) {
            this.id = id;
            this.postId = postId;
            this.author = author;
            this.content = content;
            this.createdAt = createdAt;
            this.likes = 0;
            this.likedBy = new HashSet<>();
        }
    }

    /**
     * Notification addressed to targetUser. The full constructor marks it unread, and the
     * mark-read methods flip the flag in place before saving.
     */
    public static class Notification {
        public int id;
        public String type;      // 通知类型（如 message）
        public int postId;       // 相关帖子ID
        public int commentId;    // 相关评论ID（如果有）
        public String fromUser;  // 触发通知的用户
        public String content;   // 附加内容/摘要
        public String createdAt;
        public boolean unread;
        public String targetUser; // 接收通知的用户

        public Notification() {}
        public Notification(int id, String type, int postId, int commentId, String fromUser,
                            String content, String createdAt, String targetUser) {
            this.id = id;
            this.type = type;
            this.postId = postId;
            this.commentId = commentId;
            this.fromUser = fromUser;
            this.content = content;
            this.createdAt = createdAt;
            this.unread = true;
            this.targetUser = targetUser;
        }
    }

    /**
     * Relative path, so the blog data sits under the process's working directory.
     */
    public static final Path BLOG_DIR = Path.of("xingyueblog");
    private static final Path COMMENTS_FILE = BLOG_DIR.resolve("comments.json");
    /**
     * Pretty printing makes every saved JSON file indented and readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Fields are zero-padded and run from year down to second, so formatted timestamps order
     * correctly as plain strings. sortPostsByTime, the archive grouping and getConversations
     * compare them that way.
     */
    private static final DateTimeFormatter DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // 内存缓存：帖子ID -> 帖子
    private static final Map<Integer, BlogPost> posts = new ConcurrentHashMap<>();
    // 内存缓存：帖子ID -> 用户名（accelerate lookups）
    private static final Map<Integer, String> postOwners = new ConcurrentHashMap<>();
    // 内存缓存：用户名 -> 该用户的帖子ID列表
    private static final Map<String, List<Integer>> userPosts = new ConcurrentHashMap<>();
    /**
     * Next fresh post id. loadUserPosts only raises it from each file's "seq", and every saved
     * posts file records the current global value.
     */
    private static final AtomicInteger idSeq = new AtomicInteger(1);
    /**
     * Next comment id. loadComments copies the file's "seq" straight into it, and saveComments
     * writes it back.
     */
    private static final AtomicInteger commentIdSeq = new AtomicInteger(1);
    private static final AtomicInteger notifIdSeq = new AtomicInteger(1);
    // 已删除文章的可复用 ID 池（让新建文章填补空洞）
    private static final PriorityQueue<Integer> freeIds = new PriorityQueue<>();
    /**
     * Copy-on-write list, so readers can iterate over a snapshot without taking the class monitor
     * while synchronized writers add entries or flip flags.
     */
    private static final List<Notification> notifications = new CopyOnWriteArrayList<>();
    private static final Path NOTIFICATIONS_FILE = BLOG_DIR.resolve("notifications.json");

    // 内存缓存：评论列表
    private static final List<BlogComment> comments = new CopyOnWriteArrayList<>();

    // 管理员维护的分类和标签（持久化）
    private static final List<String> managedCategories = new CopyOnWriteArrayList<>();
    private static final List<String> managedTags = new CopyOnWriteArrayList<>();
    private static final Path CATEGORIES_FILE = BLOG_DIR.resolve("categories.json");
    private static final Path TAGS_FILE = BLOG_DIR.resolve("tags.json");

    // ==================== 用户目录 ====================

    public static Path getUserDir(String username) {
        // 只允许安全文件名字符
        String safe = username.replaceAll("[^a-zA-Z0-9_\\u4e00-\\u9fa5]", "_");
        // Characters other than ASCII letters, digits, underscore and CJK ideographs become
        // underscores. Different names can therefore share a folder: "a.b" and "a-b" both map to
        // "a_b".
        return BLOG_DIR.resolve(safe);
    }

    private static Path getUserPostsFile(String username) {
        return getUserDir(username).resolve("posts.json");
    }

    public static Path getUserImagesDir(String username) {
        return getUserDir(username).resolve("images");
    }

    // ==================== 加载/保存 ====================

    private static Thread cleaner;

    /**
     * Clears every cache first, so a second call replaces the in-memory state instead of merging
     * into it. The load order matters: posts must exist before comments and images are loaded.
     * Follows, messages and the reusable id pool are not touched here.
     */
    public static void load() {
        // 清空内存缓存（支持重载）
        posts.clear();
        postOwners.clear();
        userPosts.clear();
        comments.clear();
        notifications.clear();
        managedCategories.clear();
        managedTags.clear();
        uploadedImages.clear();

        try {
            // Creates the base folder so the default category and tag files written by the loaders
            // below have somewhere to go.
            Files.createDirectories(BLOG_DIR);
            loadNotifications();
            loadCategories();
            loadTags();
            // 扫描 xingyueblog/ 下的所有用户目录，加载各自的 posts.json
            loadAllUsersPosts();
            loadComments();
            loadImageIndex();

            // 启动图片自动清理（每天凌晨4点清理30分钟前上传的无用图片）；重载时先停掉旧线程
            if (cleaner != null) cleaner.interrupt();
            // The loop sleeps 30 minutes between hour checks. An interrupt during any sleep ends
            // the loop, which is how the interrupt sent on reload stops the previous thread.
            cleaner = new Thread(() -> {
                while (true) {
                    try { Thread.sleep(1800_000L); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt(); break;
                    }
                    Calendar cal = Calendar.getInstance();
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    // The thread wakes every 30 minutes, so at least one wake-up lands between
                    // 04:00 and 04:59 local time. After cleaning it sleeps one more hour, so the
                    // following wake-ups fall past that window.
                    if (hour == 4) {
                        try {
                            // Any exception from a run is swallowed below, so one failed cleanup
                            // does not end the thread.
                            int n = cleanOrphanedImages();
                            if (n > 0) PriveLio.LOGGER.info("Cleaned {} orphaned images", n);
                        } catch (Exception ignored) {}
                        // 清理后休眠一小时，避免同一时段重复清理
                        try { Thread.sleep(3600_000L); } catch (InterruptedException e) {
                            Thread.currentThread().interrupt(); break;
                        }
                    }
                }
            }, "blog-image-cleaner");
            // Daemon, so the cleaner never keeps the JVM running on its own.
            cleaner.setDaemon(true);
            cleaner.start();
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load blog data", e);
            // Sample posts are created only when something in the try block throws and no post was
            // loaded before the failure.
            if (posts.isEmpty()) createSampleData("admin");
        }
    }

    /** 扫描目录，加载所有用户的帖子 */
    private static void loadAllUsersPosts() {
        // Only directories are listed, and each directory's name is taken as the user the posts
        // file belongs to.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(BLOG_DIR, Files::isDirectory)) {
            for (Path dir : stream) {
                // This is the folder name, which getUserDir may have sanitized. The real account
                // name comes from the posts' author field below.
                String username = dir.getFileName().toString();
                // 跳过 images 目录和隐藏目录
                if (username.equals("images") || username.startsWith(".")) continue;
                Path postsFile = dir.resolve("posts.json");
                if (Files.exists(postsFile)) {
                    loadUserPosts(username, postsFile);
                }
            }
        } catch (IOException e) {
            PriveLio.LOGGER.error("Failed to scan blog user dirs", e);
        }
    }

    /** 加载单个用户的 posts.json（以帖子中的author为准） */
    private static void loadUserPosts(String username, Path postsFile) {
        // The file's "seq" only ever raises the global counter. Files with seq 7 and 12 leave
        // idSeq at 13, whatever order the folders are scanned in.
        try {
            String json = Files.readString(postsFile);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            int seq = root.has("seq") ? root.get("seq").getAsInt() : 0;
            if (seq >= idSeq.get()) idSeq.set(seq + 1);

            if (root.has("posts")) {
                JsonArray arr = root.getAsJsonArray("posts");
                // 先收集该文件里的所有帖子ID
                List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject obj = arr.get(i).getAsJsonObject();
                    BlogPost p = new BlogPost();
                    // id, title, content and createdAt are read without a has() check. If one is
                    // missing, the call throws, the catch at the end logs it, and the rest of this
                    // file is skipped.
                    p.id = obj.get("id").getAsInt();
                    p.title = obj.get("title").getAsString();
                    p.content = obj.get("content").getAsString();
                    p.summary = obj.has("summary") ? obj.get("summary").getAsString() : "";
                    p.thumbnail = obj.has("thumbnail") ? obj.get("thumbnail").getAsString() : "";
                    // A post without an author is credited to the folder name.
                    p.author = obj.has("author") ? obj.get("author").getAsString() : username;
                    p.category = obj.has("category") ? obj.get("category").getAsString() : "";
                    p.tags = new ArrayList<>();
                    if (obj.has("tags")) {
                        JsonArray ta = obj.getAsJsonArray("tags");
                        for (int j = 0; j < ta.size(); j++) p.tags.add(ta.get(j).getAsString());
                    }
                    p.createdAt = obj.get("createdAt").getAsString();
                    p.updatedAt = obj.has("updatedAt") ? obj.get("updatedAt").getAsString() : p.createdAt;
                    p.likes = obj.has("likes") ? obj.get("likes").getAsInt() : 0;
                    p.views = obj.has("views") ? obj.get("views").getAsInt() : 0;
                    p.likedBy = new HashSet<>();
                    if (obj.has("likedBy")) {
                        JsonArray la = obj.getAsJsonArray("likedBy");
                        for (int j = 0; j < la.size(); j++) p.likedBy.add(la.get(j).getAsString());
                        // The stored count is never lowered here. For example, likes 3 with five
                        // names in likedBy becomes 5.
                        p.likes = Math.max(p.likes, p.likedBy.size());
                    }
                    posts.put(p.id, p);
                    postOwners.put(p.id, username);   // 临时用目录名存起来，后面会用帖子作者修正
                    ids.add(p.id);
                }
                // 以第一篇帖子里的 author 为准建立归属/索引
                String actualUser = username; // 默认用目录名
                // The first post's author decides the owner of the whole file. A folder "a_b"
                // whose first post says author "a.b" is indexed under "a.b", the raw name that
                // addPost stored, so later lookups by that name find it.
                if (!ids.isEmpty()) {
                    BlogPost firstPost = posts.get(ids.get(0));
                    if (firstPost != null && firstPost.author != null && !firstPost.author.isEmpty()) {
                        actualUser = firstPost.author;
                    }
                }
                // 用帖子作者修正所有帖子的 postOwners
                for (int id : ids) {
                    postOwners.put(id, actualUser);
                }
                // put replaces any list already indexed under this name. If two folders resolve to
                // the same author, the folder scanned later decides that author's list.
                userPosts.put(actualUser, ids);
                PriveLio.LOGGER.info("Loaded {} posts for '{}' (dir={})", ids.size(), actualUser, username);
            }
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load posts for user '{}'", username, e);
        }
    }

    /** 保存某个用户的帖子到独立文件 */
    public static synchronized void saveUserPosts(String username) {
        try {
            // Rewrites the whole posts file for one user from the in-memory index, using the same
            // sanitized folder that getUserDir gives, so the folder-to-author mapping survives a
            // reload.
            Path dir = getUserDir(username);
            Files.createDirectories(dir);
            // An unknown user gets an empty list, which writes a file with an empty posts array.
            List<Integer> ids = userPosts.getOrDefault(username, new ArrayList<>());
            JsonObject root = new JsonObject();
            root.addProperty("seq", idSeq.get());
            JsonArray arr = new JsonArray();
            // 按ID排序输出
            List<BlogPost> sorted = ids.stream()
                .map(posts::get).filter(Objects::nonNull)
                .sorted((a, b) -> Integer.compare(b.id, a.id))
                .collect(Collectors.toList());
            for (BlogPost p : sorted) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", p.id);
                obj.addProperty("title", p.title);
                obj.addProperty("content", p.content);
                obj.addProperty("summary", p.summary);
                obj.addProperty("thumbnail", p.thumbnail != null ? p.thumbnail : "");
                obj.addProperty("author", p.author);
                obj.addProperty("category", p.category);
                JsonArray ta = new JsonArray();
                if (p.tags != null) for (String t : p.tags) ta.add(t);
                obj.add("tags", ta);
                obj.addProperty("createdAt", p.createdAt);
                obj.addProperty("updatedAt", p.updatedAt);
                // A zero count falls back to likedBy's size, so a post that has likers is never
                // written with likes 0.
                obj.addProperty("likes", p.likes != 0 ? p.likes : (p.likedBy != null ? p.likedBy.size() : 0));
                obj.addProperty("views", p.views);
                // likedBy is left out when empty; loadUserPosts then starts the post with an empty
                // set.
                if (p.likedBy != null && !p.likedBy.isEmpty()) {
                    JsonArray la = new JsonArray();
                    for (String u : p.likedBy) la.add(u);
                    obj.add("likedBy", la);
                }
                arr.add(obj);
            }
            root.add("posts", arr);
            // writeString truncates and rewrites the file in one call. The JSON lists posts by id
            // in descending order.
            Files.writeString(getUserPostsFile(username), GSON.toJson(root));
        } catch (IOException e) {
            PriveLio.LOGGER.error("Failed to save posts for user '{}'", username, e);
        }
    }

    /**
     * parentId, likes and likedBy are optional in the file. The other five fields are read
     * unconditionally, so one malformed entry stops the loop and leaves only the comments read
     * before it.
     */
    private static void loadComments() {
        if (!Files.exists(COMMENTS_FILE)) return;
        try {
            String json = Files.readString(COMMENTS_FILE);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // The counter is copied as is, not compared with the ids actually present in the file.
            if (root.has("seq")) commentIdSeq.set(root.get("seq").getAsInt());
            if (root.has("comments")) {
                JsonArray arr = root.getAsJsonArray("comments");
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject obj = arr.get(i).getAsJsonObject();
                    BlogComment c = new BlogComment();
                    c.id = obj.get("id").getAsInt();
                    c.postId = obj.get("postId").getAsInt();
                    c.parentId = obj.has("parentId") ? obj.get("parentId").getAsInt() : 0;
                    c.author = obj.get("author").getAsString();
                    c.content = obj.get("content").getAsString();
                    c.createdAt = obj.get("createdAt").getAsString();
                    c.likes = obj.has("likes") ? obj.get("likes").getAsInt() : 0;
                    c.likedBy = new HashSet<>();
                    if (obj.has("likedBy")) {
                        JsonArray la = obj.getAsJsonArray("likedBy");
                        for (int j = 0; j < la.size(); j++) c.likedBy.add(la.get(j).getAsString());
                        // Unlike posts, a comment's count is replaced by likedBy's size whenever
                        // likedBy is present, even if the stored count was larger.
                        c.likes = c.likedBy.size();
                    }
                    comments.add(c);
                }
            }
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load comments", e);
        }
    }

    /**
     * Every call serializes every comment of every post, so the cost of one add, like or delete
     * grows with the total comment count.
     */
    public static synchronized void saveComments() {
        try {
            Files.createDirectories(BLOG_DIR);
            JsonObject root = new JsonObject();
            root.addProperty("seq", commentIdSeq.get());
            JsonArray arr = new JsonArray();
            for (BlogComment c : comments) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", c.id);
                obj.addProperty("postId", c.postId);
                // Top-level comments leave parentId out; loadComments reads a missing parentId
                // back as 0.
                if (c.parentId > 0) obj.addProperty("parentId", c.parentId);
                obj.addProperty("author", c.author);
                obj.addProperty("content", c.content);
                obj.addProperty("createdAt", c.createdAt);
                obj.addProperty("likes", c.likes != 0 ? c.likes : (c.likedBy != null ? c.likedBy.size() : 0));
                if (c.likedBy != null && !c.likedBy.isEmpty()) {
                    JsonArray la = new JsonArray();
                    for (String u : c.likedBy) la.add(u);
                    obj.add("likedBy", la);
                }
                arr.add(obj);
            }
            root.add("comments", arr);
            Files.writeString(COMMENTS_FILE, GSON.toJson(root));
        } catch (IOException e) {
            PriveLio.LOGGER.error("Failed to save comments", e);
        }
    }

    /**
     * Fallback content for a failed first load. addPost replaces the id given to the constructor
     * and sets the timestamps, counters and author itself.
     */
    private static void createSampleData(String username) {
        String now = LocalDateTime.now().format(DTF);
        addPost(new BlogPost(idSeq.getAndIncrement(),
            "欢迎来到服务器博客",
            "<h2>欢迎来到星月未眠服务器博客！</h2>"
            + "<p>这里是我们服务器的官方博客...</p>",
            "这里是星月未眠服务器的官方博客，发布最新公告和更新信息。",
            username, "公告",
            Arrays.asList("公告", "欢迎"),
            now, now
        ), username);

        addPost(new BlogPost(idSeq.getAndIncrement(),
            "服务器规则 V1.0",
            "<h2>服务器规则</h2><p>为了维护良好的游戏环境...</p>",
            "服务器玩家守则，请所有玩家仔细阅读并遵守。",
            username, "公告",
            Arrays.asList("公告", "规则"),
            now, now
        ), username);

        PriveLio.LOGGER.info("Created sample blog data for user '{}'", username);
    }

    // ==================== 通知 ====================

    private static void loadNotifications() {
        // A missing file leaves the list empty and the counter at its current value. commentId,
        // fromUser and content are optional in the file, and targetUser defaults to an empty
        // string.
        if (!Files.exists(NOTIFICATIONS_FILE)) return;
        try {
            String json = Files.readString(NOTIFICATIONS_FILE);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("seq")) notifIdSeq.set(root.get("seq").getAsInt());
            if (root.has("notifications")) {
                JsonArray arr = root.getAsJsonArray("notifications");
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject obj = arr.get(i).getAsJsonObject();
                    Notification n = new Notification();
                    n.id = obj.get("id").getAsInt();
                    n.type = obj.get("type").getAsString();
                    n.postId = obj.get("postId").getAsInt();
                    n.commentId = obj.has("commentId") ? obj.get("commentId").getAsInt() : 0;
                    n.fromUser = obj.has("fromUser") ? obj.get("fromUser").getAsString() : "";
                    n.content = obj.has("content") ? obj.get("content").getAsString() : "";
                    n.createdAt = obj.get("createdAt").getAsString();
                    // A record without an "unread" key loads as unread.
                    n.unread = !obj.has("unread") || obj.get("unread").getAsBoolean();
                    n.targetUser = obj.has("targetUser") ? obj.get("targetUser").getAsString() : "";
                    notifications.add(n);
                }
            }
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load notifications", e);
        }
    }

    /**
     * Optional fields are written only when set, matching the defaults loadNotifications applies.
     * targetUser is written every time.
     */
    public static synchronized void saveNotifications() {
        try {
            Files.createDirectories(BLOG_DIR);
            JsonObject root = new JsonObject();
            root.addProperty("seq", notifIdSeq.get());
            JsonArray arr = new JsonArray();
            for (Notification n : notifications) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", n.id);
                obj.addProperty("type", n.type);
                obj.addProperty("postId", n.postId);
                if (n.commentId > 0) obj.addProperty("commentId", n.commentId);
                if (n.fromUser != null && !n.fromUser.isEmpty()) obj.addProperty("fromUser", n.fromUser);
                if (n.content != null && !n.content.isEmpty()) obj.addProperty("content", n.content);
                obj.addProperty("createdAt", n.createdAt);
                obj.addProperty("unread", n.unread);
                obj.addProperty("targetUser", n.targetUser);
                arr.add(obj);
            }
            root.add("notifications", arr);
            Files.writeString(NOTIFICATIONS_FILE, GSON.toJson(root));
        } catch (IOException e) {
            PriveLio.LOGGER.error("Failed to save notifications", e);
        }
    }

    /**
     * Exact, case-sensitive match on the recipient, newest first by id. The returned list is new,
     * but it holds the shared Notification objects.
     */
    public static List<Notification> getNotificationsForUser(String username) {
        List<Notification> result = new ArrayList<>();
        for (Notification n : notifications) {
            if (n.targetUser != null && n.targetUser.equals(username)) {
                result.add(n);
            }
        }
        result.sort((a, b) -> Integer.compare(b.id, a.id));
        return result;
    }

    /**
     * Counts without copying. Like the list above, it reads the copy-on-write list without the
     * class monitor.
     */
    public static int getUnreadNotificationCount(String username) {
        int count = 0;
        for (Notification n : notifications) {
            if (n.targetUser != null && n.targetUser.equals(username) && n.unread) count++;
        }
        return count;
    }

    /**
     * Appends one notification and rewrites the notifications file right away, returning the
     * stored object.
     */
    public static synchronized Notification addNotification(String type, int postId, int commentId,
                                                            String fromUser, String content, String targetUser) {
        // Returns null and stores nothing for an empty recipient or when users would notify
        // themselves. A null fromUser does not stop the notification.
        if (targetUser == null || targetUser.isEmpty() || targetUser.equals(fromUser)) return null;
        Notification n = new Notification(
            notifIdSeq.getAndIncrement(), type, postId, commentId, fromUser, content,
            LocalDateTime.now().format(DTF), targetUser
        );
        notifications.add(n);
        saveNotifications();
        return n;
    }

    /**
     * Marks every unread notification of the user, of any type, and returns how many changed.
     */
    public static synchronized int markNotificationsRead(String username) {
        int count = 0;
        for (Notification n : notifications) {
            if (n.targetUser != null && n.targetUser.equals(username) && n.unread) {
                n.unread = false;
                count++;
            }
        }
        // The file is rewritten only when at least one flag changed.
        if (count > 0) saveNotifications();
        return count;
    }

    /** 标记与某人的未读私信通知为已读（用于打开某个会话时清除对应通知徽标）。 */
    public static synchronized int markMessageNotificationsRead(String username, String fromUser) {
        // With a null argument nothing is marked and 0 is returned.
        if (username == null || fromUser == null) return 0;
        int count = 0;
        for (Notification n : notifications) {
            // Only "message" notifications from this one sender are cleared, so other unread
            // notifications keep their badge.
            if ("message".equals(n.type) && n.unread
                && username.equals(n.targetUser) && fromUser.equals(n.fromUser)) {
                n.unread = false;
                count++;
            }
        }
        if (count > 0) saveNotifications();
        return count;
    }

    // ==================== 分类与标签持久化 ====================

    private static void loadCategories() {
        // On first run the default list is written at once, so the file exists for later edits.
        if (!Files.exists(CATEGORIES_FILE)) {
            // 默认分类
            managedCategories.addAll(Arrays.asList("公告", "更新", "活动", "教程", "其他"));
            saveCategories();
            return;
        }
        try {
            String json = Files.readString(CATEGORIES_FILE);
            // The file must hold a plain JSON array of strings. If parsing fails, the list stays
            // as load() left it, which is empty.
            JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
            managedCategories.clear();
            for (int i = 0; i < arr.size(); i++) {
                managedCategories.add(arr.get(i).getAsString());
            }
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load blog categories", e);
        }
    }

    /**
     * Writes the list in its current order; duplicates are kept.
     */
    public static synchronized void saveCategories() {
        try {
            Files.createDirectories(BLOG_DIR);
            JsonArray arr = new JsonArray();
            for (String c : managedCategories) arr.add(c);
            Files.writeString(CATEGORIES_FILE, GSON.toJson(arr));
        } catch (IOException e) {
            PriveLio.LOGGER.error("Failed to save blog categories", e);
        }
    }

    private static void loadTags() {
        if (!Files.exists(TAGS_FILE)) {
            // 默认标签
            managedTags.addAll(Arrays.asList("公告", "教程", "更新", "活动", "心得", "技巧", "其他"));
            saveTags();
            return;
        }
        try {
            String json = Files.readString(TAGS_FILE);
            JsonArray arr = JsonParser.parseString(json).getAsJsonArray();
            managedTags.clear();
            for (int i = 0; i < arr.size(); i++) {
                managedTags.add(arr.get(i).getAsString());
            }
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load blog tags", e);
        }
    }

    public static synchronized void saveTags() {
        try {
            Files.createDirectories(BLOG_DIR);
            JsonArray arr = new JsonArray();
            for (String t : managedTags) arr.add(t);
            Files.writeString(TAGS_FILE, GSON.toJson(arr));
        } catch (IOException e) {
            PriveLio.LOGGER.error("Failed to save blog tags", e);
        }
    }

    /**
     * Read-only view over the live list. Callers see later changes but must go through
     * setManagedCategories to change it.
     */
    public static List<String> getManagedCategories() {
        return Collections.unmodifiableList(managedCategories);
    }

    public static List<String> getManagedTags() {
        return Collections.unmodifiableList(managedTags);
    }

    /**
     * Replaces the whole list with the argument's entries, order and duplicates included, then
     * saves.
     */
    public static synchronized void setManagedCategories(List<String> categories) {
        managedCategories.clear();
        managedCategories.addAll(categories);
        saveCategories();
    }

    public static synchronized void setManagedTags(List<String> tags) {
        managedTags.clear();
        managedTags.addAll(tags);
        saveTags();
    }

    // ==================== 查询 ====================

    public static List<BlogPost> getAllPosts() {
        // Newest id first. The id order is not creation order once ids from deleted posts are
        // reused.
        return posts.values().stream()
            .sorted((a, b) -> Integer.compare(b.id, a.id))
            .collect(Collectors.toList());
    }

    /** 按发表时间（或编辑时间）降序排列；同时间按 ID 倒序。
     *  不受帖子列表加载时（按用户、再按文件内 ID 降序）顺序影响，确保博客按时间排列。 */
    public static List<BlogPost> sortPostsByTime(List<BlogPost> source, boolean byEdited) {
        // Works on a copy, so the caller's list keeps its order.
        List<BlogPost> out = new ArrayList<>(source);
        out.sort((a, b) -> {
            String da = byEdited ? pickUpdated(a) : pickCreated(a);
            String db = byEdited ? pickUpdated(b) : pickCreated(b);
            // 降序：时间新的排前；相同/缺失再按 id 倒序
            int c = db.compareTo(da);
            // db.compareTo(da) gives descending time. A post with neither timestamp compares as an
            // empty string and sinks to the end, and equal times fall back to the higher id first.
            return c != 0 ? c : Integer.compare(b.id, a.id);
        });
        return out;
    }

    /**
     * createdAt, or updatedAt when createdAt is blank, or an empty string when both are missing.
     */
    private static String pickCreated(BlogPost p) {
        if (p.createdAt != null && !p.createdAt.isEmpty()) return p.createdAt;
        return p.updatedAt != null ? p.updatedAt : "";
    }
    /**
     * Mirror of pickCreated: prefers the edit time and falls back to the creation time.
     */
    private static String pickUpdated(BlogPost p) {
        if (p.updatedAt != null && !p.updatedAt.isEmpty()) return p.updatedAt;
        return p.createdAt != null ? p.createdAt : "";
    }

    /**
     * Returns the cached object itself. Changes made to it show in the cache but reach disk only
     * with the owner's next save.
     */
    public static BlogPost getPost(int id) {
        return posts.get(id);
    }

    /** 用于评论等场景：返回帖子标题（若无则空串） */
    public static String getPostTitle(int id) {
        BlogPost p = posts.get(id);
        return p != null ? p.title : "";
    }

    /**
     * Held under the class monitor because the per-user lists are plain ArrayLists that writers
     * change while holding that lock.
     */
    public static synchronized List<BlogPost> getUserPosts(String username) {
        // 去重后按 ID 倒序
        List<Integer> ids = userPosts.getOrDefault(username, new ArrayList<>());
        // distinct() guards against an id listed twice, and ids whose post is gone are dropped by
        // the filter below.
        List<Integer> deduped = ids.stream().distinct().collect(Collectors.toList());
        return deduped.stream()
            .map(posts::get).filter(Objects::nonNull)
            .sorted((a, b) -> Integer.compare(b.id, a.id))
            .collect(Collectors.toList());
    }

    /**
     * The owner is the raw author name, which can differ from the sanitized folder name.
     */
    public static String getPostOwner(int postId) {
        return postOwners.get(postId);
    }

    /** 用户拥有的全部帖子 ID（合并 userPosts、postOwners 与帖子作者） */
    private static synchronized Set<Integer> ownedPostIds(String username) {
        // Merges three sources. A post listed under "bob" in userPosts but with author "alice"
        // counts for both names.
        Set<Integer> ids = new HashSet<>();
        if (username == null) return ids;
        List<Integer> list = userPosts.get(username);
        if (list != null) ids.addAll(list);
        // postOwners 中归属该用户的帖子
        for (Map.Entry<Integer, String> e : postOwners.entrySet()) {
            if (username.equals(e.getValue())) ids.add(e.getKey());
        }
        // 帖子自身声明 author（防止映射缺失）
        for (BlogPost p : posts.values()) {
            if (p != null && username.equals(p.author)) ids.add(p.id);
        }
        // 只保留仍存在的帖子
        ids.removeIf(id -> !posts.containsKey(id));
        // The set only holds ids whose post is still cached, so counts never include deleted
        // posts.
        return ids;
    }

    public static int getUserPostCount(String username) {
        return ownedPostIds(username).size();
    }

    /**
     * Each post adds the larger of its stored count and its likedBy size, so counts loaded from
     * files without likedBy still add up.
     */
    public static int getUserTotalLikes(String username) {
        int total = 0;
        for (int id : ownedPostIds(username)) {
            BlogPost p = posts.get(id);
            if (p == null) continue;
            int byLiked = p.likedBy != null ? p.likedBy.size() : 0;
            total += Math.max(p.likes, byLiked);
        }
        return total;
    }

    public static int getUserTotalViews(String username) {
        int total = 0;
        for (int id : ownedPostIds(username)) {
            BlogPost p = posts.get(id);
            if (p != null) total += p.views;
        }
        return total;
    }

    /** 作者帖子下的评论总数（按帖子归属统计） */
    public static int getUserTotalComments(String username) {
        // Counts replies as well as top-level comments on the user's posts.
        Set<Integer> ids = ownedPostIds(username);
        if (ids.isEmpty()) return 0;
        int total = 0;
        for (BlogComment c : comments) {
            if (ids.contains(c.postId)) total++;
        }
        return total;
    }

    // ==================== 修改 ====================

    public static synchronized BlogPost addPost(BlogPost post, String username) {
        // 复用已删除文章留出的最小 ID，填补空洞；无空洞时用自增序号
        if (!freeIds.isEmpty()) {
            // freeIds is a min-heap. If ids 3 and 5 were deleted, the next two new posts get 3 and
            // then 5 before idSeq is used again.
            post.id = freeIds.poll();
        } else {
            post.id = idSeq.getAndIncrement();
        }
        // Creation data is set here whatever the caller passed in. The author is the raw username,
        // and saveUserPosts later maps it to a sanitized folder.
        String now = LocalDateTime.now().format(DTF);
        post.createdAt = now;
        post.updatedAt = now;
        post.likes = 0;
        post.views = 0;
        post.author = username;
        posts.put(post.id, post);
        postOwners.put(post.id, username);
        // Plain ArrayList per user; it is only changed while the class monitor is held.
        userPosts.computeIfAbsent(username, k -> new ArrayList<>()).add(post.id);
        saveUserPosts(username);
        return post;
    }

    public static synchronized BlogPost updatePost(int id, BlogPost post, String username, boolean isAdmin) {
        // Returns null when the post does not exist.
        BlogPost existing = posts.get(id);
        if (existing == null) return null;
        String owner = postOwners.get(id);
        // A caller who is not the recorded owner and not an admin gets null, and nothing changes.
        if (owner != null && !owner.equals(username) && !isAdmin) return null;

        // id, createdAt, likes, likedBy, views and author come from the stored post. Every other
        // field is taken from the incoming object.
        post.id = id;
        post.createdAt = existing.createdAt;
        post.updatedAt = LocalDateTime.now().format(DTF);
        post.likes = existing.likes;
        post.likedBy = existing.likedBy;
        post.views = existing.views;
        post.author = existing.author;

        // The incoming object replaces the cached one. References obtained earlier from getPost
        // keep the old content.
        posts.put(id, post);

        // 归属与原始作者不一致时，把帖子重新关联到原始作者
        if (owner != null && !owner.equals(post.author)) {
            // 从旧归属列表中移除
            List<Integer> oldList = userPosts.get(owner);
            // Integer.valueOf selects remove(Object); remove(int) would treat the post id as a
            // list position.
            if (oldList != null) oldList.remove(Integer.valueOf(id));
            // 加入作者列表
            userPosts.computeIfAbsent(post.author, k -> new ArrayList<>()).add(id);
            postOwners.put(id, post.author);
            // Both files are rewritten, so the post leaves the old owner's file and appears in the
            // author's.
            saveUserPosts(owner);
            saveUserPosts(post.author);
        } else {
            // Without a known owner, the file of the calling user is rewritten.
            saveUserPosts(owner != null ? owner : username);
        }
        return post;
    }

    /**
     * Non-admin form, so only the recorded owner can edit.
     */
    public static synchronized BlogPost updatePost(int id, BlogPost post, String username) {
        return updatePost(id, post, username, false);
    }

    /**
     * Only the recorded owner may delete; adminDeletePost skips that check.
     */
    public static synchronized boolean deletePost(int id, String username) {
        String owner = postOwners.get(id);
        if (owner == null) return false;
        if (!owner.equals(username)) return false;
        // Images are removed first because deletePostImages reads the post's content from the
        // cache, and the post is removed from the cache on the next line.
        deletePostImages(id);
        posts.remove(id);
        postOwners.remove(id);
        // The id goes back to the pool, and the next addPost takes the smallest pooled id.
        freeIds.offer(id); // 回收此 ID，供新帖填补
        List<Integer> ids = userPosts.get(owner);
        if (ids != null) ids.remove(Integer.valueOf(id));
        // 删除该帖子的评论
        comments.removeIf(c -> c.postId == id);
        // Both the owner's posts file and the comments file are rewritten, since the post's
        // comments were removed too.
        saveUserPosts(owner);
        saveComments();
        return true;
    }

    /** 删除帖子时，同步清理其正文里引用的所有博客图片（磁盘文件 + 索引），避免孤儿图片 */
    public static synchronized void deletePostImages(int postId) {
        // Does nothing for an unknown post or one without content.
        BlogPost p = posts.get(postId);
        if (p == null || p.content == null) return;
        // Matches "/blog-image/" followed by any run of characters other than quotes and
        // whitespace. In src="/blog-image/x/images/y.png" it yields /blog-image/x/images/y.png.
        Matcher m = Pattern.compile("/blog-image/[^\"'\\s]+").matcher(p.content);
        while (m.find()) {
            String url = m.group();
            // Removing the prefix gives a path relative to BLOG_DIR, such as x/images/y.png.
            String relativePath = url.startsWith("/blog-image/") ? url.substring("/blog-image/".length()) : url;
            // 安全校验：禁止路径穿越
            if (relativePath.contains("..")) continue;
            // Resolved under BLOG_DIR, matching the {dir}/images/{name} layout that saveImage
            // writes. Only files in the post author's own images folder are deleted.
            Path imgFile = BLOG_DIR.resolve(relativePath).normalize();
            // A skipped path keeps both its file and its index entry.
            if (!imgFile.startsWith(getUserImagesDir(p.author).normalize())) continue;
            try { Files.deleteIfExists(imgFile); } catch (IOException ignored) {}
            // The index entry is removed by the exact URL string, the same form saveImage stored.
            uploadedImages.remove(url);
        }
        // The index is rewritten even when the content held no image links.
        saveImageIndex();
    }

    /** 管理员删除任意文章（不校验作者） */
    public static synchronized boolean adminDeletePost(int id) {
        // Same steps as deletePost, in the same order, with no check of the caller.
        String owner = postOwners.get(id);
        if (owner == null) return false;
        deletePostImages(id);
        posts.remove(id);
        postOwners.remove(id);
        freeIds.offer(id); // 回收此 ID，供新帖填补
        List<Integer> ids = userPosts.get(owner);
        if (ids != null) ids.remove(Integer.valueOf(id));
        // 删除该帖子的评论
        comments.removeIf(c -> c.postId == id);
        saveUserPosts(owner);
        saveComments();
        return true;
    }

    public static synchronized void incrementView(int id) {
        BlogPost p = posts.get(id);
        if (p != null) {
            // The count changes in the cached post, and the whole posts file of its owner is
            // rewritten.
            p.views++;
            String owner = postOwners.get(id);
            // A post without a recorded owner gets a higher count in memory, but nothing is
            // written.
            if (owner != null) saveUserPosts(owner);
        }
    }

    // ==================== 浏览量（带 30 分钟去重） ====================
    /** key = postId + "|" + 访问者标识 ，记录上次计入时间(ms) */
    private static final ConcurrentHashMap<String, Long> VIEW_SEEN = new ConcurrentHashMap<>();
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long VIEW_WINDOW_MS = 30L * 60L * 1000L; // 30 分钟

    /**
     * 同一访问者对同一文章，30 分钟内只计一次浏览量。
     * @param id     文章 ID
     * @param viewerKey 访问者标识；null/空则按匿名计
     */
    public static void incrementViewOnce(int id, String viewerKey) {
        // Post 7 viewed by "alice" gives "7|alice". A null or empty viewer gives "7|anon", so all
        // anonymous viewers of one post share a single 30-minute slot.
        String key = id + "|" + ((viewerKey != null && !viewerKey.isEmpty()) ? viewerKey : "anon");
        long now = System.currentTimeMillis();
        Long prev = VIEW_SEEN.get(key);
        // A repeat inside the window returns without counting and without moving the stored time,
        // so the window runs from the first counted view.
        if (prev != null && (now - prev) < VIEW_WINDOW_MS) return;
        VIEW_SEEN.put(key, now);
        // 简单防膨胀：超过 20000 条时清理一次过期项
        if (VIEW_SEEN.size() > 20000) {
            // Pruning happens only after the map passes 20,000 entries, and drops entries older
            // than the window.
            VIEW_SEEN.entrySet().removeIf(e -> (now - e.getValue()) > VIEW_WINDOW_MS);
        }
        // This call takes the class monitor and writes the file.
        incrementView(id);
    }

    /** 取该文章按时间（创建时间，新→旧）的相邻文章：返回 [prev(较早), next(较新)]，任一可能为 null */
    public static BlogPost[] getAdjacent(int id) {
        // Sorted by creation time, newest first, so a lower index means newer.
        List<BlogPost> all = sortPostsByTime(getAllPosts(), false); // 新→旧
        int idx = -1;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id == id) { idx = i; break; }
        }
        // An unknown id gives two nulls rather than an exception.
        if (idx < 0) return new BlogPost[]{null, null};
        BlogPost newer = idx > 0 ? all.get(idx - 1) : null;          // 更新的
        BlogPost older = idx + 1 < all.size() ? all.get(idx + 1) : null; // 更早的
        // For a list [C, B, A] and B's id this returns {A, C}: older first, newer second.
        return new BlogPost[]{ older, newer };
    }

    /**
     * 点赞/取消点赞（每个用户只能点一次，再次点击取消）
     * @return true=操作成功, false=帖子不存在
     */
    public static synchronized boolean toggleLike(int id, String username) {
        // Returns false only when the post does not exist; both a like and an unlike return true.
        BlogPost p = posts.get(id);
        if (p == null) return false;
        if (p.likedBy == null) p.likedBy = new HashSet<>();
        if (p.likedBy.contains(username)) {
            p.likedBy.remove(username);  // 取消点赞
            // The count is set to the set's size. A post loaded with likes 5 but three names drops
            // to 2 on an unlike, or goes to 4 on a new like.
            p.likes = p.likedBy.size();
        } else {
            p.likedBy.add(username);    // 点赞
            p.likes = p.likedBy.size();
        }
        String owner = postOwners.get(id);
        if (owner != null) saveUserPosts(owner);
        return true;
    }

    /**
     * Every caller of this form is recorded as "anonymous", so successive calls alternate between
     * like and unlike.
     */
    public static synchronized boolean toggleLike(int id) {
        // 旧接口兼容：用anonymous代替
        return toggleLike(id, "anonymous");
    }

    /** 删除用户的所有博客数据（用于注销账号） */
    public static synchronized void deleteUserData(String username) {
        // 删除用户的帖子
        List<Integer> ids = userPosts.getOrDefault(username, new ArrayList<>());
        // Only ids listed under this exact name in userPosts are removed from the caches.
        for (int id : ids) {
            posts.remove(id);
            postOwners.remove(id);
        }
        // The user's posts file goes with the folder, so nothing is saved for the user afterwards.
        userPosts.remove(username);
        // 删除用户目录下的所有文件
        Path userDir = getUserDir(username);
        try {
            if (Files.exists(userDir)) {
                try (Stream<Path> stream = Files.walk(userDir)) {
                    // Reverse path order lists a folder's files before the folder itself, so each
                    // folder is empty when its turn comes.
                    stream.sorted(Comparator.reverseOrder())
                        .forEach(p -> {
                            try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                        });
                }
            }
        } catch (IOException e) {
            PriveLio.LOGGER.error("Failed to delete blog data for user '{}'", username, e);
        }
        // 删除用户的评论
        comments.removeIf(c -> {
            // A comment whose author is null makes equals throw; the catch keeps that comment.
            try { return c.author.equals(username); } catch (Exception e) { return false; }
        });
        // Only the comments file is rewritten; the image index is not touched here.
        saveComments();
    }

    /**
     * A blank keyword returns every post, newest id first.
     */
    public static List<BlogPost> searchPosts(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) return getAllPosts();
        // Case-insensitive substring match using the default locale. Content is searched with its
        // HTML markup, so tag and attribute text can match too.
        String kw = keyword.trim().toLowerCase();
        return posts.values().stream()
            .filter(p -> (p.title != null && p.title.toLowerCase().contains(kw))
                || (p.summary != null && p.summary.toLowerCase().contains(kw))
                || (p.content != null && p.content.toLowerCase().contains(kw))
                || (p.category != null && p.category.toLowerCase().contains(kw))
                || (p.tags != null && p.tags.stream().anyMatch(t -> t != null && t.toLowerCase().contains(kw))))
            .sorted((a, b) -> Integer.compare(b.id, a.id))
            .collect(Collectors.toList());
    }

    // ==================== 分类和标签 ====================

    public static Map<String, Integer> getCategoryCounts() {
        // Posts without a category count under the default label used by getPostsByCategory. Key
        // order follows the iteration order of the post map, not the count or the name.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (BlogPost p : posts.values()) {
            String cat = (p.category != null && !p.category.isEmpty()) ? p.category : "默认";
            counts.merge(cat, 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Tags are counted as written, with no trimming or case folding, so "Tip" and "tip" are
     * separate keys.
     */
    public static Map<String, Integer> getTagCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (BlogPost p : posts.values()) {
            if (p.tags != null) {
                for (String tag : p.tags) {
                    if (tag != null) counts.merge(tag, 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    /**
     * Asking for the default label also matches posts whose category is null or empty, matching
     * how getCategoryCounts groups them.
     */
    public static List<BlogPost> getPostsByCategory(String category) {
        return posts.values().stream()
            .filter(p -> (p.category != null && p.category.equals(category))
                || (category != null && category.equals("默认") && (p.category == null || p.category.isEmpty())))
            .sorted((a, b) -> Integer.compare(b.id, a.id))
            .collect(Collectors.toList());
    }

    /**
     * Exact, case-sensitive tag match.
     */
    public static List<BlogPost> getPostsByTag(String tag) {
        return posts.values().stream()
            .filter(p -> p.tags != null && p.tags.contains(tag))
            .sorted((a, b) -> Integer.compare(b.id, a.id))
            .collect(Collectors.toList());
    }

    /** 返回设置了非空分类的文章（区别于"默认"未归类） */
    public static List<BlogPost> getPostsWithAnyCategory() {
        // Leaves out posts with no category and posts filed under the default label.
        return posts.values().stream()
            .filter(p -> p.category != null && !p.category.isEmpty() && !"默认".equals(p.category))
            .sorted((a, b) -> Integer.compare(b.id, a.id))
            .collect(Collectors.toList());
    }

    /** 返回至少带一个标签的文章 */
    public static List<BlogPost> getPostsWithAnyTags() {
        // Posts with an empty or missing tag list are left out.
        return posts.values().stream()
            .filter(p -> p.tags != null && !p.tags.isEmpty())
            .sorted((a, b) -> Integer.compare(b.id, a.id))
            .collect(Collectors.toList());
    }

    /**
     * Groups by creation time.
     */
    public static Map<String, Integer> getArchiveMonths() { return getArchiveMonths(false); }

    /**
     * Counts posts per month under the key yyyy-MM.
     */
    public static Map<String, Integer> getArchiveMonths(boolean byEdited) {
        Map<String, Integer> months = new LinkedHashMap<>();
        for (BlogPost p : posts.values()) {
            String date = byEdited ? p.updatedAt : p.createdAt;
            // A missing or too short edit time falls back to the creation time.
            if (date == null || date.length() < 7) date = p.createdAt;
            if (date != null && date.length() >= 7) {
                // The first seven characters of a DTF timestamp are the year and month.
                String yearMonth = date.substring(0, 7); // yyyy-MM
                months.merge(yearMonth, 1, Integer::sum);
            }
        }
        // 按时间倒序排列
        Map<String, Integer> sorted = new LinkedHashMap<>();
        // Keys sort by string in descending order, so the newest month comes first.
        months.entrySet().stream()
            .sorted((a, b) -> b.getKey().compareTo(a.getKey()))
            .forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    /**
     * Filters by creation time.
     */
    public static List<BlogPost> getPostsByMonth(String yearMonth) {
        return getPostsByMonth(yearMonth, false);
    }

    /**
     * Lists posts of one month, newest id first, using the same date choice as getArchiveMonths.
     */
    public static List<BlogPost> getPostsByMonth(String yearMonth, boolean byEdited) {
        return posts.values().stream()
            .filter(p -> {
                String date = byEdited ? p.updatedAt : p.createdAt;
                if (date == null || date.length() < 7) date = p.createdAt;
                // A plain prefix test: "2024-0" would match nine months, and an empty prefix
                // matches every post with a date.
                return date != null && date.startsWith(yearMonth);
            })
            .sorted((a, b) -> Integer.compare(b.id, a.id))
            .collect(Collectors.toList());
    }

    // ==================== 分页 ====================

    public static class PageResult {
        /**
         * The one page of posts.
         */
        public List<BlogPost> posts;
        public int total;
        public int page;
        public int pageSize;
        public int totalPages;
        public PageResult(List<BlogPost> posts, int total, int page, int pageSize) {
            this.posts = posts;
            this.total = total;
            this.page = page;
            this.pageSize = pageSize;
            // Rounds up: 25 posts at 10 per page gives 3 pages, and 0 posts gives 0. getPostsPage
            // makes sure pageSize is at least 1.
            this.totalPages = (int) Math.ceil((double) total / pageSize);
        }
    }

    /**
     * A page below 1 becomes 1, and a size below 1 becomes 10.
     */
    public static PageResult getPostsPage(List<BlogPost> source, int page, int pageSize) {
        if (page < 1) page = 1;
        if (pageSize < 1) pageSize = 10;
        int total = source.size();
        // Page 3 of 25 posts at size 10 gives from 20 and to 25.
        int from = (page - 1) * pageSize;
        int to = Math.min(from + pageSize, total);
        // Page 4 would start at 30, past the end, and get an empty list. Otherwise the result is a
        // subList view backed by the source list.
        List<BlogPost> list = (from >= total) ? new ArrayList<>() : source.subList(from, to);
        return new PageResult(list, total, page, pageSize);
    }

    // ==================== 评论 ====================

    public static List<BlogComment> getComments(int postId) {
        // Newest id first, with replies mixed in among top-level comments.
        return comments.stream()
            .filter(c -> c.postId == postId)
            .sorted((a, b) -> Integer.compare(b.id, a.id))
            .collect(Collectors.toList());
    }

    /**
     * Counts replies as well.
     */
    public static int getCommentCount(int postId) {
        int n = 0;
        for (BlogComment c : comments) if (c.postId == postId) n++;
        return n;
    }

    /** 分页评论（按顶层评论分页，附带各顶层评论的全部回复，避免切断线程） */
    public static class CommentPage {
        /**
         * Holds the page's top-level comments first, followed by all their replies.
         */
        public List<BlogComment> comments = new ArrayList<>();
        /**
         * Top-level comments only. hasMore and paging are based on this count.
         */
        public int total;     // 该文章顶层评论总数
        public int totalAll;  // 含全部回复的评论总数
        public int page;
        public int pageSize;
        public boolean hasMore;
    }

    /**
     * Pages over top-level comments, newest first, then appends every descendant of the comments
     * on that page. With tops 9 and 5, reply 6 to comment 5 and reply 7 to comment 6, the result
     * is [9, 5, 6, 7].
     */
    public static CommentPage getCommentsPage(int postId, int page, int pageSize) {
        if (page < 1) page = 1;
        if (pageSize < 1) pageSize = 20;
        // A page below 1 becomes 1, and a size below 1 becomes 20.
        List<BlogComment> tops = comments.stream()
            .filter(c -> c.postId == postId && c.parentId == 0)
            .sorted((a, b) -> Integer.compare(b.id, a.id))
            .collect(Collectors.toList());
        int total = tops.size();
        // from is clamped to the total, so a page past the end gives an empty subList instead of
        // an exception.
        int from = Math.min((page - 1) * pageSize, total);
        int to = Math.min(from + pageSize, total);
        CommentPage cp = new CommentPage();
        cp.comments.addAll(tops.subList(from, to));
        cp.total = total;
        cp.totalAll = getCommentCount(postId);
        cp.page = page;
        cp.pageSize = pageSize;
        // true while top-level comments remain after this page.
        cp.hasMore = to < total;
        // 把"顶层评论及其所有子孙回复"一并带上，保证线程完整
        Map<Integer, List<BlogComment>> children = new HashMap<>();
        for (BlogComment c : comments) {
            if (c.postId == postId && c.parentId > 0) {
                children.computeIfAbsent(c.parentId, k -> new ArrayList<>()).add(c);
            }
        }
        // seen stops the walk from adding a comment twice or looping if parent links form a cycle.
        Set<Integer> seen = new HashSet<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (BlogComment c : cp.comments) { seen.add(c.id); queue.add(c.id); }
        List<BlogComment> replies = new ArrayList<>();
        while (!queue.isEmpty()) {
            int pid = queue.poll();
            // Breadth-first walk over the parent-to-children map, one level of replies at a time.
            for (BlogComment child : children.getOrDefault(pid, Collections.emptyList())) {
                if (seen.add(child.id)) { replies.add(child); queue.add(child.id); }
            }
        }
        // Replies are sorted by ascending id, which is the order they were added, and placed after
        // the top-level comments.
        replies.sort((a, b) -> Integer.compare(a.id, b.id)); // 回复按时间正序
        cp.comments.addAll(replies);
        return cp;
    }

    /**
     * Shorthand for a top-level comment.
     */
    public static synchronized BlogComment addComment(int postId, String author, String content) {
        return addComment(postId, author, content, 0);
    }

    /** 添加评论（parentId=0 为顶层评论，>0 为回复某条评论） */
    public static synchronized BlogComment addComment(int postId, String author, String content, int parentId) {
        // Returns null and stores nothing when the post does not exist.
        if (!posts.containsKey(postId)) return null;
        // 回复必须存在且与所选父评论同属该帖，否则退化为顶层评论
        if (parentId > 0) {
            BlogComment parent = getCommentById(parentId);
            // A reply whose parent is missing or belongs to another post is stored as a top-level
            // comment.
            if (parent == null || parent.postId != postId) parentId = 0;
        }
        BlogComment c = new BlogComment(
            commentIdSeq.getAndIncrement(), postId, author, content,
            LocalDateTime.now().format(DTF)
        );
        c.parentId = parentId;
        comments.add(c);
        saveComments();
        return c;
    }

    /** 删除评论，并一并删除其全部子孙回复（防止孤儿回复） */
    public static synchronized boolean deleteComment(int commentId) {
        // Returns false for an unknown id.
        if (getCommentById(commentId) == null) return false;
        // 反复扫描，收集所有待删评论 id（含子孙）
        Set<Integer> ids = new HashSet<>();
        // The set starts with the target and grows as replies are found.
        ids.add(commentId);
        boolean added = true;
        // Each pass adds replies whose parent is already in the set, and the loop stops after a
        // pass that adds nothing. Comment 3 with reply 8 and reply 12 to 8 takes at most three
        // passes, depending on list order.
        while (added) {
            added = false;
            for (BlogComment c : comments) {
                if (c.parentId > 0 && ids.contains(c.parentId) && ids.add(c.id)) added = true;
            }
        }
        // Removes the comment and all its descendants in one call, and saves only if something was
        // removed.
        boolean removed = comments.removeIf(c -> ids.contains(c.id));
        if (removed) saveComments();
        return removed;
    }

    /**
     * Linear scan over all comments, returning the first match or null.
     */
    public static BlogComment getCommentById(int commentId) {
        for (BlogComment c : comments) {
            if (c.id == commentId) return c;
        }
        return null;
    }

    /** 点赞/取消点赞评论 */
    public static synchronized boolean likeComment(int commentId, String username) {
        // Same toggle rule as for posts: liking again removes the like, and the count follows the
        // set's size.
        for (BlogComment c : comments) {
            if (c.id == commentId) {
                if (c.likedBy == null) c.likedBy = new HashSet<>();
                if (c.likedBy.contains(username)) {
                    c.likedBy.remove(username);
                    c.likes = c.likedBy.size();
                } else {
                    c.likedBy.add(username);
                    c.likes = c.likedBy.size();
                }
                // The whole comments file is rewritten for each toggle.
                saveComments();
                return true;
            }
        }
        return false;
    }

    /**
     * Every caller of this form is recorded as "anonymous", so successive calls alternate like and
     * unlike.
     */
    public static synchronized boolean likeComment(int commentId) {
        return likeComment(commentId, "anonymous");
    }

    // ==================== 图片 ====================

    /** 保存图片到用户目录 xingyueblog/{username}/images/ */
    public static String saveImage(String username, String fileName, String base64Data) throws IOException {
        // The target folder is derived from the username, so uploads land in the folder of the
        // uploading user.
        Path dir = getUserImagesDir(username);
        Files.createDirectories(dir);

        // 安全过滤文件名
        fileName = fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
        // After the replacement, the name can only be empty if the given name was empty.
        if (fileName.isEmpty()) fileName = "image.png";

        // 避免同名覆盖
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        // The timestamp prefix has second resolution, so six UUID characters follow it. Two
        // uploads with the same cleaned name in the same second still get different files.
        String uniqueName = timestamp + "_" + java.util.UUID.randomUUID().toString().substring(0, 6) + "_" + fileName;
        // A name like name.png becomes the timestamp, an underscore, six UUID characters, an
        // underscore and the cleaned name.
        Path targetFile = dir.resolve(uniqueName);

        // Drops any data-URL header up to the first comma, so "data:image/png;base64,..." keeps
        // only the part after the comma.
        String data = base64Data;
        if (data.contains(",")) {
            data = data.substring(data.indexOf(",") + 1);
        }
        // Invalid Base64 makes the decoder throw before any file is written.
        byte[] imageBytes = Base64.getDecoder().decode(data);
        // The bytes are written as sent; their format is not checked.
        Files.write(targetFile, imageBytes);

        // 相对路径（兼容用户名中的非字母数字字符）
        String safeUser = username.replaceAll("[^a-zA-Z0-9_\\u4e00-\\u9fa5]", "_");
        // The URL mirrors the folder layout, so removing "/blog-image/" and resolving the rest
        // against BLOG_DIR points back at the file.
        String imagePath = "/blog-image/" + safeUser + "/images/" + uniqueName;
        // The upload time starts the 30-minute grace period after which cleanOrphanedImages may
        // delete the image if nothing links to it.
        uploadedImages.put(imagePath, System.currentTimeMillis());
        saveImageIndex();
        PriveLio.LOGGER.info("Blog image saved for '{}': {} ({} bytes)", username, targetFile, imageBytes.length);
        return imagePath;
    }

    // 已上传图片索引：图片路径 -> 上传时间戳 (ms)
    private static final ConcurrentHashMap<String, Long> uploadedImages = new ConcurrentHashMap<>();
    /**
     * JSON object with an "images" array of {path, time} entries.
     */
    private static final Path IMAGE_INDEX_FILE = BLOG_DIR.resolve("image_index.json");

    /**
     * Rewrites the whole index. Failures are only logged as warnings, so the file can fall behind
     * the in-memory map.
     */
    private static synchronized void saveImageIndex() {
        try {
            Files.createDirectories(BLOG_DIR);
            JsonObject root = new JsonObject();
            JsonArray arr = new JsonArray();
            for (Map.Entry<String, Long> entry : uploadedImages.entrySet()) {
                JsonObject obj = new JsonObject();
                obj.addProperty("path", entry.getKey());
                obj.addProperty("time", entry.getValue());
                arr.add(obj);
            }
            root.add("images", arr);
            // Write errors only lose the file copy of the index; the in-memory map stays as it is.
            Files.writeString(IMAGE_INDEX_FILE, GSON.toJson(root));
        } catch (IOException e) {
            PriveLio.LOGGER.warn("Failed to save image index: {}", e.getMessage());
        }
    }

    /**
     * Merges entries into the map without clearing it; load() clears it before calling.
     */
    private static synchronized void loadImageIndex() {
        if (!Files.exists(IMAGE_INDEX_FILE)) return;
        try {
            String json = Files.readString(IMAGE_INDEX_FILE);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // A missing "images" array is treated as an empty index.
            JsonArray arr = root.getAsJsonArray("images");
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject obj = arr.get(i).getAsJsonObject();
                    String path = obj.get("path").getAsString();
                    long time = obj.get("time").getAsLong();
                    uploadedImages.put(path, time);
                }
            }
        } catch (Exception e) {
            PriveLio.LOGGER.warn("Failed to load image index: {}", e.getMessage());
        }
    }

    /** 清理30分钟前上传但未被任何帖子引用的图片 */
    public static synchronized int cleanOrphanedImages() {
        // 收集所有文章正文中实际引用的图片路径
        Set<String> usedImages = new HashSet<>();
        // References come from post bodies and thumbnails, using the same pattern as
        // deletePostImages.
        for (BlogPost p : posts.values()) {
            if (p.content != null) {
                Matcher m = Pattern.compile("/blog-image/[^\"'\\s]+").matcher(p.content);
                while (m.find()) {
                    usedImages.add(m.group());
                }
            }
            // 缩略图引用的图片同样在用
            if (p.thumbnail != null) {
                Matcher m = Pattern.compile("/blog-image/[^\"'\\s]+").matcher(p.thumbnail);
                while (m.find()) usedImages.add(m.group());
            }
        }

        // Uploads newer than this deadline are kept even if nothing refers to them yet, so an
        // image uploaded 20 minutes ago survives this run.
        long deadline = System.currentTimeMillis() - 30L * 60L * 1000L; // 30分钟前
        int cleaned = 0;
        Iterator<Map.Entry<String, Long>> it = uploadedImages.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            String imgPath = entry.getKey();
            long uploadTime = entry.getValue();

            // 上传超过30分钟 且 没有被任何文章引用 → 删除
            if (uploadTime < deadline && !usedImages.contains(imgPath)) {
                // 删除磁盘文件
                String relativePath = imgPath.startsWith("/blog-image/")
                    ? imgPath.substring("/blog-image/".length())
                    : imgPath;
                // Paths containing ".." are not touched on disk, though their index entry is still
                // dropped below.
                if (!relativePath.contains("..")) {
                    Path imgFile = BLOG_DIR.resolve(relativePath);
                    try { Files.deleteIfExists(imgFile); } catch (IOException ignored) {}
                }
                // Removing through the map's own iterator keeps the iteration valid while entries
                // are deleted.
                it.remove();
                cleaned++;
            }
        }
        if (cleaned > 0) saveImageIndex();
        return cleaned;
    }

    /** 获取全部博客图片路径，倒序排列 */
    public static List<String> getAllImages() throws IOException {
        // Built from the folders on disk, not from the index, so it also lists files the index
        // does not know.
        List<String> list = new ArrayList<>();
        // 遍历所有用户目录下的 images
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(BLOG_DIR, Files::isDirectory)) {
            for (Path dir : stream) {
                String username = dir.getFileName().toString();
                if (username.equals("images") || username.startsWith(".")) continue;
                Path imgDir = dir.resolve("images");
                if (!Files.isDirectory(imgDir)) continue;
                try (DirectoryStream<Path> imgs = Files.newDirectoryStream(imgDir)) {
                    for (Path img : imgs) {
                        if (Files.isRegularFile(img)) {
                            list.add("/blog-image/" + username + "/images/" + img.getFileName().toString());
                        }
                    }
                }
            }
        }
        // Sorted by the whole URL in reverse, so user folder names decide the order first, and
        // within one folder the timestamp prefix puts the newest first.
        list.sort(Collections.reverseOrder());
        return list;
    }

    /** 获取用户自己的图片列表 */
    public static List<String> getUserImages(String username) throws IOException {
        // A user with no images folder gets an empty list.
        Path imgDir = getUserImagesDir(username);
        if (!Files.isDirectory(imgDir)) return new ArrayList<>();
        // 与目录名一致的安全用户名
        String safeUser = username.replaceAll("[^a-zA-Z0-9_\\u4e00-\\u9fa5]", "_");
        List<String> list = new ArrayList<>();
        try (DirectoryStream<Path> imgs = Files.newDirectoryStream(imgDir)) {
            for (Path img : imgs) {
                if (Files.isRegularFile(img)) {
                    list.add("/blog-image/" + safeUser + "/images/" + img.getFileName().toString());
                }
            }
        }
        // Within one user's folder, reverse name order puts the newest timestamp prefix first.
        list.sort(Collections.reverseOrder());
        return list;
    }

    // ==================== 关注/取关 ====================

    private static final Path FOLLOW_FILE = BLOG_DIR.resolve("follows.json");
    /** 用户名 -> 他关注的用户集合 */
    private static final ConcurrentHashMap<String, Set<String>> follows = new ConcurrentHashMap<>();

    /**
     * The file maps each follower name to an array of followed names; missing files leave the map
     * empty.
     */
    private static void loadFollows() {
        try {
            if (Files.isRegularFile(FOLLOW_FILE)) {
                String content = Files.readString(FOLLOW_FILE);
                JsonObject root = JsonParser.parseString(content).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    // Concurrent key sets allow follow and unfollow to add or remove names without
                    // locking.
                    Set<String> set = ConcurrentHashMap.newKeySet();
                    for (JsonElement e : entry.getValue().getAsJsonArray()) {
                        set.add(e.getAsString());
                    }
                    follows.put(entry.getKey(), set);
                }
            }
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load follows", e);
        }
    }

    /**
     * Rewrites every follow list on each change; errors are logged and otherwise ignored.
     */
    private static synchronized void saveFollows() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Set<String>> entry : follows.entrySet()) {
                JsonArray arr = new JsonArray();
                for (String f : entry.getValue()) arr.add(f);
                root.add(entry.getKey(), arr);
            }
            Files.writeString(FOLLOW_FILE, GSON.toJson(root));
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to save follows", e);
        }
    }

    /**
     * Self-follows are refused. Following someone already followed still returns true and rewrites
     * the file.
     */
    public static boolean follow(String from, String to) {
        if (from.equals(to)) return false;
        // Creates the follower's set on first use.
        follows.computeIfAbsent(from, k -> ConcurrentHashMap.newKeySet()).add(to);
        saveFollows();
        return true;
    }

    /**
     * Returns true and saves only when the name was actually in the set.
     */
    public static boolean unfollow(String from, String to) {
        Set<String> set = follows.get(from);
        if (set != null && set.remove(to)) {
            saveFollows();
            return true;
        }
        return false;
    }

    /**
     * Returns the stored set itself, not a copy, or an immutable empty set for unknown users.
     */
    public static Set<String> getFollowing(String username) {
        return follows.getOrDefault(username, Collections.emptySet());
    }

    public static boolean isFollowing(String from, String to) {
        Set<String> set = follows.get(from);
        return set != null && set.contains(to);
    }

    /**
     * Scans every follower's set, so the cost grows with the number of users who follow anyone.
     */
    public static Set<String> getFollowers(String username) {
        Set<String> result = ConcurrentHashMap.newKeySet();
        for (Map.Entry<String, Set<String>> entry : follows.entrySet()) {
            if (entry.getValue().contains(username)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    // ==================== 私信 ====================

    private static final Path MESSAGES_FILE = BLOG_DIR.resolve("messages.json");
    /** 会话 key: 两个用户名排序后拼接 "user1:user2" -> 消息列表 */
    private static final ConcurrentHashMap<String, List<Message>> conversations = new ConcurrentHashMap<>();

    /**
     * One private message. read describes the receiver's side; the sender is known from fromUser.
     */
    public static class Message {
        public int id;
        public String fromUser;
        public String content;
        public String createdAt;
        public boolean read;
    }

    /**
     * Next message id. loadMessages sets it past the highest id found in any conversation.
     */
    private static final AtomicInteger msgIdSeq = new AtomicInteger(1);

    // 须在关注/私信相关静态字段初始化之后执行
    static { loadFollows(); loadMessages(); }

    /**
     * Orders the two names so both directions share one key: ("bob", "alice") and ("alice", "bob")
     * both give "alice:bob".
     */
    private static String conversationKey(String user1, String user2) {
        return user1.compareTo(user2) < 0 ? user1 + ":" + user2 : user2 + ":" + user1;
    }

    /**
     * Each top-level key is a conversation key and each value is its message list.
     */
    private static void loadMessages() {
        try {
            if (Files.isRegularFile(MESSAGES_FILE)) {
                String content = Files.readString(MESSAGES_FILE);
                JsonObject root = JsonParser.parseString(content).getAsJsonObject();
                int maxId = 0;
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    List<Message> list = new CopyOnWriteArrayList<>();
                    for (JsonElement e : entry.getValue().getAsJsonArray()) {
                        JsonObject obj = e.getAsJsonObject();
                        Message m = new Message();
                        m.id = obj.get("id").getAsInt();
                        // The highest id across all conversations sets the counter after the loop.
                        if (m.id > maxId) maxId = m.id;
                        m.fromUser = obj.get("fromUser").getAsString();
                        m.content = obj.get("content").getAsString();
                        m.createdAt = obj.get("createdAt").getAsString();
                        // A message without a "read" key loads as unread.
                        m.read = obj.has("read") && obj.get("read").getAsBoolean();
                        list.add(m);
                    }
                    conversations.put(entry.getKey(), list);
                }
                // Files with no messages leave the counter unchanged.
                if (maxId > 0) msgIdSeq.set(maxId + 1);
            }
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to load messages", e);
        }
    }

    /**
     * Rewrites every conversation on each change.
     */
    private static synchronized void saveMessages() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, List<Message>> entry : conversations.entrySet()) {
                JsonArray arr = new JsonArray();
                for (Message m : entry.getValue()) {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("id", m.id);
                    obj.addProperty("fromUser", m.fromUser);
                    obj.addProperty("content", m.content);
                    obj.addProperty("createdAt", m.createdAt);
                    obj.addProperty("read", m.read);
                    arr.add(obj);
                }
                root.add(entry.getKey(), arr);
            }
            Files.writeString(MESSAGES_FILE, GSON.toJson(root));
        } catch (Exception e) {
            PriveLio.LOGGER.error("Failed to save messages", e);
        }
    }

    /**
     * Appends to the conversation of the two users and saves at once. No notification is created
     * here.
     */
    public static Message sendMessage(String from, String to, String content) {
        String key = conversationKey(from, to);
        Message m = new Message();
        m.id = msgIdSeq.getAndIncrement();
        m.fromUser = from;
        m.content = content;
        m.createdAt = LocalDateTime.now().format(DTF);
        m.read = false;
        // Copy-on-write list, so readers can iterate while new messages are appended.
        conversations.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(m);
        saveMessages();
        return m;
    }

    /**
     * Returns a sorted copy in ascending id order, or the shared empty list when the two users
     * have no messages.
     */
    public static List<Message> getConversation(String user1, String user2) {
        String key = conversationKey(user1, user2);
        List<Message> list = conversations.getOrDefault(key, Collections.emptyList());
        // The empty case returns the shared immutable list, which callers cannot add to.
        if (list.isEmpty()) return list;
        List<Message> sorted = new ArrayList<>(list);
        sorted.sort((a, b) -> Integer.compare(a.id, b.id));
        return sorted;
    }

    /**
     * One summary per conversation of this user: the other user, the last message by list
     * position, its time and how many messages from the other side are unread.
     */
    public static List<Map<String, Object>> getConversations(String username) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, List<Message>> entry : conversations.entrySet()) {
            String key = entry.getKey();
            // Keys that do not split into exactly two names at ':' are skipped.
            String[] parts = key.split(":");
            if (parts.length != 2) continue;
            if (!parts[0].equals(username) && !parts[1].equals(username)) continue;
            String other = parts[0].equals(username) ? parts[1] : parts[0];
            List<Message> msgs = entry.getValue();
            if (msgs.isEmpty()) continue;
            // Appends only ever go to the end, so the last list element is the newest message.
            Message last = msgs.get(msgs.size() - 1);
            int unread = 0;
            for (Message m : msgs) {
                // Only messages from the other party count as unread for this user.
                if (!m.read && !m.fromUser.equals(username)) unread++;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("withUser", other);
            item.put("lastMessage", last.content);
            item.put("lastTime", last.createdAt);
            item.put("unread", unread);
            result.add(item);
        }
        // Timestamp strings in descending order put the most recent conversation first.
        result.sort((a, b) -> b.get("lastTime").toString().compareTo(a.get("lastTime").toString()));
        return result;
    }

    /**
     * Does nothing when the two users have no conversation.
     */
    public static void markConversationRead(String username, String other) {
        String key = conversationKey(username, other);
        List<Message> msgs = conversations.get(key);
        if (msgs != null) {
            for (Message m : msgs) {
                // Only messages from the other party are marked; the user's own messages keep
                // their flag for the receiver.
                if (!m.fromUser.equals(username)) m.read = true;
            }
            // The file is rewritten whenever the conversation exists, even if no flag changed.
            saveMessages();
        }
    }
}
