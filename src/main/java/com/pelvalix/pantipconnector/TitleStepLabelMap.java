/*
 * Fixed six-entry lookup built by an instance initializer. Every value starts with step "1.", and
 * get returns null for an unknown code.
 */
package com.pelvalix.pantipconnector;

import java.util.HashMap;

/**
 * Step-one heading for the form, keyed by the type codes "1" to "6" that new1 passes.
 */
final class TitleStepLabelMap extends HashMap<String, String> {
    {
        put("6", "1. ระบุประกาศขายสินค้าของคุณ");
        put("5", "1. ระบุพาดหัวข่าวของคุณ");
        put("4", "1. ระบุหัวข้อกระทู้รีวิวของคุณ");
        put("3", "1. ระบุคำถามของคุณ");
        put("2", "1. ระบุหัวข้อโพลของคุณ");
        put("1", "1. ระบุหัวข้อกระทู้ของคุณ");
    }
}
