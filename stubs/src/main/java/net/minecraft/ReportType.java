// Stand-in for Minecraft's ReportType: the kind of report (its header line) a CrashReport is written as.
package net.minecraft;

import java.util.List;

public record ReportType(String header, List<String> nuggets) {
    public static final ReportType CRASH = new ReportType("Minecraft Crash Report", List.of("Who set us up the TNT?"));

    public void appendHeader(StringBuilder sb, List<String> extraInfo) {
        sb.append("---- ").append(header).append(" ----\n");
        for (String line : extraInfo) {
            sb.append("// ").append(line).append('\n');
        }
        if (!nuggets.isEmpty()) {
            // Always the first nugget; Minecraft varies it.
            sb.append("// ").append(nuggets.get(0)).append('\n');
        }
        sb.append('\n');
    }
}
