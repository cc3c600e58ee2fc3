package com.pelvalix.pantipconnector.adapter;

import android.support.v7.widget.RecyclerView;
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
        // The click reaches the listener only when getAdapterPosition() is not NO_POSITION and a listener has been set;
        // otherwise it is dropped.
        int thumbPosition = this.holder.getAdapterPosition();
        if (thumbPosition != RecyclerView.NO_POSITION && this.adapter.clickListener != null) {
            this.adapter.clickListener.onThumbClick(thumbPosition);
        }
    }
}
