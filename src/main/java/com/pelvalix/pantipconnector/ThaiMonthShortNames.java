/*
 * Map from month numbers written as unpadded strings "1" to "12" to short Thai month
 * abbreviations. A padded key like "01" or a key out of range makes get return null.
 */
package com.pelvalix.pantipconnector;

import java.util.HashMap;

final class ThaiMonthShortNames extends HashMap<String, String> {
    ThaiMonthShortNames() {
        super();

        put("1", "ม.ค.");
        put("2", "ก.พ.");
        put("3", "มี.ค.");
        put("4", "เม.ย.");
        put("5", "พ.ค.");
        put("6", "มิ.ย.");
        put("7", "ก.ค.");
        put("8", "ส.ค.");
        put("9", "ก.ย.");
        put("10", "ต.ค.");
        put("11", "พ.ย.");
        put("12", "ธ.ค.");
    }
}
