/*
 * Tests drop handling through Forge events and through MobDropsConfig.DropEntry directly. The two
 * server tests write config files with Host.start, post a LivingDropsEvent or
 * LivingExperienceDropEvent on the event bus, and then inspect the drop list or XP value the
 * handlers left behind. A config file rewritten with Host.write mid-test is seen by the next event
 * without a restart. The DropEntry tests pass scripted Random objects, so the chance and count
 * rules are checked at exact draws rather than by chance.
 */
package com.ellefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.config.MobDropsConfig;
import com.ellefen.config.MobDropsConfig.DropEntry;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntUnaryOperator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.fml.StandInLoader;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DropsTest {
    @TempDir
    Path dir;

    /** A Random whose nextInt(bound) answers with the given function of the bound. */
    private static Random drawing(IntUnaryOperator answer) {
        // Only nextInt(int) is overridden; every other Random method keeps its normal behaviour.
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return answer.applyAsInt(bound);
            }
        };
    }

    /**
     * Fails on any nextInt call, so a passing check proves the answer was reached without a draw.
     */
    private static final Random NO_DRAW = drawing(bound -> {
        throw new AssertionError("drew from the Random");
    });

    private static Item item(String id) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    /**
     * Builds a one-entry list, rotten flesh at 0,64,0 in the mob's level, so a test can tell
     * whether a handler replaced that list or kept it.
     */
    private static List<ItemEntity> vanillaDrops(Mob mob) {
        List<ItemEntity> drops = new ArrayList<>();
        drops.add(new ItemEntity(mob.m_9236_(), 0, 64, 0, new ItemStack(item("minecraft:rotten_flesh"))));
        return drops;
    }

    @Test
    void vanillaDropsAreReplacedByConfiguredDrops() throws Exception {
        // Three entries at 100% chance: bone fixed at 2, an item id the registry does not know,
        // and string fixed at 3.
        MinecraftServer server = Host.start(dir, "ellefen-drops.toml", "[drops]\ndisableVanillaDrops = true\n",
                "ellefen-drops.json", "{\"minecraft:zombie\": {\"drops\": ["
                        + "{\"item\": \"minecraft:bone\", \"min\": 2, \"max\": 2, \"chance\": 100},"
                        + "{\"item\": \"minecraft:no_such_item\", \"chance\": 100},"
                        + "{\"item\": \"minecraft:string\", \"min\": 3, \"max\": 3, \"chance\": 100}]}}");
        try {
            Mob zombie = Host.create(server.overworld(), "minecraft:zombie", 5, 64, 7);
            List<ItemEntity> drops = vanillaDrops(zombie);
            MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(zombie, drops));
            // Two entries remain: the vanilla flesh is gone, the unknown item is skipped, and the
            // configured order is kept.
            assertEquals(2, drops.size());
            assertSame(item("minecraft:bone"), drops.get(0).m_32055_().m_41720_());
            assertEquals(2, drops.get(0).m_32055_().m_41613_());
            assertSame(item("minecraft:string"), drops.get(1).m_32055_().m_41720_());
            assertEquals(3, drops.get(1).m_32055_().m_41613_());

            // Posting the event for a player must leave the list as it was.
            ServerPlayer player = server.addPlayer("Alex", server.overworld(), 0, 64, 0);
            List<ItemEntity> playerDrops = vanillaDrops(zombie);
            ItemEntity kept = playerDrops.get(0);
            MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(player, playerDrops));
            // List.of(kept) checks both that the single entry is the same ItemEntity and that
            // nothing was added.
            assertEquals(List.of(kept), playerDrops);
        } finally {
            StandInLoader.stop(server);
        }
    }

    @Test
    void xpIsBlockedOrRaisedByTheZoneReward() throws Exception {
        // The zone spans 0..50 on x and z and 0..100 on y, with an xpReward of 10.
        MinecraftServer server = Host.start(dir, "ellefen-zones.toml", "[zones]\nzonesEnabled = true\n",
                "ellefen-zones.json", "{\"arena\": {\"corner1\": {\"x\": 0, \"y\": 0, \"z\": 0},"
                        + " \"corner2\": {\"x\": 50, \"y\": 100, \"z\": 50}, \"xpReward\": 10}}");
        try {
            Mob zoneMob = Host.create(server.overworld(), "minecraft:zombie", 5, 64, 5);
            // Only zoneMob gets "arena" under the ellefen_zone key; plain stays untagged and sits
            // at the same spot.
            zoneMob.getPersistentData().m_128359_("ellefen_zone", "arena");
            Mob plain = Host.create(server.overworld(), "minecraft:zombie", 5, 64, 5);

            LivingExperienceDropEvent zoneXp = new LivingExperienceDropEvent(zoneMob, 5);
            // Posting returns false, so the event is not cancelled, and the XP becomes the base 5
            // plus the reward 10, giving 15.
            assertFalse(MinecraftForge.EVENT_BUS.post(zoneXp));
            assertEquals(15, zoneXp.getDroppedExperience());
            LivingExperienceDropEvent plainXp = new LivingExperienceDropEvent(plain, 5);
            MinecraftForge.EVENT_BUS.post(plainXp);
            assertEquals(5, plainXp.getDroppedExperience());

            // With disableXPDrops on, both events come back cancelled, so the block takes
            // precedence over the zone reward.
            Host.write(dir, "ellefen-drops.toml", "[drops]\ndisableXPDrops = true\n");
            assertTrue(MinecraftForge.EVENT_BUS.post(new LivingExperienceDropEvent(zoneMob, 5)));
            assertTrue(MinecraftForge.EVENT_BUS.post(new LivingExperienceDropEvent(plain, 5)));
        } finally {
            StandInLoader.stop(server);
        }
    }

    @Test
    void dropChanceAtAndBeyondItsBounds() {
        // A chance of 0 or below never drops and 100 or above always drops; none of the four draws
        // from the Random.
        assertFalse(new DropEntry("minecraft:bone", 1, 1, 0).shouldDrop(NO_DRAW));
        assertFalse(new DropEntry("minecraft:bone", 1, 1, -5).shouldDrop(NO_DRAW));
        assertTrue(new DropEntry("minecraft:bone", 1, 1, 100).shouldDrop(NO_DRAW));
        assertTrue(new DropEntry("minecraft:bone", 1, 1, 150).shouldDrop(NO_DRAW));
        DropEntry five = new DropEntry("minecraft:bone", 1, 1, 5);
        // With a chance of 5 and a draw from nextInt(100), 4 drops and 5 does not, so an entry
        // drops only when draw < chance. Any bound other than 100 gets -1, which would make the
        // second check fail.
        assertTrue(five.shouldDrop(drawing(bound -> bound == 100 ? 4 : -1)));
        assertFalse(five.shouldDrop(drawing(bound -> bound == 100 ? 5 : -1)));
    }

    @Test
    void dropCountCoversMinToMaxInclusive() {
        // When min equals max the count is returned without a draw.
        assertEquals(2, new DropEntry("minecraft:bone", 2, 2, 100).getRandomCount(NO_DRAW));
        DropEntry oneToThree = new DropEntry("minecraft:bone", 1, 3, 100);
        assertEquals(1, oneToThree.getRandomCount(drawing(bound -> 0)));
        // For 1..3, a draw of 0 gives 1 and a draw of bound - 1 gives 3; that requires bound = 3,
        // that is max - min + 1, with the draw added to min.
        assertEquals(3, oneToThree.getRandomCount(drawing(bound -> bound - 1)));
    }

    @Test
    void brokenDropsFileIsReplacedAndEmptyFileLoadsNoDrops() throws Exception {
        Path broken = dir.resolve("broken");
        // An unterminated array cannot be parsed, so the file is rewritten with defaults and
        // rotten flesh becomes the first zombie drop.
        StandInLoader.stop(Host.start(broken, "ellefen-drops.json", "{\"minecraft:zombie\": {\"drops\": ["));
        assertTrue(JsonParser.parseString(Host.read(broken, "ellefen-drops.json")).getAsJsonObject()
                .has("minecraft:zombie"));
        assertEquals("minecraft:rotten_flesh", MobDropsConfig.getDropsForEntity("minecraft:zombie").get(0).item);

        Path empty = dir.resolve("empty");
        // An empty file loads no drops and is left empty rather than filled with defaults.
        StandInLoader.stop(Host.start(empty, "ellefen-drops.json", ""));
        assertTrue(MobDropsConfig.getDropsForEntity("minecraft:zombie").isEmpty());
        assertEquals("", Host.read(empty, "ellefen-drops.json"));
    }
}
