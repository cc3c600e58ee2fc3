/*
 * Recycler adapter for a grid of image thumbnails built from a URL list. Each new holder's root
 * view is sized square from the screen width in onCreateViewHolder, and that size is stored in the
 * adapter as the Picasso resize target for onBindViewHolder. Taps on a cell's frame go through
 * ThumbnailClickListener, which forwards the holder's current adapter position to the
 * OnThumbClickListener given to setOnThumbClickListener.
 */
package com.pelvalix.pantipconnector.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.pelvalix.pantipconnector.MainActivity;
import com.pelvalix.pantipconnector.R;
import com.pelvalix.pantipconnector.display.DisplayUtils;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Grid of square thumbnails; GIF URLs load through GifLoadTask, others through a Picasso
 * RequestCreator built from MainActivity.replaceImageUrls(url).
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Package-visible for ThumbnailClickListener; it stays null until setOnThumbClickListener is
     * called.
     */
    OnThumbClickListener clickListener;
    private int thumbHeight;
    /**
     * Recomputed for every new holder. A holder is always created before it is bound, so the
     * resize in onBindViewHolder sees the computed size and never the initial 0.
     */
    private int thumbWidth;
    private final List<String> urls;

    /**
     * Receives the adapter position of the tapped thumbnail.
     */
    public interface OnThumbClickListener {
        void onThumbClick(int i);
    }

    /**
     * Caches the image view (id iv) and its clickable frame (id fl) so binding skips the lookups.
     */
    public static class ThumbnailHolder extends RecyclerView.ViewHolder {
        private final GifImageView image;
        private final FrameLayout container;

        public ThumbnailHolder(View v) {
            super(v);
            this.image = (GifImageView) v.findViewById(R.id.iv);
            this.container = (FrameLayout) v.findViewById(R.id.fl);
        }
    }

    public ThumbnailAdapter(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero items rather than an exception.
        if (this.urls != null) {
            return this.urls.size();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_thumbnail, parent, false);
        // Replaces the inflated size with the square cell size; since this runs for each new
        // holder, holders created after a rotation use the new column count.
        v.setLayoutParams(computeThumbnailParams(v));
        return new ThumbnailHolder(v);
    }

    public void setOnThumbClickListener(OnThumbClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThumbnailHolder h = (ThumbnailHolder) holder;
        String url = this.urls.get(position);
        // This checks endsWith("gif") with no dot, unlike the pager's contains(".gif"), so a URL
        // with a query string after ".gif" is loaded through Picasso here.
        if (url.endsWith("gif")) {
            // Thumbnails get no progress bar, so null is passed.
            new MainActivity.GifLoadTask(h.image, h.image.getContext(), null).executeOnExecutor(MainActivity.threadPool, new String[]{url});
        } else {
            // The URL is first passed through replaceImageUrls, and that result through
            // toServerUrl, before Picasso loads it.
            RequestCreator request = Picasso.with(h.image.getContext()).load(MainActivity.toServerUrl(MainActivity.replaceImageUrls(url)));
            // thumbWidth is used for both sides; it equals thumbHeight because the cells are
            // square.
            request.resize(this.thumbWidth, this.thumbWidth);
            // centerCrop fills the square and trims whatever overflows on the longer side.
            request.centerCrop();
            request.into(h.image);
        }
        // A fresh click listener per bind; it calls getAdapterPosition() on the holder at click time.
        h.container.setOnClickListener(new ThumbnailClickListener(this, h));
    }

    // Square thumbnails: 4 per row in landscape, 3 otherwise
    private ViewGroup.LayoutParams computeThumbnailParams(View v) {
        int i;
        ViewGroup.LayoutParams params = v.getLayoutParams();
        Context context = v.getContext();
        int scrWidth = DisplayUtils.getScreenWidth(context);
        boolean isLandscape = DisplayUtils.isLandscape(context);
        if (isLandscape) {
            i = 4;
        } else {
            i = 3;
        }
        // Example: a 1080-pixel portrait width gives 1080 / 3 = 360 per side, and a 1920-pixel
        // landscape width gives 1920 / 4 = 480. Integer division drops any remainder, so a row can
        // fall a few pixels short of the full width.
        i = scrWidth / i;
        params.height = i;
        this.thumbHeight = i;
        params.width = i;
        this.thumbWidth = i;
        return params;
    }
}
