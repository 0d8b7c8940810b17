// Stand-in for the host: an NBT compound with the typed put/get/contains the mod uses. A missing
// or differently typed key reads as 0, false, "" or an empty list.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte m_7060_() { return 10; }

    /** contains */
    public boolean m_128441_(String key) { return values.containsKey(key); }

    /** putString */
    public void m_128359_(String key, String value) { values.put(key, value); }
    /** putBoolean */
    public void m_128379_(String key, boolean value) { values.put(key, value); }
    /** putLong */
    public void m_128356_(String key, long value) { values.put(key, value); }
    /** putDouble */
    public void m_128347_(String key, double value) { values.put(key, value); }
    /** putFloat */
    public void m_128350_(String key, float value) { values.put(key, value); }
    /** put */
    public Tag m_128365_(String key, Tag value) { values.put(key, value); return value; }

    /** getString */
    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }
    /** getBoolean */
    public boolean m_128471_(String key) { return values.get(key) instanceof Boolean b && b; }
    /** getLong */
    public long m_128454_(String key) { return values.get(key) instanceof Long l ? l : 0L; }
    /** getDouble */
    public double m_128459_(String key) { return values.get(key) instanceof Double d ? d : 0.0; }
    /** getFloat */
    public float m_128457_(String key) { return values.get(key) instanceof Float f ? f : 0.0F; }

    /** getCompound */
    public CompoundTag m_128469_(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** getList: the list under key when its elements have the given tag id (an empty list counts) */
    public ListTag m_128437_(String key, int elementType) {
        if (values.get(key) instanceof ListTag list
                && (list.isEmpty() || list.get(0).m_7060_() == elementType)) {
            return list;
        }
        return new ListTag();
    }
}
