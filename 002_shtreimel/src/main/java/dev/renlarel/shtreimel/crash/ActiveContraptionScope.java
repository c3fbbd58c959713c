/*
 * Keeps one record per thread of the contraption entity being processed, so crash output can name
 * it. Callers set it with enter before the work and clear it with exit afterwards; snapshot
 * returns the current frame or null. Only one frame is held per thread. A nested enter therefore
 * replaces the outer frame, and the next exit clears it entirely rather than restoring the outer
 * one.
 */
package dev.renlarel.shtreimel.crash;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Thread-local scope describing the contraption entity currently being
 * processed.
 *
 * <p>Pure data carrier - no references to Sable / Create types beyond
 * what's already serialized into a {@link String}. {@link CrashHeader}
 * reads {@link #snapshot()} to enrich the diagnostic dump.</p>
 */
public final class ActiveContraptionScope {
    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

    private ActiveContraptionScope() {}

    public static void enter(String dim,
                             String entityClass,
                             int entityId,
                             double x, double y, double z,
                             double bbDX, double bbDY, double bbDZ,
                             @Nullable String contraptionType) {
        CURRENT.set(new Frame(dim, entityClass, entityId, x, y, z, bbDX, bbDY, bbDZ, contraptionType));
    }

    public static void exit() {
        // remove drops this thread's entry, so a later snapshot returns null until enter is called
        // again.
        CURRENT.remove();
    }

    @Nullable
    public static Frame snapshot() {
        return CURRENT.get();
    }

    public record Frame(String dim,
                        String entityClass, int entityId,
                        double x, double y, double z,
                        double bbDX, double bbDY, double bbDZ,
                        @Nullable String contraptionType) {

        /**
         * Builds one line, for example `entity#42 (Cart) contraption=x dim=d pos=(1.00, 64.50,
         * -3.25) bb=2.0x3.0x1.0`. The contraption part appears only when a type was given.
         * Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
         */
        public String render() {
            StringBuilder sb = new StringBuilder(192);
            sb.append("entity#").append(entityId)
              .append(" (").append(simpleClass()).append(")");
            if (contraptionType != null) {
                sb.append(" contraption=").append(contraptionType);
            }
            sb.append(String.format(Locale.ROOT,
                    " dim=%s pos=(%.2f, %.2f, %.2f) bb=%.1fx%.1fx%.1f",
                    dim, x, y, z, bbDX, bbDY, bbDZ));
            return sb.toString();
        }

        private String simpleClass() {
            // Strips the package prefix: "a.b.Cart" becomes "Cart", and a name with no dot is
            // returned unchanged.
            int dot = entityClass.lastIndexOf('.');
            return dot < 0 ? entityClass : entityClass.substring(dot + 1);
        }
    }
}
