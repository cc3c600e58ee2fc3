/*
 * Fixed lookup filled by an instance initializer, so every new instance holds the same six entries
 * keyed by the strings "1" to "6"; get returns null for any other code.
 */
package com.pelvalix.pantipconnector;

import java.util.HashMap;

/**
 * Tag-step heading for each type code. The step number varies: "4" uses 7, "2" uses 5, and the
 * rest use 3.
 */
final class TagStepLabelMap extends HashMap<String, String> {
    {
        // Each value carries its own step-number prefix, so changing the step order means editing
        // these strings.
        put("6", "3. เลือกแท็กที่เกี่ยวข้องกับสินค้านี้ (ไม่เกิน 5 แท็ก)");
        put("5", "3. เลือกแท็กที่เกี่ยวข้องกับข่าวนี้ (ไม่เกิน 5 แท็ก)");
        put("4", "7. เลือกแท็กที่เกี่ยวข้องกับรีวิวนี้ (ไม่เกิน 5 แท็ก)");
        put("3", "3. เลือกแท็กที่เกี่ยวข้องกับคำถามนี้ (ไม่เกิน 5 แท็ก)");
        put("2", "5. เลือกแท็กที่เกี่ยวข้องกับโพลนี้ (ไม่เกิน 5 แท็ก)");
        put("1", "3. เลือกแท็กที่เกี่ยวข้องกับกระทู้นี้ (ไม่เกิน 5 แท็ก)");
    }
}
