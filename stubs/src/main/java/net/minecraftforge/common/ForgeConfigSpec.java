// Stand-in for the host: Forge's config spec. load reads the TOML file through NightConfig; a
// missing file or key, a value of the wrong type, outside its range or failing its validator is
// put back to its default, and the file is then written with the comments. Like Forge's config
// watcher, a value's get() reads the file again once it has changed on disk.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The builder gathers values under pushed section paths, splitting dotted names into keys, and
 * build gives each value its spec. A pending comment goes to the next push or the next defined
 * value, which then clears it; defineInRange adds a Range line to it. load reads the file and
 * resets bad entries. Each get() then compares the file's time, size and text with the stamp and
 * rereads when they differ. A broken file is replaced by defaults only on the first load; on a
 * later reread the old values stay and the stamp is refreshed, so that file is not read again
 * until it changes.
 */
public class ForgeConfigSpec {
    private static final Logger LOGGER = LogManager.getLogger();

    private final List<ConfigValue<?>> entries;
    private final Map<List<String>, String> sectionComments;
    private final Map<ConfigValue<?>, Object> values = new HashMap<>();
    private Path file;
    private String[] stamp;

    private ForgeConfigSpec(List<ConfigValue<?>> entries, Map<List<String>, String> sectionComments) {
        this.entries = entries;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> entry : entries) entry.spec = this;
    }

    public synchronized void load(Path file) {
        this.file = file;
        read(true);
    }

    private void read(boolean replaceBroken) {
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).preserveInsertionOrder().build()) {
            boolean changed = !Files.exists(file);
            if (!changed) {
                try {
                    config.load();
                } catch (RuntimeException e) {
                    if (!replaceBroken) {
                        LOGGER.error("Failed to read config file {}, keeping the loaded values: {}", file, e.getMessage());
                        stamp = stamp(file);
                        return;
                    }
                    LOGGER.error("Failed to read config file {}, writing the defaults: {}", file, e.getMessage());
                    config.clear();
                    changed = true;
                }
            }
            for (ConfigValue<?> entry : entries) {
                Object value = config.get(entry.path);
                if (!entry.accepts(value)) {
                    if (value != null) LOGGER.warn("Incorrect key {} in {}, correcting to default", String.join(".", entry.path), file.getFileName());
                    config.set(entry.path, entry.defaultValue);
                    value = entry.defaultValue;
                    changed = true;
                }
                values.put(entry, value);
                if (entry.comment != null) config.setComment(entry.path, entry.comment);
            }
            sectionComments.forEach(config::setComment);
            if (changed) {
                Files.createDirectories(file.getParent());
                config.save();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot write config file " + file, e);
        }
        stamp = stamp(file);
    }

    /** The file's time and size, and its contents, which the next check compares with. */
    private static String[] stamp(Path file) {
        try {
            return new String[] {Files.getLastModifiedTime(file).toMillis() + "/" + Files.size(file), Files.readString(file)};
        } catch (java.io.IOException e) {
            return new String[] {"missing", ""};
        }
    }

    /** File times are coarse, so a file written in the last two seconds is compared by contents. */
    private boolean changedOnDisk() {
        try {
            long modified = Files.getLastModifiedTime(file).toMillis();
            if (!(modified + "/" + Files.size(file)).equals(stamp[0])) return true;
            return System.currentTimeMillis() - modified < 2000 && !Files.readString(file).equals(stamp[1]);
        } catch (java.io.IOException e) {
            return !stamp[0].equals("missing");
        }
    }

    private synchronized Object valueOf(ConfigValue<?> entry) {
        if (file == null) throw new IllegalStateException("Cannot get config value before config is loaded");
        if (changedOnDisk()) {
            LOGGER.info("Config file {} changed, reloading", file.getFileName());
            read(false);
        }
        return values.get(entry);
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        boolean accepts(Object value) {
            return value != null && validator.test(value);
        }

        @SuppressWarnings("unchecked")
        public T get() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before spec is built");
            return (T) spec.valueOf(this);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue, String comment) {
            super(path, defaultValue, comment, v -> v instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment, v -> v instanceof Integer i && i >= min && i <= max);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> entries = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            if (comment != null) sectionComments.put(List.copyOf(currentPath), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(Arrays.asList(name.split("\\.")));
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            entries.add(value);
            comment = null;
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue, comment));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            String rangeComment = (comment != null ? comment + "\n" : "") + "Range: " + min + " ~ " + max;
            return add(new IntValue(path(name), defaultValue, rangeComment, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                                                            Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(name), defaultValue, comment,
                    v -> v instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(entries), sectionComments);
        }
    }
}
