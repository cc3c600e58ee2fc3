/*
 * Lookup from twelve Thai-script words to the strings "1" to "12", built in the constructor. A key
 * must match exactly, so any other spelling or extra spacing gets null.
 */
package com.pelvalix.pantipconnector;

import java.util.HashMap;

/**
 * Twelve fixed keys mapped to the strings "1" through "12". The values are strings, not ints.
 */
final class ThaiMonthNumbers extends HashMap<String, String> {

    ThaiMonthNumbers() {
        put("มกราคม", "1");
        put("กุมภาพันธ์", "2");
        put("มีนาคม", "3");
        put("เมษายน", "4");
        put("พฤษภาคม", "5");
        put("มิถุนายน", "6");
        put("กรกฎาคม", "7");
        put("สิงหาคม", "8");
        put("กันยายน", "9");
        put("ตุลาคม", "10");
        put("พฤศจิกายน", "11");
        put("ธันวาคม", "12");
    }
}
