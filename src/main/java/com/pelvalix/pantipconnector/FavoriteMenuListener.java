/*
 * Builds the long-press menu for a room row in a two-group expandable list. The menu offers to add
 * or remove the room as a favorite and to move it within its group. Group headers get no menu.
 * Every item shares group 0 and id 0 and differs only by its order value and title, so a selection
 * can be told apart only by those.
 */
package com.pelvalix.pantipconnector;

import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;

class FavoriteMenuListener implements View.OnCreateContextMenuListener
{
	final MainActivity.RoomListFragment menuOwner;

	FavoriteMenuListener(MainActivity.RoomListFragment menuOwner)
	{
		this.menuOwner = menuOwner;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
		{
			return;
		}
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			if (group == 1)
			{
				menu.add(0, 0, 1, R.string.txt_add_fav);
			}
			else
			{
				menu.add(0, 0, 2, R.string.txt_remove_fav);
			}
			// Move to top is skipped for child 1, where Move up already gives the same result;
			// child 0 gets neither move option.
			if (child > 1)
			{
				menu.add(0, 0, 3, R.string.txt_move_top);
			}
			if (child > 0)
			{
				menu.add(0, 0, 4, R.string.txt_move_up);
			}
			if (group == 0)
			{
				int size = MainActivity.groupedRooms.get(MainActivity.groupNames.get(0)).size();
				// With 5 rooms in the group, child 3 gets Move down (3 < 4) but not Move to bottom
				// (3 < 3 fails); the last child, 4, gets neither.
				if (child < size - 1)
				{
					menu.add(0, 0, 4, R.string.txt_move_down);
				}
				if (child < size - 2)
				{
					menu.add(0, 0, 5, R.string.txt_move_bottom);
				}
			}
			else
			{
				// Any group other than 0 takes its size from the second group name and uses order
				// values 6 and 7 rather than 4 and 5.
				int size = MainActivity.groupedRooms.get(MainActivity.groupNames.get(1)).size();
				if (child < size - 1)
				{
					menu.add(0, 0, 6, R.string.txt_move_down);
				}
				if (child < size - 2)
				{
					menu.add(0, 0, 7, R.string.txt_move_bottom);
				}
			}
		}
	}
}
