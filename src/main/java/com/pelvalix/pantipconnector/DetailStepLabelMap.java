/*
 * Maps each topic type code, "1" to "6" as sent by new1's buttons, to the Thai step heading asking
 * for that topic's details.
 */
package com.pelvalix.pantipconnector;

import java.util.HashMap;

final class DetailStepLabelMap extends HashMap<String, String> {
    {
        put("6", "2. เขียนรายละเอียดของสินค้า");
        put("5", "2. เขียนรายละเอียดของข่าว");
        put("4", "3. เขียนรายละเอียดของรีวิว");
        put("3", "2. เขียนรายละเอียดของคำถาม");
        put("2", "2. เขียนรายละเอียดของโพล");
        put("1", "2. เขียนรายละเอียดของกระทู้");
    }
}
