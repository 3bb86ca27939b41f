/*
 * Registers every SlotSdkId it constructs in the static typeMap, keyed by id, so findById returns
 * an instance built earlier, or null when none was built for that id.
 */
package com.common.constant;

import java.util.HashMap;
import java.util.Map;

public class SlotSdkId {

    /**
     * sdk id
     */
    private int id;

    /**
     * 名称
     */
    private String name;

    public static Map<Integer, SlotSdkId> typeMap = new HashMap<Integer, SlotSdkId>();

    public SlotSdkId(int id, String name) {
        this.id = id;
        this.name = name;
        // A later instance with the same id replaces the earlier entry in typeMap.
        typeMap.put(Integer.valueOf(this.id), this);
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public static SlotSdkId findById(int id) {
        return typeMap.get(id);
    }

}
