// Stand-in for Sable 2's SubLevelLoadingTicket: a reason (type plus value) that keeps a sub-level loaded.
package dev.ryanhcode.sable.api.sublevel.ticket;

public record SubLevelLoadingTicket<T>(String type, T value) {
    @Override
    public String toString() {
        return type + "(" + value + ")";
    }
}
