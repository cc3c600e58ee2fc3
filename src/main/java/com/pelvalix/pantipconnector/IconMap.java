/*
 * Fixed lookup from a numeric type code string to an icon file name. Code "0" maps to an empty
 * name, and codes 1 to 6 map to PNG files.
 */
package com.pelvalix.pantipconnector;

import java.util.HashMap;

final class IconMap extends HashMap<String, String> {
    IconMap() {
        put("0", "");
        put("1", "chat.png");
        put("2", "poll.png");
        put("3", "question.png");
        put("4", "star.png");
        put("5", "news.png");
        put("6", "shopping.png");
    }
}
