/*
 * Orders comment JSON objects by the count stored under emotion and then the display's current
 * sortMode key, with the highest count first.
 */
package com.pelvalix.pantipconnector;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

class EmotionCountComparator implements Comparator<JSONObject> {
    final Display.CommentsLoader loader;

    EmotionCountComparator(Display.CommentsLoader loader) {
        this.loader = loader;
    }

    @Override
    public int compare(JSONObject a, JSONObject b) {
        int scoreA, scoreB;
        try {
            scoreA = a.getJSONObject("emotion").getJSONObject(loader.display.sortMode).getInt("count");
            scoreB = b.getJSONObject("emotion").getJSONObject(loader.display.sortMode).getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
            // A comment that lacks that path compares as equal, so the sort carries on instead of
            // failing.
            return 0;
        }
        // Subtracting a's count from b's gives descending order: for counts 5 and 2 the result is
        // 2 - 5 = -3, so a sorts first.
        return scoreB - scoreA;
    }
}
