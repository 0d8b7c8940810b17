// Stand-in for the host: the mob spawn events, FinalizeSpawn (may cancel the spawn) and
// PositionCheck (a result of ALLOW, DENY or DEFAULT).
package net.minecraftforge.event.entity.living;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.eventbus.api.Event;

/**
 * Spawn events here give only the mob, level and spawn type, without Forge's coordinates;
 * FinalizeSpawn just stores a cancel flag for the poster to read.
 */
public class MobSpawnEvent extends Event {
    private final Mob mob;
    private final ServerLevel level;
    private final MobSpawnType spawnType;

    public MobSpawnEvent(Mob mob, ServerLevel level, MobSpawnType spawnType) {
        this.mob = mob;
        this.level = level;
        this.spawnType = spawnType;
    }

    public Mob getEntity() { return mob; }
    public ServerLevel getLevel() { return level; }
    public MobSpawnType getSpawnType() { return spawnType; }

    public static class FinalizeSpawn extends MobSpawnEvent {
        private boolean spawnCancelled;

        public FinalizeSpawn(Mob mob, ServerLevel level, MobSpawnType spawnType) {
            super(mob, level, spawnType);
        }

        public void setSpawnCancelled(boolean cancel) { this.spawnCancelled = cancel; }
        public boolean isSpawnCancelled() { return spawnCancelled; }
    }

    public static class PositionCheck extends MobSpawnEvent {
        public PositionCheck(Mob mob, ServerLevel level, MobSpawnType spawnType) {
            super(mob, level, spawnType);
        }
    }
}
