// Stand-in for the host: posted when a level unloads a chunk and when it loads it again.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.eventbus.api.Event;

public class ChunkEvent extends Event {
    private final Level level;
    private final ChunkAccess chunk;

    public ChunkEvent(Level level, ChunkAccess chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    public Level getLevel() { return level; }
    public ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        public Load(Level level, ChunkAccess chunk) {
            super(level, chunk);
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(Level level, ChunkAccess chunk) {
            super(level, chunk);
        }
    }
}
