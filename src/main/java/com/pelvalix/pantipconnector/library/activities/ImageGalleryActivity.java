/*
 * Thumbnail grid over the URLs in the KEY_IMAGES extra, with four columns in landscape and three
 * otherwise, and 2 dp spacing from GridSpacingItemDecoration. Tapping a thumbnail opens
 * FullScreenImageGalleryActivity at that position with the "multiple" flag and finishes this
 * screen. A "target" extra jumps straight to full screen on that URL. onConfigurationChanged
 * rebuilds the grid so the column count follows orientation.
 */
package com.pelvalix.pantipconnector.library.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.hannesdorfmann.swipeback.SwipeBack;
import com.pelvalix.pantipconnector.MainActivity;
import com.pelvalix.pantipconnector.MyApplication;
import com.pelvalix.pantipconnector.R;
import com.pelvalix.pantipconnector.adapter.ThumbnailAdapter;
import com.pelvalix.pantipconnector.display.DisplayUtils;
import com.pelvalix.pantipconnector.grid.GridSpacingItemDecoration;

import java.util.ArrayList;

public class ImageGalleryActivity extends AppCompatActivity implements ThumbnailAdapter.OnThumbClickListener {

    private ArrayList<String> imageUrls;
    private FirebaseAnalytics analytics;
    private GridSpacingItemDecoration gridSpacingDecoration;
    SwipeBack swipeBack;
    private RecyclerView recyclerView;

    /**
     * The same numCols feeds the layout manager and the decoration so their column math agrees; 2
     * dp at density 3 gives 6 px spacing.
     */
    private void setupGrid() {
        int numCols;
        if (DisplayUtils.isLandscape(this)) {
            numCols = 4;
        } else {
            numCols = 3;
        }
        recyclerView.setLayoutManager(new GridLayoutManager(this, numCols));
        gridSpacingDecoration = new GridSpacingItemDecoration(DisplayUtils.dpToPx(this, 2), numCols);
        recyclerView.addItemDecoration(gridSpacingDecoration);
        ThumbnailAdapter mAdapter = new ThumbnailAdapter(imageUrls);
        mAdapter.setOnThumbClickListener(this);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onThumbClick(int position) {
        Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("KEY_IMAGES", imageUrls);
        bundle.putInt("KEY_POSITION", position);
        bundle.putBoolean("multiple", true);
        intent.putExtras(bundle);
        startActivity(intent);
        // The grid finishes itself so that backing out of the full-screen view does not return
        // here.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // setupGrid adds a new decoration each time, so the old one is removed first; otherwise
        // offsets would stack on every rotation.
        recyclerView.removeItemDecoration(gridSpacingDecoration);
        setupGrid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.applyThemeAndWindow(this, false, false);
        analytics = FirebaseAnalytics.getInstance(this);

        Intent actIntent = getIntent();
        if (actIntent != null) {
            Bundle extras = actIntent.getExtras();
            if (extras != null) {
                imageUrls = extras.getStringArrayList("KEY_IMAGES");
            }
            if (actIntent.hasExtra("target")) {
                // indexOf gives -1 when the target is not in the list, and that -1 is passed on as
                // KEY_POSITION. imageUrls must be non-null here. onThumbClick calls finish, but
                // the rest of onCreate still builds the grid.
                onThumbClick(imageUrls.indexOf(actIntent.getStringExtra("target")));
            }
        }

        swipeBack = MyApplication.setupGallerySwipeBack(this, R.layout.activity_image_gallery);

        recyclerView = (RecyclerView) findViewById(R.id.rv);

        setupGrid();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.logAnalytics(analytics, "ImageGallery");
    }
}
