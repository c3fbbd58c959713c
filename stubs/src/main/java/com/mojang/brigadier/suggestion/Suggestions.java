// Stand-in for Brigadier's Suggestions: the completions offered for the text being typed.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public List<Suggestion> getList() { return suggestions; }

    /** The suggested texts, in order. */
    public List<String> texts() {
        return suggestions.stream().map(Suggestion::getText).toList();
    }

    public static CompletableFuture<Suggestions> emptyFuture() { return CompletableFuture.completedFuture(EMPTY); }

    /** Merges suggestions (each widened to the overall range), dropping duplicates and sorting case-insensitively. */
    public static Suggestions create(String command, Collection<Suggestion> all) {
        if (all.isEmpty()) {
            return EMPTY;
        }
        int start = all.stream().mapToInt(s -> s.getRange().getStart()).min().getAsInt();
        int end = all.stream().mapToInt(s -> s.getRange().getEnd()).max().getAsInt();
        StringRange range = StringRange.between(start, end);
        Map<String, Suggestion> unique = new LinkedHashMap<>();
        for (Suggestion s : all) {
            String text = command.substring(start, s.getRange().getStart()) + s.getText() + command.substring(s.getRange().getEnd(), end);
            unique.putIfAbsent(text, new Suggestion(range, text));
        }
        List<Suggestion> sorted = new ArrayList<>(unique.values());
        // Brigadier sorts by compareToIgnoreCase alone; here exact text breaks ties between texts
        // differing only in case.
        sorted.sort(Comparator.comparing((Suggestion s) -> s.getText().toLowerCase()).thenComparing(Suggestion::getText));
        return new Suggestions(sorted);
    }
}
