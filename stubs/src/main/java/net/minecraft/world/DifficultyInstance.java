// Stand-in for the host: the local difficulty handed to finalizeSpawn; nothing reads it here.
package net.minecraft.world;

public class DifficultyInstance {
}
