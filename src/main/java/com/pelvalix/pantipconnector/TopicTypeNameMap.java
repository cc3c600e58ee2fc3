/*
 * Lookup from a topic type code to a Thai-script label, using the same string codes as the step
 * label maps.
 */
package com.pelvalix.pantipconnector;

import java.util.HashMap;

final class TopicTypeNameMap extends HashMap<String, String> {
    /**
     * Keys are the strings "1" to "6", so Integer keys never match.
     */
    TopicTypeNameMap() {
        put("6", "ขายของ");
        put("5", "ข่าว");
        put("4", "รีวิว");
        put("3", "คำถาม");
        put("2", "โพล");
        put("1", "สนทนา");
    }
}
