// Stand-in for the host: a level holding entities. ServerLevel is the only kind here.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    private final ResourceKey<Level> dimension;
    /** Concurrent, so the dashboard's thread can read while the server thread ticks. */
    protected final Map<UUID, Entity> entities = new ConcurrentHashMap<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** isClientSide */
    public boolean m_5776_() {
        return false;
    }

    /** players */
    public abstract List<? extends Player> m_6907_();

    /** getEntities(except, box, predicate): entities whose box meets the given box */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(box) && predicate.test(e)) {
                result.add(e);
            }
        }
        return result;
    }

    /** getNearestPlayer(entity, distance): within distance, or anywhere when distance is negative */
    public Player m_45930_(Entity entity, double distance) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            double d = p.m_20280_(entity);
            if ((distance < 0 || d < distance * distance) && d < best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.m_20148_());
    }
}
