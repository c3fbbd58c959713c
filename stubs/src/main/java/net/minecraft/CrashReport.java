// Stand-in for Minecraft's CrashReport: a title, the throwable and categories, rendered as the friendly text
// (including the headers registered through NeoForge's CrashReportCallables).
package net.minecraft;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.CrashReportCallables;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final List<CrashReportCategory> details = new ArrayList<>();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport forThrowable(Throwable exception, String title) {
        return new CrashReport(title, exception);
    }

    public CrashReportCategory addCategory(String name) {
        CrashReportCategory category = new CrashReportCategory(name);
        details.add(category);
        return category;
    }

    public String getFriendlyReport(ReportType type) {
        return getFriendlyReport(type, List.of());
    }

    public String getFriendlyReport(ReportType type, List<String> extraInfo) {
        StringBuilder sb = new StringBuilder();
        type.appendHeader(sb, extraInfo);
        for (String header : CrashReportCallables.headerTexts()) {
            sb.append(header).append('\n');
        }
        // Unlike Minecraft's report, this text has no time line and no system details section.
        sb.append("Description: ").append(title).append("\n\n");
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        sb.append(trace).append('\n');
        sb.append("A detailed walkthrough of the error, its code path and all known details is as follows:\n");
        sb.append("---------------------------------------------------------------------------------------\n\n");
        for (CrashReportCategory category : details) {
            category.getDetails(sb);
            sb.append('\n');
        }
        return sb.toString();
    }
}
