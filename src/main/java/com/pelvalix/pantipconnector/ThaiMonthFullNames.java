/*
 * Map from month numbers written as unpadded strings "1" to "12" to full Thai month names. A
 * padded key like "01" or a key outside that range makes get return null.
 */
package com.pelvalix.pantipconnector;

import java.util.HashMap;

final class ThaiMonthFullNames extends HashMap<String, String> {
    ThaiMonthFullNames() {
        super();

        put("1", "มกราคม");
        put("2", "กุมภาพันธ์");
        put("3", "มีนาคม");
        put("4", "เมษายน");
        put("5", "พฤษภาคม");
        put("6", "มิถุนายน");
        put("7", "กรกฎาคม");
        put("8", "สิงหาคม");
        put("9", "กันยายน");
        put("10", "ตุลาคม");
        put("11", "พฤศจิกายน");
        put("12", "ธันวาคม");
    }
}
