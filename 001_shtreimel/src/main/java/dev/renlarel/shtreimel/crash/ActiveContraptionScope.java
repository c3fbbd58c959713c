package dev.renlarel.shtreimel.crash;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Thread-local "currently processing contraption" marker, printed by
 * {@link CrashSnapshot} as a context line when present.
 */
public final class ActiveContraptionScope {
    /**
     * One frame per thread, and entering again replaces the previous frame rather than nesting, so
     * only the innermost call is kept.
     */
    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

    private ActiveContraptionScope() {}

    /**
     * Set the current thread's active contraption context.
     *
     * @param dimension dimension ID
     * @param entityClass class name of the entity
     * @param entityId entity ID
     * @param posX entity X position
     * @param posY entity Y position
     * @param posZ entity Z position
     * @param bbDx bounding box X size
     * @param bbDy bounding box Y size
     * @param bbDz bounding box Z size
     * @param contraptionTypes optional contraption type description; may be null
     */
    public static void enter(String dimension, String entityClass, int entityId,
                             double posX, double posY, double posZ,
                             double bbDx, double bbDy, double bbDz,
                             @Nullable String contraptionTypes) {
        CURRENT.set(new Frame(
            dimension, entityClass, entityId,
            posX, posY, posZ,
            bbDx, bbDy, bbDz,
            contraptionTypes
        ));
    }

    /** Clear the current thread's active contraption context. */
    public static void exit() {
        // Remove rather than set null, so pooled threads do not keep the stale frame alive after
        // the work ends.
        CURRENT.remove();
    }

    /** Snapshot of the current frame, or {@code null} if unset. */
    @Nullable
    public static Frame snapshot() {
        // Only the calling thread's frame is visible, so a crash report built on another thread
        // sees null here.
        return CURRENT.get();
    }

    /**
     * Active contraption frame.
     *
     * @param dim dimension ID
     * @param entityClass entity class name
     * @param entityId entity ID
     * @param x entity X
     * @param y entity Y
     * @param z entity Z
     * @param bbDX bounding box X size
     * @param bbDY bounding box Y size
     * @param bbDZ bounding box Z size
     * @param contraptionType contraption type description (may be null)
     */
    public record Frame(
        String dim,
        String entityClass, int entityId,
        double x, double y, double z,
        double bbDX, double bbDY, double bbDZ,
        @Nullable String contraptionType
    ) {

        /** Single-line human-readable rendering of this frame. */
        public String render() {
            StringBuilder sb = new StringBuilder(192);
            sb.append("entity#").append(entityId)
              .append(" (").append(simpleClass()).append(")");
            if (contraptionType != null) {
                sb.append(" contraption=").append(contraptionType);
            }
            // Locale.ROOT keeps the decimal point as '.', for example 12.5 renders as "12.50"
            // whatever the default locale is.
            sb.append(String.format(java.util.Locale.ROOT,
                " dim=%s pos=(%.2f, %.2f, %.2f) bb=%.1fx%.1fx%.1f",
                dim, x, y, z, bbDX, bbDY, bbDZ));
            return sb.toString();
        }

        private String simpleClass() {
            // For "a.b.Foo" this gives "Foo"; a name with no dot is returned whole.
            int i = entityClass.lastIndexOf('.');
            return i < 0 ? entityClass : entityClass.substring(i + 1);
        }
    }
}
