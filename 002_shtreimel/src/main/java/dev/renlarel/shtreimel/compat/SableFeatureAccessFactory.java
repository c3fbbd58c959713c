/*
 * Picks which SableFeatureAccess implementation backs the shared INSTANCE, once, when that field
 * is initialized. If the ticket class can be found, it uses the ticket-aware subclass; otherwise
 * it uses the stable one, which reports tickets as unsupported. Every read in the stable
 * implementation is wrapped in a catch-all, so a missing method or a failing call returns a
 * sentinel value instead of throwing.
 */
package dev.renlarel.shtreimel.compat;

import dev.renlarel.shtreimel.Shtreimel;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

final class SableFeatureAccessFactory {
    private SableFeatureAccessFactory() {
    }

    static SableFeatureAccess create() {
        try {
            // Probe for the ticket API without initializing it.
            Class.forName(
                    "dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket",
                    false,
                    SableFeatureAccessFactory.class.getClassLoader());
            // This line is reached only if the class lookup succeeded. Because initialization was
            // skipped, none of the class's static code has run.
            return new Sable2FeatureAccess();
        } catch (final Throwable unavailable) {
            Shtreimel.LOGGER.info("Sable force-load ticket API is unavailable; using 1.2-compatible diagnostics");
            return new StableFeatureAccess();
        }
    }

    /**
     * Left non-final so the ticket-aware subclass can inherit every read except tickets.
     */
    static class StableFeatureAccess implements SableFeatureAccess {
        @Override
        public int connectedCount(final ServerSubLevel subLevel) {
            try {
                return SubLevelHelper.getConnectedChain(subLevel).size();
            } catch (final Throwable ignored) {
                // -1 marks a count that could not be read. It is distinct from 0, which means a
                // real chain with no members.
                return -1;
            }
        }

        @Override
        public int loadingDependencyCount(final ServerSubLevel subLevel) {
            try {
                return SubLevelHelper.getLoadingDependencyChain(subLevel).size();
            } catch (final Throwable ignored) {
                return -1;
            }
        }

        @Override
        public boolean bodyValid(final ServerSubLevel subLevel) {
            try {
                final RigidBodyHandle handle = RigidBodyHandle.of(subLevel);
                return handle != null && handle.isValid();
            } catch (final Throwable ignored) {
                return !subLevel.isRemoved();
            }
        }

        @Override
        public UUID splitParent(final ServerSubLevel subLevel) {
            try {
                return subLevel.getSplitFromSubLevel();
            } catch (final Throwable ignored) {
                // null covers both a read failure and a sub-level with no split parent; callers
                // cannot tell the two apart.
                return null;
            }
        }

        @Override
        public String serializationPointer(final ServerSubLevel subLevel) {
            try {
                final Object pointer = subLevel.getLastSerializationPointer();
                return pointer == null ? null : pointer.toString();
            } catch (final Throwable ignored) {
                return null;
            }
        }

        @Override
        public TicketView tickets(final ServerSubLevelContainer container, final ServerSubLevel subLevel) {
            // Without the ticket API there is nothing to read, so this always returns the
            // unsupported view.
            return TicketView.unsupported();
        }
    }
}
