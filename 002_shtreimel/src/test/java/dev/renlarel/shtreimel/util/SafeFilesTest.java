package dev.renlarel.shtreimel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeFilesTest {

    @TempDir
    Path dir;

    @Test
    void refusesNamesThatLeaveTheFolder() {
        // Separators, dot names, an absolute path, a control character and the empty name must all
        // be refused; the third argument labels the failing case.
        for (String name : new String[] {"../x.json", "a/b.json", "..", ".", "/etc/passwd", "a\\b", "x\n.json", ""}) {
            assertThrows(IllegalArgumentException.class, () -> SafeFiles.resolveManagedChild(dir, name), name);
        }
        assertEquals(dir.resolve("snapshot-1.json"), SafeFiles.resolveManagedChild(dir, "snapshot-1.json"));
    }

    @Test
    void failingWriterLeavesNothingBehind() throws IOException {
        Path target = dir.resolve("snapshot-1.json");
        assertThrows(IOException.class, () -> SafeFiles.atomicWrite(target, temp -> {
            // CREATE_NEW fails if the file exists, so this also checks the writer gets a fresh
            // temp path.
            Files.writeString(temp, "partial", StandardOpenOption.CREATE_NEW);
            throw new IOException("disk full");
        }));
        try (Stream<Path> left = Files.list(dir)) {
            // Neither the target nor the temp file is left.
            assertEquals(0, left.count());
        }
    }

    @Test
    void writesThroughATemporaryFileOntoTheTarget() throws IOException {
        Path target = dir.resolve("snapshot-1.json");
        Files.writeString(target, "old");
        SafeFiles.atomicWrite(target, temp -> {
            // The temp name must not match the snapshot file pattern.
            assertFalse(temp.getFileName().toString().matches("snapshot-.*\\.(json|csv)"));
            Files.writeString(temp, "new", StandardOpenOption.CREATE_NEW);
        });
        assertEquals("new", Files.readString(target));
        try (Stream<Path> left = Files.list(dir)) {
            assertEquals(1, left.count());
        }
    }
}
