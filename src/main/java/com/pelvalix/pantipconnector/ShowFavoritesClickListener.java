package com.pelvalix.pantipconnector;

import android.view.View;

class ShowFavoritesClickListener implements View.OnClickListener {
    final MainActivity.RoomListFragment owner;
    public ShowFavoritesClickListener(MainActivity.RoomListFragment hostRoomListFragment) {
        this.owner = hostRoomListFragment;
    }
    public void onClick(View view) {
        this.owner.listView.setVisibility(View.VISIBLE);
        this.owner.rootView.findViewById(R.id.more_fav_container).setVisibility(View.GONE);
        // Rooms are saved only when "auto_save_settings" is on, which defaults to false. The save
        // runs on MainActivity.threadPool, off the UI thread.
        if (MyApplication.settings.getBoolean("auto_save_settings", false)) {
            new MyApplication.SaveRoomsTask().executeOnExecutor(MainActivity.threadPool);
        }
    }
}
