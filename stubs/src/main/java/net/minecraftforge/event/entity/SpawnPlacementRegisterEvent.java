// Stand-in for the host: posted on the mod bus so mods can combine their spawn rule with an entity
// type's own, in SpawnPlacements.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;

/**
 * Combines the new rule with the type's current one by OR, AND or replacement; placement type and
 * heightmap are ignored here, whereas Forge applies them.
 */
public class SpawnPlacementRegisterEvent extends Event {
    public enum Operation {
        OR,
        AND,
        REPLACE
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacements.Type placementType,
                                            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate,
                                            Operation operation) {
        SpawnPlacements.SpawnPredicate<T> old = (SpawnPlacements.SpawnPredicate<T>) SpawnPlacements.getPredicate(entityType);
        SpawnPlacements.SpawnPredicate<T> combined = switch (operation) {
            case OR -> (t, l, s, p, r) -> old.test(t, l, s, p, r) || predicate.test(t, l, s, p, r);
            case AND -> (t, l, s, p, r) -> old.test(t, l, s, p, r) && predicate.test(t, l, s, p, r);
            case REPLACE -> predicate;
        };
        SpawnPlacements.setPredicate(entityType, combined);
    }
}
