package dev.renlarel.shtreimel.guard;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Runtime witness for {@link GuardHooks}' check.
 *
 * Each time a mixin is applied, this plugin records which of the guard's {@code shtreimel$*}
 * handlers the mixin declares, together with a lazy probe of the transformed target class that
 * reports which of those handlers the class actually calls. {@link GuardHooks} uses these probes
 * to tell a handler that is merely present from one that is wired.
 */
public final class GuardMixinPlugin implements IMixinConfigPlugin {

    /** System-properties key holding the shared probe queue, so every plugin instance in the JVM
     *  records into the same place. Read and drained by {@link GuardHooks}. */
    public static final String PROBES_KEY = "shtreimel.guard.hookProbes";
    /**
     * Declared methods with this prefix become probe entries; Probe also cuts call names from the
     * last occurrence of it.
     */
    private static final String PREFIX = "shtreimel$";
    /**
     * Once 512 probes are queued, later mixins are not recorded and their handlers count as wired
     * by default.
     */
    private static final int MAX_PROBES = 512;

    @Override
    public void onLoad(final String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // Every mixin in the config is applied; this plugin only observes.
        return true;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(
        final String targetClassName,
        final ClassNode targetClass,
        final String mixinClassName,
        final IMixinInfo mixinInfo
    ) {}

    @Override
    public void postApply(
        final String targetClassName,
        final ClassNode targetClass,
        final String mixinClassName,
        final IMixinInfo mixinInfo
    ) {
        try {
            // The guard's own handlers this mixin declares.
            final Set<String> declared = new HashSet<>();
            for (final MethodNode method : mixinInfo.getClassNode(0).methods) {
                if (method.name.startsWith(PREFIX)) declared.add(method.name);
            }
            // Mixins with no shtreimel$ methods add no probe, so they never count toward the cap.
            if (declared.isEmpty()) return;
            // One probe per applied mixin; the invoked set is computed lazily on first ask.
            // The queue is capped so it can't grow without bound.
            final Queue<Object[]> probes = probes();
            if (probes.size() < MAX_PROBES) {
                // The declared set is wrapped read-only because it is shared with GuardHooks
                // through a JVM-wide property.
                probes.add(new Object[]{
                    targetClassName, Collections.unmodifiableSet(declared), new Probe(targetClass)
                });
            }
        } catch (final Throwable ignored) {
            // An observer must never break the mixin phase.
        }
    }

    /** The shared probe registry - created once, by whichever plugin instance asks first. */
    @SuppressWarnings("unchecked")
    static Queue<Object[]> probes() {
        // Stored in System properties, not a static field, so plugin instances from different
        // class loaders share one queue; computeIfAbsent makes creation happen once.
        return (Queue<Object[]>) System.getProperties()
            .computeIfAbsent(PROBES_KEY, ignored -> new ConcurrentLinkedQueue<Object[]>());
    }

    /**
     * First-ask scan of a transformed target: collects the {@code shtreimel$...} names of the
     * target's own methods that its code calls (the part from the prefix on). The class node is
     * dropped after the scan and the result is cached.
     */
    private static final class Probe implements Supplier<Set<String>> {
        private ClassNode node;
        private Set<String> invoked;

        Probe(final ClassNode node) {
            this.node = node;
        }

        @Override
        public synchronized Set<String> get() {
            // Computed once; later calls return the cached set even if the scan failed partway.
            if (this.invoked == null) {
                final Set<String> found = new HashSet<>();
                try {
                    final ClassNode scanned = this.node;
                    if (scanned != null) {
                        for (final MethodNode method : scanned.methods) {
                            for (final AbstractInsnNode insn : method.instructions) {
                                // Only calls whose owner is the target class itself count, so a
                                // handler called through another class is not seen as wired.
                                if (insn instanceof MethodInsnNode call && scanned.name.equals(call.owner)) {
                                    // lastIndexOf keeps only the final prefixed part, e.g.
                                    // "handler$zz$shtreimel$guardSetBlock" gives
                                    // "shtreimel$guardSetBlock".
                                    final int handlerStart = call.name.lastIndexOf(PREFIX);
                                    if (handlerStart >= 0) {
                                        found.add(call.name.substring(handlerStart));
                                    }
                                }
                            }
                        }
                    }
                } catch (final Throwable ignored) {
                    // Keep whatever was found before the failure.
                }
                this.invoked = Collections.unmodifiableSet(found);
                // Dropping the node frees the transformed class's instruction tree once the result
                // is cached.
                this.node = null;
            }
            return this.invoked;
        }
    }
}
