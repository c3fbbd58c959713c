// Stand-in for Sable 2's SubLevelTicketInfo: the loading tickets held on one sub-level.
package dev.ryanhcode.sable.api.sublevel.ticket;

import java.util.LinkedHashSet;
import java.util.Set;

public class SubLevelTicketInfo {
    private final Set<SubLevelLoadingTicket<?>> tickets = new LinkedHashSet<>();

    public Set<SubLevelLoadingTicket<?>> tickets() {
        return tickets;
    }
}
