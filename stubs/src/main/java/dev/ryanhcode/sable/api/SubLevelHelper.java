// Stand-in for Sable's SubLevelHelper: walks the sub-levels joined to one another.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class SubLevelHelper {
    private SubLevelHelper() {
    }

    /** The sub-level and every sub-level joined to it, directly or through others. */
    public static Collection<SubLevel> getConnectedChain(SubLevel subLevel) {
        return new ArrayList<>(chain(subLevel));
    }

    /** The sub-levels that must load together with this one (its connected chain). */
    public static Collection<ServerSubLevel> getLoadingDependencyChain(ServerSubLevel subLevel) {
        Collection<ServerSubLevel> out = new ArrayList<>();
        for (SubLevel s : chain(subLevel)) out.add((ServerSubLevel) s);
        return out;
    }

    private static Set<SubLevel> chain(SubLevel start) {
        Set<SubLevel> found = new LinkedHashSet<>();
        found.add(start);
        if (!(start instanceof ServerSubLevel first)) return found;
        Deque<ServerSubLevel> queue = new ArrayDeque<>();
        queue.add(first);
        while (!queue.isEmpty()) {
            ServerSubLevel s = queue.poll();
            for (UUID id : s.getConnectedSubLevels()) {
                if (SubLevelContainer.getContainer(s.getLevel()).getSubLevel(id) instanceof ServerSubLevel next && found.add(next)) queue.add(next);
            }
        }
        return found;
    }
}
