/*
 * Checks MainActivity's static helpers with the StubForum rule in place: rewriting URLs to the
 * configured server, posting while keeping the login session, fetching with redirects and
 * failures, the friend and block table, and offline topic files. The forum.server system property
 * decides where requests go, so the tests that clear it or point it elsewhere do so only after
 * their other checks.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityHelpersTest {
    @Rule
    public StubForum forum = new StubForum();

    @Test
    public void forumServerSettingSendsAbsoluteUrlsHereKeepingPathAndQuery() {
        // Any absolute URL, whatever its host, is rewritten to the configured server with path and
        // query kept; with the property cleared the URL comes back unchanged.
        assertEquals(forum.server.url() + "/topic/40100001?x=1", MainActivity.toServerUrl("https://pantip.com/topic/40100001?x=1"));
        assertEquals(forum.server.url() + "/get.php?order=2", MainActivity.toServerUrl("http://hot.example/get.php?order=2"));
        System.clearProperty("forum.server");
        assertEquals("https://pantip.com/topic/1", MainActivity.toServerUrl("https://pantip.com/topic/1"));
    }

    @Test
    public void loginThroughPostDataKeepsTheSessionForLaterRequests() throws Exception {
        // The same room listing is posted before and after login: tagIn is null without a session
        // and holds the member's tag afterwards, so the session set up by requestPage is carried
        // into the later postData call.
        String list = "last_id_current_page=0&dataSend%5Broom%5D=cooking&dataSend%5Btopic_type%5D%5Btype%5D=0"
                + "&default_type=1&thumbnailview=false&current_page=1";
        JSONObject before = new JSONObject(MainActivity.postData("https://pantip.com/forum/topic/ajax_json_all_topic_info_loadmore", list));
        assertTrue(before.getJSONObject("item").getJSONArray("topic").length() > 1);
        assertTrue(before.getJSONObject("item").isNull("tagIn"));

        String page = MainActivity.requestPage("https://pantip.com/login/authentication",
                "member%5Bemail%5D=somchai&member%5Bcrypted_password%5D=somchai1234&persistent%5Bremember%5D=1&action=login&redirect=");
        assertTrue(page.contains("/profile/1001"));
        JSONObject after = new JSONObject(MainActivity.postData("https://pantip.com/forum/topic/ajax_json_all_topic_info_loadmore", list));
        assertEquals("อาหารไทย", after.getJSONObject("item").getJSONArray("tagIn").getString(0));
    }

    @Test
    public void fetchUrlGivesEmptyOnFailureAndTheTargetOfARedirect() {
        // An empty string stands for failure, both for a missing page and for an unreachable
        // server, while a redirecting address yields the target URL.
        assertEquals("", MainActivity.fetchUrl("https://pantip.com/no/such/page"));
        assertEquals("https://pantip.com/topic/40100003", MainActivity.fetchUrl("https://pantip.com/go?t=40100003"));
        System.setProperty("forum.server", "http://127.0.0.1:1");
        assertEquals("", MainActivity.fetchUrl("https://pantip.com/forum/cooking"));
    }

    @Test
    public void friendTableTellsFriendsFromBlockedMembers() {
        // In these rows member_type 0 makes 1002 a friend and 1 makes 1003 blocked;
        // isBlockedAuthor looks members up by member_name instead of id.
        MyApplication.database.execSQL("INSERT INTO friend_table (member_id, member_type, member_name) VALUES (1002, 0, 'malee')");
        MyApplication.database.execSQL("INSERT INTO friend_table (member_id, member_type, member_name) VALUES (1003, 1, 'wichai')");
        assertTrue(MainActivity.isFriendMember("1002"));
        assertFalse(MainActivity.isBlockedMember("1002"));
        assertTrue(MainActivity.isBlockedMember("1003"));
        assertTrue(MainActivity.isBlockedAuthor("wichai"));
        assertFalse(MainActivity.isBlockedAuthor("malee"));
    }

    @Test
    public void offlineTopicIsAFolderPerTopicWithItsPages() throws Exception {
        // writeFile takes a folder and a file name and returns true on success, while readFile
        // takes the joined path; both pages come back unchanged.
        String dir = MainActivity.offlineDir + "/40100001";
        assertTrue(MainActivity.writeFile(dir, "topic.dat", "<html>topic</html>"));
        assertTrue(MainActivity.writeFile(dir, "1.dat", "{\"comments\":[]}"));
        assertEquals("<html>topic</html>", MainActivity.readFile(dir + "/topic.dat"));
        assertEquals("{\"comments\":[]}", MainActivity.readFile(dir + "/1.dat"));
    }
}
