package com.pelvalix.pantipconnector.adapter;

import android.view.View;

class ThumbnailClickListener implements View.OnClickListener {
    final ThumbnailAdapter adapter;
    final ThumbnailAdapter.ThumbnailHolder holder;

    ThumbnailClickListener(ThumbnailAdapter thumbnailAdapter, ThumbnailAdapter.ThumbnailHolder thumbnailHolder) {
        this.adapter = thumbnailAdapter;
        this.holder = thumbnailHolder;
    }

    @Override
    public void onClick(View v) {
        // The click reaches the listener only when e() is not -1 and a listener has been set;
        // otherwise it is dropped.
        int thumbPosition = this.holder.getAdapterPosition();
        if (thumbPosition != -1 && this.adapter.clickListener != null) {
            this.adapter.clickListener.onThumbClick(thumbPosition);
        }
    }
}
