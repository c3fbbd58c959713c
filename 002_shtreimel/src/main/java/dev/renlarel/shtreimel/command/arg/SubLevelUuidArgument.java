/*
 * Offers tab completions built from the UUIDs of all sub-levels in every container of the mod's
 * registry snapshot. If anything in that lookup throws, it completes with no suggestions.
 */
package dev.renlarel.shtreimel.command.arg;

import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.renlarel.shtreimel.Shtreimel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Tab-completion provider for sub-level UUID string arguments. Suggests
 * every loaded sub-level's UUID.
 */
public final class SubLevelUuidArgument {
    public static final SuggestionProvider<CommandSourceStack> SUGGEST_LOADED_UUIDS =
            (context, builder) -> {
                try {
                    Shtreimel mod = Shtreimel.instance();
                    // Flattens each dimension's container into its sub-levels, then turns each
                    // sub-level's UUID into its string form.
                    Stream<String> uuids = mod.registry().snapshot().values().stream()
                            .flatMap(c -> c.getAllSubLevels().stream())
                            .map(SubLevel::getUniqueId)
                            .map(UUID::toString);
                    return SharedSuggestionProvider.suggest(uuids, builder);
                } catch (Throwable ignored) {
                    return builder.buildFuture();
                }
            };

    private SubLevelUuidArgument() {}
}
