/*
 * Calls BlogStore's static methods directly against files under xingyueblog in the working
 * directory. The store is global and shared by every test in the class, so each test uses its own
 * user names and compares the ids it got back rather than fixed numbers. Totals over all posts are
 * checked against getAllPosts. load re-reads everything from disk; it is used to check what was
 * saved and to pick up a hand-edited image index.
 */
package com.privelio.web;

import com.privelio.TestHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** BlogStore used as a library: posts, views, likes, lists, comments, notifications, images, follows, messages. */
class BlogStoreTest {

    @BeforeAll
    static void load() throws Exception {
        // before the class loads: its static initializer reads follows and messages
        TestHost.deleteTree(Path.of("xingyueblog"));
        BlogStore.load();
    }

    /**
     * Passes id 0 and the author "ignored". addPost sets the author to user and assigns the id,
     * and the summary is always the same.
     */
    static BlogStore.BlogPost post(String user, String title, String content, String category, String... tags) {
        return BlogStore.addPost(new BlogStore.BlogPost(0, title, content, "摘要", "ignored", category,
                new ArrayList<>(List.of(tags)), null, null), user);
    }

    @Test
    void onlyTheOwnerOrAnAdminEditsAndFreedIdsAreReused() {
        BlogStore.BlogPost a = post("alice", "一", "正文", "公告");
        BlogStore.BlogPost b = post("alice", "二", "正文", "公告");
        BlogStore.BlogPost c = post("alice", "三", "正文", "公告");
        assertEquals("alice", a.author);

        BlogStore.BlogPost edit = new BlogStore.BlogPost(0, "改", "新正文", "", "bob", "教程", List.of(), null, null);
        // Without the admin flag, a non-owner's edit returns null and changes nothing.
        assertNull(BlogStore.updatePost(a.id, edit, "bob"));
        // With the admin flag the edit applies, but the author stays alice even though the edit
        // names bob.
        BlogStore.BlogPost edited = BlogStore.updatePost(a.id, edit, "bob", true);
        assertEquals("alice", edited.author);
        assertEquals("改", BlogStore.getPost(a.id).title);

        assertFalse(BlogStore.deletePost(c.id, "bob"));
        assertTrue(BlogStore.deletePost(c.id, "alice"));
        assertTrue(BlogStore.adminDeletePost(b.id));
        assertNull(BlogStore.getPost(b.id));
        // The two freed ids are handed out again, b's before c's.
        assertEquals(b.id, post("carl", "四", "正文", "").id);
        assertEquals(c.id, post("carl", "五", "正文", "").id);
    }

    @Test
    void viewsCountOncePerViewerIn30MinutesAndLikesToggle() {
        BlogStore.BlogPost p = post("dora", "浏览", "正文", "其他");
        BlogStore.incrementViewOnce(p.id, "v1");
        BlogStore.incrementViewOnce(p.id, "v1");
        BlogStore.incrementViewOnce(p.id, "v2");
        BlogStore.incrementViewOnce(p.id, null);
        BlogStore.incrementViewOnce(p.id, "");
        // v1 counts once within the window and v2 once, and null and the empty viewer together add
        // only one more, so the total is 3.
        assertEquals(3, BlogStore.getPost(p.id).views);

        assertTrue(BlogStore.toggleLike(p.id, "erin"));
        BlogStore.toggleLike(p.id, "finn");
        assertEquals(2, BlogStore.getPost(p.id).likes);
        BlogStore.toggleLike(p.id, "erin");
        assertEquals(1, BlogStore.getPost(p.id).likes);
        // An unknown post id returns false.
        assertFalse(BlogStore.toggleLike(-1, "erin"));
        // Editing the post keeps likedBy: finn's toggle after the edit removes finn's like, so the
        // count falls to 0.
        BlogStore.updatePost(p.id, new BlogStore.BlogPost(0, "浏览", "改过", "", "", "其他", List.of(), null, null), "dora");
        BlogStore.toggleLike(p.id, "finn");
        assertEquals(0, BlogStore.getPost(p.id).likes);
        BlogStore.toggleLike(p.id, "finn");
        assertEquals(1, BlogStore.getUserTotalLikes("dora"));
        assertEquals(3, BlogStore.getUserTotalViews("dora"));
    }

    @Test
    void listsSearchCategoriesArchiveAndPages() {
        BlogStore.BlogPost older = post("gail", "红石教程", "电路", "教程", "红石", "入门");
        BlogStore.BlogPost newer = post("gail", "建筑心得", "城堡", "", "建筑");
        BlogStore.BlogPost[] adjacent = BlogStore.getAdjacent(newer.id);
        // Index 0 of getAdjacent holds the post created just before; for an unknown id, both slots
        // are null.
        assertEquals(older.id, adjacent[0].id);
        assertTrue(BlogStore.getAdjacent(-1)[0] == null && BlogStore.getAdjacent(-1)[1] == null);

        assertEquals(List.of(older), BlogStore.searchPosts("红石"));
        // A post with an empty category is listed under the default category.
        assertTrue(BlogStore.getPostsByCategory("默认").contains(newer));
        assertTrue(BlogStore.getCategoryCounts().get("教程") >= 1);
        assertEquals(1, BlogStore.getTagCounts().get("入门"));
        assertEquals(List.of(older), BlogStore.getPostsByTag("入门"));
        // getPostsWithAnyCategory leaves out a post whose category is empty, even though it is
        // listed under the default one.
        assertTrue(BlogStore.getPostsWithAnyCategory().contains(older) && !BlogStore.getPostsWithAnyCategory().contains(newer));
        assertTrue(BlogStore.getPostsWithAnyTags().contains(newer));

        // The archive key is the year and month, taken as the first seven characters of the ISO
        // date, for example 2024-05.
        String month = LocalDate.now().toString().substring(0, 7);
        assertEquals(BlogStore.getAllPosts().size(), BlogStore.getArchiveMonths().get(month));
        assertTrue(BlogStore.getPostsByMonth(month).contains(older));

        // Page 2 with size 1 holds the older post, so a user's posts come newest first; two posts
        // make 2 pages, and page 3 is empty.
        BlogStore.PageResult page = BlogStore.getPostsPage(BlogStore.getUserPosts("gail"), 2, 1);
        assertEquals(2, page.totalPages);
        assertEquals(List.of(older), page.posts);
        assertTrue(BlogStore.getPostsPage(BlogStore.getUserPosts("gail"), 3, 1).posts.isEmpty());

        BlogStore.setManagedCategories(List.of("公告", "杂谈"));
        BlogStore.setManagedTags(List.of("生存"));
        assertEquals(List.of("公告", "杂谈"), BlogStore.getManagedCategories());
        assertEquals(List.of("生存"), BlogStore.getManagedTags());
    }

    @Test
    void commentsPageByThreadAndDeleteWithTheirReplies() {
        BlogStore.BlogPost p = post("hank", "评论", "正文", "");
        BlogStore.BlogComment first = BlogStore.addComment(p.id, "ivy", "一楼");
        BlogStore.BlogComment second = BlogStore.addComment(p.id, "jon", "二楼");
        BlogStore.BlogComment third = BlogStore.addComment(p.id, "kat", "三楼");
        BlogStore.BlogComment reply = BlogStore.addComment(p.id, "jon", "回复一楼", first.id);
        BlogStore.BlogComment deeper = BlogStore.addComment(p.id, "ivy", "回复回复", reply.id);
        BlogStore.BlogPost other = post("hank", "另一篇", "正文", "");
        // A parent from another post is not kept, so the comment becomes top-level with parentId
        // 0.
        assertEquals(0, BlogStore.addComment(other.id, "ivy", "跨帖回复", first.id).parentId);
        assertNull(BlogStore.addComment(-1, "ivy", "无帖"));

        BlogStore.CommentPage page1 = BlogStore.getCommentsPage(p.id, 1, 2);
        // total counts top-level threads (3), while totalAll also counts the two replies (5).
        assertEquals(3, page1.total);
        assertEquals(5, page1.totalAll);
        assertTrue(page1.hasMore);
        // Threads are paged newest first, and page 2 holds the first thread with its replies
        // flattened after it.
        assertEquals(List.of(third.id, second.id), page1.comments.stream().map(c -> c.id).toList());
        BlogStore.CommentPage page2 = BlogStore.getCommentsPage(p.id, 2, 2);
        assertEquals(List.of(first.id, reply.id, deeper.id), page2.comments.stream().map(c -> c.id).toList());
        assertFalse(page2.hasMore);

        assertTrue(BlogStore.likeComment(second.id, "lee"));
        assertEquals(1, BlogStore.getCommentById(second.id).likes);
        // Liking again as the same user removes the like.
        BlogStore.likeComment(second.id, "lee");
        assertEquals(0, BlogStore.getCommentById(second.id).likes);

        assertTrue(BlogStore.deleteComment(first.id));
        // Deleting a comment removes its replies at every depth, so two of the post's comments
        // remain.
        assertNull(BlogStore.getCommentById(deeper.id));
        assertEquals(2, BlogStore.getCommentCount(p.id));
        assertFalse(BlogStore.deleteComment(first.id));
        // Deleting the post also removes its comments.
        assertTrue(BlogStore.deletePost(p.id, "hank"));
        assertEquals(0, BlogStore.getCommentCount(p.id));
    }

    @Test
    void notificationsGoOnlyToOthers() {
        // A notification to its own sender is not stored and returns null.
        assertNull(BlogStore.addNotification("comment", 1, 0, "mia", "自己", "mia"));
        BlogStore.addNotification("comment", 1, 2, "ned", "评论了你", "mia");
        BlogStore.addNotification("message", 0, 0, "ned", "私信", "mia");
        BlogStore.addNotification("message", 0, 0, "ola", "私信", "mia");
        assertEquals(3, BlogStore.getUnreadNotificationCount("mia"));
        // Notifications come newest first.
        assertEquals("ola", BlogStore.getNotificationsForUser("mia").get(0).fromUser);
        // Only message notifications from ned are marked read (one), and the remaining two are
        // marked by the general call.
        assertEquals(1, BlogStore.markMessageNotificationsRead("mia", "ned"));
        assertEquals(2, BlogStore.markNotificationsRead("mia"));
        assertEquals(0, BlogStore.getUnreadNotificationCount("mia"));
    }

    @Test
    void orphanedImagesAreCleanedAfter30MinutesAndGoWithTheirPost() throws Exception {
        String data = "data:image/png;base64," + Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3 });
        String used = BlogStore.saveImage("pat.x", "a b.png", data);
        String orphan = BlogStore.saveImage("pat.x", "c.png", data);
        // The user's directory replaces the dot with an underscore, and the file name replaces the
        // space with an underscore.
        assertTrue(used.startsWith("/blog-image/pat_x/images/") && used.endsWith("_a_b.png"), used);
        assertTrue(BlogStore.getUserImages("pat.x").containsAll(List.of(used, orphan)));
        assertTrue(BlogStore.getAllImages().contains(orphan));
        BlogStore.BlogPost p = post("pat.x", "配图", "<img src=\"" + used + "\">", "");
        BlogStore.BlogPost withThumb = new BlogStore.BlogPost(0, "封面", "正文", "", "", "", new ArrayList<>(), null, null);
        withThumb.thumbnail = BlogStore.saveImage("pat.x", "t.png", data);
        BlogStore.addPost(withThumb, "pat.x");
        // Nothing is removed while every image is still newer than the 30-minute threshold.
        assertEquals(0, BlogStore.cleanOrphanedImages());

        Path index = BlogStore.BLOG_DIR.resolve("image_index.json");
        // Setting every time in the index to 1 makes all images old; load then reads the edited
        // index, and only the image no post references is removed.
        Files.writeString(index, Files.readString(index).replaceAll("\"time\": \\d+", "\"time\": 1"));
        BlogStore.load();
        assertEquals(1, BlogStore.cleanOrphanedImages());
        assertFalse(Files.exists(BlogStore.BLOG_DIR.resolve(orphan.substring("/blog-image/".length()))));
        Path usedFile = BlogStore.BLOG_DIR.resolve(used.substring("/blog-image/".length()));
        assertTrue(Files.exists(usedFile));
        // A thumbnail counts as a reference, so it is kept like an image in post content.
        assertTrue(Files.exists(BlogStore.BLOG_DIR.resolve(withThumb.thumbnail.substring("/blog-image/".length()))));
        BlogStore.BlogPost copy = post("quo", "转载", "<img src=\"" + used + "\">", "");
        // The shared image survives while another post still references it, and it is removed with
        // the last post that does.
        assertTrue(BlogStore.deletePost(copy.id, "quo"));
        assertTrue(Files.exists(usedFile));
        assertTrue(BlogStore.deletePost(p.id, "pat.x"));
        assertFalse(Files.exists(usedFile));
    }

    @Test
    void followsMessagesAndConversations() {
        // Following yourself is refused, and unfollowing someone you no longer follow returns
        // false.
        assertFalse(BlogStore.follow("quin", "quin"));
        assertTrue(BlogStore.follow("quin", "rita"));
        assertTrue(BlogStore.isFollowing("quin", "rita"));
        assertEquals(java.util.Set.of("quin"), BlogStore.getFollowers("rita"));
        assertTrue(BlogStore.unfollow("quin", "rita"));
        assertFalse(BlogStore.unfollow("quin", "rita"));
        assertTrue(BlogStore.getFollowing("quin").isEmpty());

        BlogStore.sendMessage("quin", "rita", "你好");
        BlogStore.sendMessage("rita", "quin", "嗨");
        BlogStore.sendMessage("quin", "rita", "在吗");
        // A conversation holds both directions in the order the messages were sent.
        assertEquals(List.of("你好", "嗨", "在吗"), BlogStore.getConversation("rita", "quin").stream().map(m -> m.content).toList());
        Map<String, Object> conv = BlogStore.getConversations("rita").get(0);
        assertEquals("quin", conv.get("withUser"));
        assertEquals("在吗", conv.get("lastMessage"));
        assertEquals(2, conv.get("unread"));
        BlogStore.markConversationRead("rita", "quin");
        assertEquals(0, BlogStore.getConversations("rita").get(0).get("unread"));
        // Marking read only affects rita's side; quin still has rita's one message unread.
        assertEquals(1, BlogStore.getConversations("quin").get(0).get("unread"));
    }

    @Test
    void dataIsReadBackAfterAReloadAndAUsersDataCanBeDeleted() {
        BlogStore.BlogPost p = post("sam", "留存", "正文", "更新", "版本");
        BlogStore.toggleLike(p.id, "tia");
        BlogStore.incrementViewOnce(p.id, "tia");
        BlogStore.BlogComment c = BlogStore.addComment(p.id, "sam", "自评");
        BlogStore.addComment(p.id, "tia", "回复", c.id);
        BlogStore.addNotification("comment", p.id, c.id, "tia", "回复", "sam");

        BlogStore.load();
        BlogStore.BlogPost back = BlogStore.getPost(p.id);
        assertEquals("留存", back.title);
        assertEquals(List.of("版本"), back.tags);
        assertEquals(java.util.Set.of("tia"), back.likedBy);
        assertEquals(1, back.views);
        assertEquals("sam", BlogStore.getPostOwner(p.id));
        // Within the thread, the reply comes after its parent and still carries c's id after the
        // reload.
        assertEquals(c.id, BlogStore.getCommentsPage(p.id, 1, 10).comments.get(1).parentId);
        assertEquals(1, BlogStore.getUnreadNotificationCount("sam"));
        // Both comments on sam's post count, including tia's, so the total is counted over the
        // user's posts and not by comment author.
        assertEquals(2, BlogStore.getUserTotalComments("sam"));

        BlogStore.deleteUserData("sam");
        assertNull(BlogStore.getPost(p.id));
        assertEquals(0, BlogStore.getUserPostCount("sam"));
        // deleteUserData also removes the user's directory from disk.
        assertFalse(Files.exists(BlogStore.getUserDir("sam")));
        assertEquals(1, BlogStore.getCommentCount(p.id));
    }
}
