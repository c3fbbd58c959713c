// Stand-in for Minecraft's CrashReportCategory: a titled section of named details in a crash report.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashReportCategory {
    private final String title;
    private final Map<String, String> details = new LinkedHashMap<>();

    public CrashReportCategory(String title) { this.title = title; }

    public CrashReportCategory setDetail(String name, Object value) {
        // Null becomes "null"; Minecraft writes "~~NULL~~".
        details.put(name, String.valueOf(value));
        return this;
    }

    public Map<String, String> getDetails() { return details; }

    public void getDetails(StringBuilder sb) {
        sb.append("-- ").append(title).append(" --\nDetails:\n");
        details.forEach((k, v) -> sb.append('\t').append(k).append(": ").append(v).append('\n'));
    }
}
