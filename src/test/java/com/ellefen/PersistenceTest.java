/*
 * Follows one zone mob through a chunk unload, a save and a reload to show that the zone group's
 * alive count and the mob's own data survive. ZONES_ON and zone() build the config for a single
 * arena zone. zoneMob() finds the first entity in the level that carries the ellefen_zone key. The
 * group's count is expected to go 1, then 0 on unload, 1 after reload, and 0 when the death event
 * is posted.
 */
package com.ellefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.zone.MobGroup;
import com.ellefen.zone.ZoneManager;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.fml.StandInLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {
    @TempDir
    Path dir;

    /**
     * A partial TOML; Host.start fills in the remaining keys with defaults.
     */
    static final String ZONES_ON = "[zones]\nzonesEnabled = true\n";

    /** One zone from 0,60,0 to 99,100,99 with the given group entries. */
    static String zone(String extra, String groups) {
        // extra is placed right after corner2, so a non-empty value must begin with a comma.
        return "{\"arena\": {\"enabled\": true, \"corner1\": {\"x\": 0, \"y\": 60, \"z\": 0},"
                + " \"corner2\": {\"x\": 99, \"y\": 100, \"z\": 99}" + extra + ", \"mobGroups\": [" + groups + "]}}";
    }

    /**
     * Returns the first tagged entity in iteration order, or null when none exists.
     */
    static LivingEntity zoneMob(ServerLevel level) {
        for (Entity e : level.m_8583_()) {
            if (e.getPersistentData().m_128441_("ellefen_zone")) return (LivingEntity) e;
        }
        return null;
    }

    @Test
    void zoneMobIsSavedOnUnloadRestoredOnLoadAndCountedWhenItDies() throws Exception {
        MinecraftServer server = Host.start(dir, "ellefen-zones.toml", ZONES_ON, "ellefen-zones.json", zone("",
                "{\"entityId\": \"minecraft:zombie\", \"maxAlive\": 1, \"attributes\": {\"healthMin\": 30, \"healthMax\": 30}}"));
        try {
            ServerLevel level = server.overworld();
            // The player stands inside the arena, and 60 ticks give the group time to spawn its
            // single mob.
            server.addPlayer("Alex", level, 50, 64, 50);
            Host.tick(server, 60);
            MobGroup group = ZoneManager.getInstance().getZone("arena").getMobGroups().get(0);
            LivingEntity mob = zoneMob(level);
            assertEquals(1, group.getCurrentAliveCount());
            // 25.0 differs from the group's health range of 30, so the later check sees the saved
            // value rather than a new roll.
            mob.m_21153_(25.0F);
            // Shifting the floored block coordinate right by 4 gives the chunk coordinate; for
            // example x 37.6 gives 37, then 2.
            int cx = (int) Math.floor(mob.m_20185_()) >> 4, cz = (int) Math.floor(mob.m_20189_()) >> 4;

            level.unloadChunk(cx, cz);
            assertTrue(mob.m_213877_());
            // Unloading must take the mob off the group's count even though it did not die.
            assertEquals(0, group.getCurrentAliveCount());
            server.saveAll(); // the saved data is written as NBT and read back through load
            level.loadChunk(cx, cz);

            LivingEntity restored = zoneMob(level);
            // The mob comes back as a new object at the same x, keeping its group id and its
            // health of 25.
            assertFalse(restored == mob);
            assertEquals(mob.m_20185_(), restored.m_20185_());
            assertEquals("minecraft:zombie", restored.getPersistentData().m_128461_("ellefen_group"));
            assertEquals(25.0F, restored.m_21223_());
            assertEquals(1, group.getCurrentAliveCount());

            // A death of the restored mob takes the count back to 0, so it is tracked like the one
            // first spawned.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(restored));
            assertEquals(0, group.getCurrentAliveCount());
        } finally {
            StandInLoader.stop(server);
        }
    }
}
