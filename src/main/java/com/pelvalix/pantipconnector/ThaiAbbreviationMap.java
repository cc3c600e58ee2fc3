/*
 * Map from the twelve full Thai month names to their short forms, filled in the constructor.
 * Looking up any other string returns null through HashMap.get.
 */
package com.pelvalix.pantipconnector;

import java.util.HashMap;

final class ThaiAbbreviationMap extends HashMap<String, String> {
    /**
     * Keys must match the full month names exactly; a name with extra spaces or other spelling
     * finds no entry.
     */
    ThaiAbbreviationMap() {
        put("มกราคม", "ม.ค.");
        put("กุมภาพันธ์", "ก.พ.");
        put("มีนาคม", "มี.ค.");
        put("เมษายน", "เม.ย.");
        put("พฤษภาคม", "พ.ค.");
        put("มิถุนายน", "มิ.ย.");
        put("กรกฎาคม", "ก.ค.");
        put("สิงหาคม", "ส.ค.");
        put("กันยายน", "ก.ย.");
        put("ตุลาคม", "ต.ค.");
        put("พฤศจิกายน", "พ.ย.");
        put("ธันวาคม", "ธ.ค.");
    }
}
