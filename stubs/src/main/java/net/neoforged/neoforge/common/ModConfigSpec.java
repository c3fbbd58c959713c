// Stand-in for NeoForge's ModConfigSpec: a tree of typed config values built by path, loaded from a night-config Config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    @Override
    public synchronized void acceptConfig(Config config) {
        for (ConfigValue<?> value : values) {
            value.load(config);
        }
        loaded = config != null;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Set<List<String>> paths = new HashSet<>();

        /** Comments go only into written config files, and none are written here. */
        public Builder comment(String... comment) {
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " levels from path " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(fullPath(path), defaultValue));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Unbalanced push/pop: path " + currentPath + " still open");
            }
            return new ModConfigSpec(values);
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            if (!paths.add(full)) {
                throw new IllegalArgumentException("Config value already defined: " + String.join(".", full));
            }
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    /** A config value: the loaded value when the file held a valid one, else the default. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Function<Object, T> validate;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, Function<Object, T> validate) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validate = validate;
        }

        void load(Config config) {
            T loaded = null;
            if (config != null) {
                try {
                    Object raw = config.get(path);
                    loaded = raw == null ? null : validate.apply(raw);
                } catch (RuntimeException ignored) {
                    loaded = null;
                }
            }
            value = loaded;
        }

        @Override
        public T get() {
            T v = value;
            return v != null ? v : defaultValue;
        }

        public List<String> getPath() {
            return path;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def) {
            super(path, def, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def, int min, int max) {
            super(path, def, raw -> {
                if (raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte) {
                    long v = ((Number) raw).longValue();
                    return v >= min && v <= max ? (int) v : null;
                }
                return null;
            });
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def, double min, double max) {
            super(path, def, raw -> {
                if (raw instanceof Number n) {
                    double v = n.doubleValue();
                    return v >= min && v <= max ? v : null;
                }
                return null;
            });
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T def) {
            super(path, def, raw -> {
                Class<T> type = def.getDeclaringClass();
                if (type.isInstance(raw)) {
                    return type.cast(raw);
                }
                if (raw instanceof String s) {
                    for (T constant : type.getEnumConstants()) {
                        if (constant.name().equalsIgnoreCase(s.trim())) {
                            return constant;
                        }
                    }
                }
                return null;
            });
        }
    }
}
