/*
 * Orders JSON objects by their integer "point" field from highest to lowest, so a sorted list puts
 * the top-scored entries first.
 */
package com.pelvalix.pantipconnector;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

class JsonPointComparator implements Comparator<JSONObject> {
    final Display.CommentsLoader commentsLoader;

    JsonPointComparator(Display.CommentsLoader commentsLoader) {
        this.commentsLoader = commentsLoader;
    }

    @Override
    public int compare(JSONObject lhs, JSONObject rhs) {

        int p1, p2;
        try {
            p1 = lhs.getInt("point");
            p2 = rhs.getInt("point");
        } catch (JSONException e) {
            e.printStackTrace();
            // If either object lacks an integer point, the pair compares as equal and the sort
            // decides their order.
            return 0;
        }

        // Descending order: points 5 and 9 give 9 - 5 = 4, so the 9-point object sorts first.
        return p2 - p1;
    }
}
