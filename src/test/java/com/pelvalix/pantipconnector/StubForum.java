/*
 * A JUnit rule around each test. before() resets MainActivity's static tag sets and fragments,
 * starts the stub ForumServer and puts its URL in the forum.server property; after() removes the
 * property and stops the server. login() and idle() are meant for use while the rule is active.
 */
package com.pelvalix.pantipconnector;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.pelvalix.pantipconnector.stub.ForumServer;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/** Test rule: the stub forum server on a free loopback port, with the app pointed at it (forum.server). */
public class StubForum extends ExternalResource {
    public ForumServer server;

    @Override
    protected void before() throws Exception {
        // The app's static screen state outlives a test in the same JVM.
        MainActivity.favoriteTags.clear();
        MainActivity.disabledTags.clear();
        MainActivity.forumFragment = null;
        MainActivity.roomFragment = null;
        // Port 0 lets the server take any free port; url() reports the one chosen.
        server = ForumServer.start("127.0.0.1", 0);
        System.setProperty("forum.server", server.url());
    }

    @Override
    protected void after() {
        System.clearProperty("forum.server");
        server.stop();
    }

    /** Logs in through the app's own request helper and keeps the login as Login does. */
    public void login(String name, String password, String memberId) throws Exception {
        // Name and password go into the form body as given, without URL encoding; the reply counts
        // as a login only if it links to that member's profile.
        String page = MainActivity.requestPage("https://pantip.com/login/authentication",
                "member%5Bemail%5D=" + name + "&member%5Bcrypted_password%5D=" + password
                        + "&persistent%5Bremember%5D=1&action=login&redirect=");
        if (!page.contains("/profile/" + memberId)) throw new AssertionError("login refused: " + name);
        MyApplication.settingsEditor.putString("username", name).putString("user_id", memberId)
                .putBoolean("is_login", true).commit();
    }

    /** Runs the main looper (100 ms of its clock a step) and waits for the app's background tasks until nothing is left to do. */
    public static void idle() throws InterruptedException {
        ThreadPoolExecutor asyncTasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Stops after three quiet checks in a row, or after 200 rounds. A busy check resets the
        // count, since a finished task may post work that starts another. Each round advances the
        // looper clock 100 ms and sleeps 50 ms of real time so pool threads can run.
        for (int quiet = 0, i = 0; quiet < 3 && i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean busy = MainActivity.threadPool.getActiveCount() > 0 || !MainActivity.threadPool.getQueue().isEmpty()
                    || asyncTasks.getActiveCount() > 0 || !asyncTasks.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }
}
