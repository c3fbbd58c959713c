/*
 * Reads the force-load tickets Sable holds for one sub-level and returns their string forms in
 * sorted order. All other diagnostic reads are inherited unchanged from the stable implementation.
 */
package dev.renlarel.shtreimel.compat;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelTicketInfo;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Sable2FeatureAccess extends SableFeatureAccessFactory.StableFeatureAccess {
    @Override
    public TicketView tickets(final ServerSubLevelContainer container, final ServerSubLevel subLevel) {
        try {
            // Tickets are looked up by the sub-level's UUID. A missing entry and an empty ticket
            // set both give a supported view with no descriptions.
            final SubLevelTicketInfo info = container.getAllTickets().get(subLevel.getUniqueId());
            if (info == null || info.tickets().isEmpty()) {
                return new TicketView(true, List.of());
            }

            final ArrayList<String> descriptions = new ArrayList<>(info.tickets().size());
            for (final SubLevelLoadingTicket<?> ticket : info.tickets()) {
                descriptions.add(ticket.toString());
            }
            // Sorting by text makes the output independent of the collection's iteration order;
            // for example "b", "a" is listed as "a", "b".
            descriptions.sort(Comparator.naturalOrder());
            return new TicketView(true, descriptions);
        } catch (final Throwable ignored) {
            // A failed read shows as n/a, not as a supported view with zero tickets.
            return TicketView.unsupported();
        }
    }
}
