// Stand-in for the host: a named tag.
package net.minecraft.tags;

public class TagKey<T> {
    private final String name;

    public TagKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
