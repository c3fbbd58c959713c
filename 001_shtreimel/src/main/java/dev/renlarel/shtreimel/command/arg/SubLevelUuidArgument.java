package dev.renlarel.shtreimel.command.arg;

import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.renlarel.shtreimel.Shtreimel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Suggestion helpers for arguments that pick a loaded sub-level by its UUID.
 */
public final class SubLevelUuidArgument {
    /**
     * Suggests the UUIDs (as strings) of all loaded sub-levels. Suggests nothing if the
     * registry cannot be read.
     */
    public static final SuggestionProvider<CommandSourceStack> SUGGEST_LOADED_UUIDS =
        (ctx, builder) -> {
            // The stream is built and consumed inside the try, so a failure while walking
            // containers or sub-levels also lands in the catch below.
            try {
                Stream<String> uuids = Shtreimel.instance().registry().getContainers().values()
                    .stream()
                    .flatMap(c -> c.getAllSubLevels().stream())
                    .map(SubLevel::getUniqueId)
                    .map(UUID::toString);
                return SharedSuggestionProvider.suggest(uuids, builder);
            } catch (Throwable t) {
                // Completing with an empty suggestion list keeps tab completion working when the
                // registry is unavailable.
                return builder.buildFuture();
            }
        };

    private SubLevelUuidArgument() {}
}
