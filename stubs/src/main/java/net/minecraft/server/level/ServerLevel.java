// Stand-in for the host: a server level as a flat world (STONE up to GROUND_Y, a surface block at
// GROUND_Y, AIR above), with no natural spawning. Every chunk is loaded until unloadChunk, which
// posts ChunkEvent.Unload and keeps the chunk's remaining entities aside until loadChunk brings
// them back (each posting EntityJoinLevelEvent, as when read from disk) and posts ChunkEvent.Load.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;

public class ServerLevel extends Level {
    public static final int GROUND_Y = 63;

    private final MinecraftServer server;
    private final int minY;
    private final int maxY;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Map<BlockPos, Block> placed = new HashMap<>();
    private final Set<Long> placedColumns = new HashSet<>();
    private final Map<Long, List<Entity>> unloadedChunks = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int maxY) {
        super(dimension);
        this.server = server;
        this.minY = minY;
        this.maxY = maxY;
    }

    /** getServer */
    public MinecraftServer m_7654_() { return server; }
    /** getDataStorage */
    public DimensionDataStorage m_8895_() { return dataStorage; }
    /** getMinBuildHeight */
    public int m_141937_() { return minY; }
    /** getMaxBuildHeight */
    public int m_151558_() { return maxY; }
    /** getCurrentDifficultyAt */
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(); }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e instanceof ServerPlayer p) players.add(p);
        }
        return players;
    }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() {
        return new ArrayList<>(entities.values());
    }

    /** addFreshEntity: posts EntityJoinLevelEvent and refuses the entity when it is cancelled */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entity.setLevel(this);
        // An entity whose UUID is already present replaces the earlier one here, where the game
        // refuses it and returns false.
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    public void addPlayer(ServerPlayer player) {
        // No EntityJoinLevelEvent is posted here, while the game posts it for players too.
        entities.put(player.m_20148_(), player);
    }

    /** isLoaded */
    public boolean m_46749_(BlockPos pos) {
        // Any y counts as loaded here, while the game gives false outside the build height.
        return !unloadedChunks.containsKey(new ChunkPos(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_45588_());
    }

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        Block block = placed.get(pos);
        if (block == null) {
            int y = pos.m_123342_();
            block = y < minY || y > GROUND_Y ? Blocks.AIR : y == GROUND_Y ? Blocks.f_50440_ : Blocks.STONE;
        }
        return block.m_49966_();
    }

    /** getHeight: the first y above the column's highest non-air block */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored here, though in the game the types differ, for example on
        // whether fluids or leaves count.
        if (placedColumns.contains(new ChunkPos(x, z).m_45588_())) {
            for (int y = maxY - 1; y >= minY; y--) {
                if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
            }
            return minY;
        }
        return GROUND_Y + 1;
    }

    public void setBlock(BlockPos pos, Block block) {
        placed.put(pos, block);
        placedColumns.add(new ChunkPos(pos.m_123341_(), pos.m_123343_()).m_45588_());
    }

    public void unloadChunk(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (unloadedChunks.containsKey(pos.m_45588_())) return;
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(this, new ChunkAccess(pos)));
        List<Entity> kept = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (!(e instanceof ServerPlayer) && ((int) Math.floor(e.m_20185_())) >> 4 == chunkX
                    && ((int) Math.floor(e.m_20189_())) >> 4 == chunkZ) {
                kept.add(e);
                removeEntity(e);
            }
        }
        unloadedChunks.put(pos.m_45588_(), kept);
    }

    public void loadChunk(int chunkX, int chunkZ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        List<Entity> kept = unloadedChunks.remove(pos.m_45588_());
        if (kept == null) return;
        for (Entity e : kept) {
            if (!MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this))) entities.put(e.m_20148_(), e);
        }
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(this, new ChunkAccess(pos)));
    }
}
