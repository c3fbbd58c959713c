// Stand-in for NeoForge FML's CrashReportCallables: holds the crash-report header suppliers mods register.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class CrashReportCallables {
    private static final List<Supplier<String>> HEADERS = new CopyOnWriteArrayList<>();

    private CrashReportCallables() {
    }

    public static void registerHeader(Supplier<String> header) {
        HEADERS.add(header);
    }

    /** The registered headers, evaluated now, in registration order; a failing supplier is left out. */
    public static List<String> headerTexts() {
        List<String> texts = new ArrayList<>();
        for (Supplier<String> header : HEADERS) {
            try {
                String text = header.get();
                if (text != null) {
                    texts.add(text);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return texts;
    }
}
