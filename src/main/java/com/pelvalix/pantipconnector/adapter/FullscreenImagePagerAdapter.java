/*
 * Pager adapter for a full-screen image viewer with one page per URL. instantiateItem inflates
 * each page and picks a loader from the URL: GIF URLs get a GifImageView filled by GifLoadTask,
 * and other URLs get a TouchImageView filled by PaletteBitmapTask, both on
 * MainActivity.threadPool. Each non-GIF page's TouchImageView is recorded at its position. Tapping
 * that image toggles the shared toolbar through ToggleVisibilityListener.
 */
package com.pelvalix.pantipconnector.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelvalix.pantipconnector.MainActivity;
import com.pelvalix.pantipconnector.R;
import com.ortiz.touchview.TouchImageView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Pages one image per URL; the pageImageViews list lets isZoomed ask a page's TouchImageView for isZoomed().
 */
public class FullscreenImagePagerAdapter extends PagerAdapter {
    private final List<String> urls;
    /**
     * Package-visible so ToggleVisibilityListener can show and hide it.
     */
    Toolbar toolbar;
    // One slot per page; null for GIF pages and pages not created yet
    private ArrayList<TouchImageView> pageImageViews = new ArrayList<>();

    public FullscreenImagePagerAdapter(List<String> urls, Toolbar toolbar) {
        this.urls = urls;
        this.toolbar = toolbar;
        // Filled with nulls so set(position, ...) in instantiateItem works for every position; the
        // slot count is fixed at urls.size() when the adapter is constructed.
        for (int i = 0; i < urls.size(); ++i) {
            this.pageImageViews.add(null);
        }
    }

    @Override
    public int getCount() {
        return this.urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its root view, which instantiateItem returns.
        return view == object;
    }

    public boolean isZoomed(int position) {
        TouchImageView view = null;
        // A position past the list leaves view null. A negative position makes get throw, and the
        // catch turns that into null, so the result is false as well.
        if (position < this.pageImageViews.size()) {
            try {
                view = (TouchImageView)this.pageImageViews.get(position);
            }
            catch (Exception e) {
                e.printStackTrace();
                view = null;
            }
        }
        // GIF pages, empty slots and unzoomed images all answer false.
        if (view == null || !view.isZoomed()) {
            return false;
        }
        return true;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent; the page is attached by addView below.
        View v = ((LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fullscreen_image, null);
        TouchImageView imageView = (TouchImageView)v.findViewById(R.id.iv);
        imageView.setOnClickListener(new ToggleVisibilityListener(this));
        ViewGroup parent = (ViewGroup)v.findViewById(R.id.ll);
        String url = this.urls.get(position);
        Context context = imageView.getContext();
        // This checks contains(".gif") rather than endsWith, so a URL such as ".../a.gif?x=1" is
        // treated as a GIF here. ThumbnailAdapter checks endsWith("gif") instead.
        if (url.contains(".gif")) {
            imageView.setVisibility(View.GONE);
            GifImageView gifImageView = (GifImageView)v.findViewById(R.id.giv);
            gifImageView.setVisibility(View.VISIBLE);
            new MainActivity.GifLoadTask(gifImageView, context, (ProgressBar)v.findViewById(R.id.progress)).executeOnExecutor(MainActivity.threadPool, new String[]{url});
            // Clears any image view left by an earlier instance of this page, so isZoomed answers
            // false for a GIF page.
            this.pageImageViews.set(position, null);
        } else {
            // An empty URL starts no load and shows no image, but its view is still recorded
            // below.
            if (!TextUtils.isEmpty(url)) {
                new MainActivity.PaletteBitmapTask(imageView, context, (ProgressBar)v.findViewById(R.id.progress), 0, parent).executeOnExecutor(MainActivity.threadPool, new String[]{url});
            } else {
                imageView.setImageDrawable(null);
            }
            try {
                this.pageImageViews.set(position, imageView);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        container.addView(v, 0);
        // The returned view is the object that isViewFromObject and destroyItem later receive.
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is removed. Its pageImageViews slot stays set until instantiateItem runs
        // again for that position.
        container.removeView((View)object);
    }
}
