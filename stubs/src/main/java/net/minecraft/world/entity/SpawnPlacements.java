// Stand-in for the host: spawn rules per entity type. A monster's own rule here is "too bright",
// always false, as on the lit flat stand-in world; SpawnPlacementRegisterEvent combines others with it.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class SpawnPlacements {
    private static final Map<EntityType<?>, SpawnPredicate<?>> PREDICATES = new HashMap<>();

    public enum Type {
        ON_GROUND,
        IN_WATER,
        NO_RESTRICTIONS,
        IN_LAVA
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevel level, MobSpawnType spawnType, BlockPos pos, Random random);
    }

    public static SpawnPredicate<?> getPredicate(EntityType<?> type) {
        return PREDICATES.getOrDefault(type, (t, level, spawnType, pos, random) -> t.m_20674_() != MobCategory.MONSTER);
    }

    public static void setPredicate(EntityType<?> type, SpawnPredicate<?> predicate) {
        PREDICATES.put(type, predicate);
    }

    /** checkSpawnRules */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean m_217074_(EntityType<?> type, ServerLevel level, MobSpawnType spawnType, BlockPos pos, Random random) {
        return ((SpawnPredicate) getPredicate(type)).test(type, level, spawnType, pos, random);
    }
}
