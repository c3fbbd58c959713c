package dev.renlarel.shtreimel.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.renlarel.shtreimel.guard.GuardHooks;
import dev.renlarel.shtreimel.neoforge.guard.NeoForgeGuardHooks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

class MixinConfigsTest {

    /**
     * Both paths are relative to the working directory, so the test must run from the project
     * directory.
     */
    private static final Path RESOURCES = Path.of("src/main/resources");
    private static final Path SOURCES = Path.of("src/main/java");

    /** The config files the two metadata files name, in listing order. */
    private static List<String> namedConfigs() throws IOException {
        List<String> names = new ArrayList<>();
        Config toml = new TomlParser().parse(Files.readString(RESOURCES.resolve("META-INF/neoforge.mods.toml")));
        // Each [[mixins]] entry in the NeoForge metadata names its config under the key "config".
        for (Config mixin : toml.<List<Config>>get("mixins")) names.add(mixin.get("config"));
        JsonObject fabric = JsonParser.parseString(Files.readString(RESOURCES.resolve("fabric.mod.json"))).getAsJsonObject();
        for (JsonElement config : fabric.getAsJsonArray("mixins")) names.add(config.getAsString());
        return names;
    }

    /** Every mixin class listed, once per listing, across the distinct configs the metadata names. */
    private static List<String> listedMixins() throws IOException {
        List<String> listed = new ArrayList<>();
        // The TreeSet reads a config named by both metadata files only once. A mixin listed twice
        // in the configs still appears twice and fails the comparison.
        for (String name : new TreeSet<>(namedConfigs())) {
            JsonObject config = JsonParser.parseString(Files.readString(RESOURCES.resolve(name))).getAsJsonObject();
            String pkg = config.get("package").getAsString();
            for (JsonElement mixin : config.getAsJsonArray("mixins")) listed.add(pkg + "." + mixin.getAsString());
        }
        return listed;
    }

    @Test
    void everyMixinIsListedInExactlyOneNamedConfigAndEveryConfigIsNamed() throws IOException {
        Set<String> inTree;
        try (Stream<Path> files = Files.walk(SOURCES)) {
            inTree = files.filter(f -> f.toString().endsWith(".java"))
                    .filter(f -> {
                        try {
                            // Matching only "@Mixin(" at the start of a line leaves out mentions
                            // in comments or strings.
                            return Files.readString(f).contains("\n@Mixin(");
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    })
                    .map(f -> SOURCES.relativize(f).toString().replace(".java", "").replace('/', '.'))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
        List<String> listed = listedMixins();
        // Both sides are sorted. Duplicates in the listing are kept, so listing one class twice
        // fails the test.
        listed.sort(null);
        assertEquals(new ArrayList<>(inTree), listed);

        Set<String> configFiles;
        try (Stream<Path> files = Files.list(RESOURCES)) {
            configFiles = files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".mixins.json"))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
        // Every *.mixins.json at the resources root must be named by metadata, and every named
        // config must exist there.
        assertEquals(configFiles, new TreeSet<>(namedConfigs()));
    }

    @Test
    void everyRosterHandlerIsDeclaredByAMixinOnItsTarget() throws IOException {
        // Target class name -> the methods its mixins declare, read from the compiled mixins.
        Map<String, Set<String>> declared = new HashMap<>();
        for (String mixin : listedMixins()) {
            Set<String> targets = new TreeSet<>();
            Set<String> methods = new TreeSet<>();
            // Read from the compiled classes on the test class path, not from the sources.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(mixin.replace('.', '/') + ".class")) {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        // Annotations other than @Mixin are skipped.
                        if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            // The only array attributes are "value" (classes) and "targets" (names).
                            @Override
                            public AnnotationVisitor visitArray(String name) {
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public void visit(String ignored, Object target) {
                                        // "value" gives Type objects, while "targets" gives
                                        // internal names with slashes. Both end up as names in the
                                        // form Class.getName uses.
                                        targets.add(target instanceof Type type ? type.getClassName() : ((String) target).replace('/', '.'));
                                    }
                                };
                            }
                        };
                    }

                    @Override
                    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                        // Only names are kept, not descriptors, so overloads count once.
                        methods.add(name);
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
            // Several mixins on one target pool their methods.
            for (String target : targets) declared.computeIfAbsent(target, k -> new TreeSet<>()).addAll(methods);
        }

        // The hooks must be registered before GuardHooks.all() lists them.
        NeoForgeGuardHooks.register();
        List<String> missing = new ArrayList<>();
        for (GuardHooks.Hook hook : GuardHooks.all()) {
            String target;
            try {
                // Resolving the target loads its class, which throws NoClassDefFoundError when the
                // class is absent.
                target = hook.target().get().getName();
            } catch (NoClassDefFoundError absent) {
                // A hook named by a class that has no stand-in reports that class name as the message.
                target = absent.getMessage();
            }
            for (String handler : hook.handlers()) {
                if (!declared.getOrDefault(target, Set.of()).contains(handler)) missing.add(target + " " + handler);
            }
        }
        assertEquals(List.of(), missing);
    }
}
