package dev.renlarel.shtreimel.compat;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

/**
 * Guarded Sable capability access. Stable reads stay direct; the force-load ticket API is
 * isolated here so Sable 1.2 remains loadable and diagnosable.
 */
public interface SableFeatureAccess {
    /**
     * Chosen once when the interface initializes; every later call uses the same implementation
     * for the process lifetime.
     */
    SableFeatureAccess INSTANCE = SableFeatureAccessFactory.create();

    int connectedCount(ServerSubLevel subLevel);

    int loadingDependencyCount(ServerSubLevel subLevel);

    boolean bodyValid(ServerSubLevel subLevel);

    /**
     * Null when the sub-level has no split parent or the read fails.
     */
    UUID splitParent(ServerSubLevel subLevel);

    /**
     * Null means nothing has been serialized yet or the pointer could not be read.
     */
    String serializationPointer(ServerSubLevel subLevel);

    TicketView tickets(ServerSubLevelContainer container, ServerSubLevel subLevel);

    record TicketView(boolean supported, List<String> descriptions) {
        /**
         * Copies the list so the view is immutable; a null list or null element throws here.
         */
        public TicketView {
            descriptions = List.copyOf(descriptions);
        }

        /**
         * Distinct from a supported view with no tickets: callers print "n/a" instead of a count.
         */
        public static TicketView unsupported() {
            return new TicketView(false, List.of());
        }
    }
}
