/*
 * Drives the image gallery screens through Robolectric against the StubForum rule: a topic's
 * pictures open in a grid, a tapped cell hands its index to the full-screen pager, and the pager's
 * menu saves, uploads or returns to the grid. Helpers build the full-screen screen from a list of
 * URLs, press Save, and count the member's uploaded photos by parsing the upload list JSON. Every
 * action that loads over the network is followed by StubForum.idle() before anything is asserted.
 * Toast and dialog checks read only the latest one shown, so the order of actions decides which
 * message is compared.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.pelvalix.pantipconnector.library.activities.FullScreenImageGalleryActivity;
import com.pelvalix.pantipconnector.library.activities.ImageGalleryActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * JUnit applies this public rule around each test; tests call its login to sign a member in
     * before steps that need a session.
     */
    @Rule public StubForum forum = new StubForum();

    /**
     * Application context used to build intents and to look up the expected string resources.
     */
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads the grid's column count; the cast assumes the RecyclerView with id rv uses a
     * GridLayoutManager, so any other layout manager makes this throw ClassCastException.
     */
    static int spans(ImageGalleryActivity g) {
        return ((GridLayoutManager) ((RecyclerView) g.findViewById(R.id.rv)).getLayoutManager()).getSpanCount();
    }

    /**
     * Opens the pager at the first image: the URLs go in as a string ArrayList under KEY_IMAGES
     * with KEY_POSITION 0, and setup() creates, starts and resumes the activity before idle lets
     * the images load.
     */
    FullScreenImageGalleryActivity fullScreen(String... urls) throws Exception {
        Intent intent = new Intent(app, FullScreenImageGalleryActivity.class)
                .putStringArrayListExtra("KEY_IMAGES", new ArrayList<>(Arrays.asList(urls))).putExtra("KEY_POSITION", 0);
        FullScreenImageGalleryActivity f = Robolectric.buildActivity(FullScreenImageGalleryActivity.class, intent).setup().get();
        StubForum.idle();
        return f;
    }

    /**
     * Chooses Save as the options menu would; idle must come before any toast is read, because the
     * save finishes in the background.
     */
    void save(FullScreenImageGalleryActivity f) throws Exception {
        f.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        StubForum.idle();
    }

    /**
     * Counts the signed-in member's photos as the length of the item array on page 1 of the upload
     * list; an upload test compares this before and after.
     */
    int inventorySize() throws Exception {
        return new JSONObject(MainActivity.fetchUrl("https://pantip.com/upload/my_photos?p=1")).getJSONArray("item").length();
    }

    @Test
    public void topicImagesShowInAGridThatOpensTheTappedOne() throws Exception {
        // The topic is loaded first, then onClick_create_gallery is called directly with a null
        // view, and the grid is built from the intent that call starts.
        Display d = Robolectric.buildActivity(Display.class, new Intent(app, Display.class).putExtra("topic_id", "40100001")).setup().get();
        StubForum.idle();
        d.onClick_create_gallery(null);
        StubForum.idle();
        ActivityController<ImageGalleryActivity> grid = Robolectric.buildActivity(ImageGalleryActivity.class, shadowOf(d).getNextStartedActivity()).setup();
        ImageGalleryActivity g = grid.get();
        RecyclerView rv = g.findViewById(R.id.rv);
        // Three URLs for two distinct images: the expected list holds tomyum-2.jpg twice.
        assertEquals("[https://f.ptcdn.info/pic/tomyum-1.jpg, https://f.ptcdn.info/pic/tomyum-2.jpg, https://f.ptcdn.info/pic/tomyum-2.jpg]",
                g.getIntent().getStringArrayListExtra("KEY_IMAGES").toString()); // the best answer shows twice
        // Waits up to 20 idle rounds for the third cell, index 2, to get a drawable, stopping as
        // soon as it has one; then all three cells must show an image.
        for (int i = 0; i < 20 && ((ImageView) rv.getChildAt(2).findViewById(R.id.iv)).getDrawable() == null; i++)
            StubForum.idle();   // Picasso loads on its own threads
        for (int i = 0; i < 3; i++)
            assertNotNull(((ImageView) rv.getChildAt(i).findViewById(R.id.iv)).getDrawable());
        // Portrait gives 3 columns; after switching the qualifiers to landscape and replaying the
        // configuration change it must be 4, and the recreated grid must still carry exactly one
        // item decoration.
        assertEquals(3, spans(g));
        RuntimeEnvironment.setQualifiers("+land");
        grid.configurationChange();
        StubForum.idle();
        assertEquals(4, spans(g));
        assertEquals(1, rv.getItemDecorationCount());

        // Tapping the second cell must start the full-screen screen with KEY_POSITION 1, the
        // tapped index, and finish the grid.
        rv.getChildAt(1).findViewById(R.id.fl).performClick();
        Intent full = shadowOf(g).getNextStartedActivity();
        assertEquals(FullScreenImageGalleryActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getIntExtra("KEY_POSITION", -1));
        assertTrue(g.isFinishing());
    }

    @Test
    public void fullScreenPagesSavesUploadsAndGoesToTheGrid() throws Exception {
        FullScreenImageGalleryActivity f = fullScreen("https://f.ptcdn.info/pic/tomyum-1.jpg", "https://f.ptcdn.info/pic/tomyum-2.jpg");
        ViewPager pager = f.findViewById(R.id.vp);
        // The title is position plus one over the total: page 0 of 2 reads 1/2, and moving to
        // index 1 gives 2/2.
        assertEquals("1/2", f.getSupportActionBar().getTitle());
        pager.setCurrentItem(1);
        assertEquals("2/2", f.getSupportActionBar().getTitle());
        View toolbar = f.findViewById(R.id.toolbar);
        ((View) pager.getChildAt(0).findViewById(R.id.iv)).performClick();
        assertEquals(View.GONE, toolbar.getVisibility());
        ((View) pager.getChildAt(0).findViewById(R.id.iv)).performClick();
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // Save writes the current page, index 1, so the file is named after the second URL's last
        // path segment, tomyum-2.jpg, in the public Pictures folder, and the toast names that full
        // path.
        save(f);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tomyum-2.jpg");
        assertEquals(app.getString(R.string.txt_picture_saved) + " " + saved, ShadowToast.getTextOfLatestToast());
        assertTrue(saved.length() > 0);

        // Without a session, Upload shows the please-login dialog; after forum.login the same item
        // uploads, toasts, and grows the inventory by exactly one.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.upload));
        assertEquals(app.getString(R.string.txt_please_login), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        forum.login("somchai", "somchai1234", "1001");
        int before = inventorySize();
        f.onOptionsItemSelected(new RoboMenuItem(R.id.upload));
        StubForum.idle();
        assertEquals(app.getString(R.string.txt_uploaded), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, inventorySize());

        // The gallery item starts the grid screen and finishes the pager.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_gallery));
        assertEquals(ImageGalleryActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
        assertTrue(f.isFinishing());
    }

    @Test
    public void anAvatarOpensStraightInFullScreenWithoutGridOrCounter() throws Exception {
        // The avatar tap starts the grid, which opens position 0 in full screen at once and
        // finishes itself.
        Profile p = Robolectric.buildActivity(Profile.class, new Intent(app, Profile.class).putExtra("profile_id", "1002")).setup().get();
        StubForum.idle();
        p.avatarView.performClick();
        ImageGalleryActivity g = Robolectric.buildActivity(ImageGalleryActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
        Intent full = shadowOf(g).getNextStartedActivity();
        assertEquals(0, full.getIntExtra("KEY_POSITION", -1));
        assertTrue(g.isFinishing());

        FullScreenImageGalleryActivity f = Robolectric.buildActivity(FullScreenImageGalleryActivity.class, full).setup().get();
        // Opened this way, the title is the app name instead of a page counter, and
        // onCreateOptionsMenu, called here on a RoboMenu, hides the gallery item.
        assertEquals(app.getString(R.string.app_name), f.getSupportActionBar().getTitle());
        Menu menu = new RoboMenu(f);
        f.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_gallery).isVisible());
    }

    @Test
    public void saveFallsBackToTheLargeCopyAndReportsAnUnwritableFolder() throws Exception {
        // A directory is made where tomyum-1.jpg would be written, so the save cannot create the
        // file and the toast names the Pictures folder instead; mkdirs returns false if that path
        // already exists, so leftover state fails the assertion.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertTrue(new File(pictures, "tomyum-1.jpg").mkdirs()); // a folder where the file should go
        save(fullScreen("https://f.ptcdn.info/pic/tomyum-1.jpg"));
        assertEquals(app.getString(R.string.txt_cannot_save_picture) + " " + pictures, ShadowToast.getTextOfLatestToast());

        // Neither copy exists, so the toast ends with the -l URL.
        save(fullScreen("https://f.ptcdn.info/pic/gone-s")); // neither -o nor -l exists on the server
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("/pic/gone-l"));

        // A body cut off mid-transfer puts the exception's own text, Premature EOF, in the toast,
        // both for a direct download and when the -l copy is the one that drops.
        save(fullScreen("https://f.ptcdn.info/pic/dropped-1.jpg")); // the connection drops half way through
        assertEquals("Premature EOF", ShadowToast.getTextOfLatestToast());
        save(fullScreen("https://f.ptcdn.info/pic/dropped-s.jpg")); // no -o copy; the -l copy drops
        assertEquals("Premature EOF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStickerShowsWithItsTextInADialog() throws Exception {
        // Member 1001's first sticker in sticker_parent opens an AlertDialog; title and message
        // are joined with " / " for a single comparison, and the dialog's view is an ImageView
        // that must hold the sticker image.
        Profile p = Robolectric.buildActivity(Profile.class, new Intent(app, Profile.class).putExtra("profile_id", "1001")).setup().get();
        StubForum.idle();
        ((GridLayout) p.findViewById(R.id.sticker_parent)).getChildAt(0).performClick();
        StubForum.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("ยืนยันตัวตนแล้ว / สมาชิกยืนยันตัวตน", shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        assertNotNull(((ImageView) shadowOf(dialog).getView()).getDrawable());
    }
}
