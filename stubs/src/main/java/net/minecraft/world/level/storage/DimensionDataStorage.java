// Stand-in for the host: a level's saved data, in memory. saveAll() writes each loaded entry as the
// tag its save method gives and forgets the object, so the next computeIfAbsent reads it back
// through the load function, as after a restart.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> loaded = new HashMap<>();
    private final Map<String, CompoundTag> stored = new HashMap<>();

    /** computeIfAbsent */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = loaded.get(name);
        if (data == null) {
            CompoundTag tag = stored.get(name);
            data = tag != null ? load.apply(tag.m_128469_("data")) : create.get();
            loaded.put(name, data);
        }
        return (T) data;
    }

    public void saveAll() {
        for (Map.Entry<String, SavedData> e : loaded.entrySet()) {
            CompoundTag file = new CompoundTag();
            file.m_128365_("data", e.getValue().m_7176_(new CompoundTag()));
            stored.put(e.getKey(), file);
            e.getValue().setDirty(false);
        }
        loaded.clear();
    }
}
