/*
 * Checks incremental indexing through RagService: each indexDirectory run reports per-file
 * progress events, ending in COMPLETE. Unchanged files are reported UNCHANGED without new chunks,
 * and edited files have their chunks replaced. Deleted, binary and oversized files drop out, and
 * clear resets both data and change tracking. JUnit builds a fresh instance per test, so each test
 * starts with a new service and a temp dir holding three small one-chunk files.
 */
package com.zalsavan.server.rag;

import static com.zalsavan.server.rag.FileIndexer.ProgressStage.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zalsavan.server.rag.FileIndexer.IndexProgress;
import com.zalsavan.server.rag.FileIndexer.ProgressStage;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class FileIndexerTest {

    @TempDir Path dir;
    private final RagService rag = new RagService();
    private final List<IndexProgress> events = new ArrayList<>();
    /**
     * Keys are bare file names, so sub/c.java appears as c.java.
     */
    private static final Map<String, ProgressStage> ALL_NEW =
            Map.of("a.txt", COMMITTED, "b.md", COMMITTED, "c.java", COMMITTED);

    @BeforeEach
    void files() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "apple banana\n");
        Files.writeString(dir.resolve("b.md"), "cherry grape\n");
        Files.createDirectories(dir.resolve("sub"));
        // A file in a subdirectory checks that indexing recurses.
        Files.writeString(dir.resolve("sub/c.java"), "class Lemon {}\n");
    }

    /** Indexes; returns file name -> UNCHANGED/COMMITTED/SKIPPED stage of this run. */
    private Map<String, ProgressStage> index() throws Exception {
        // Clearing first makes the last event this run's own COMPLETE, and the map holds only this
        // run's stages; a later event for the same name overwrites an earlier one.
        events.clear();
        rag.indexDirectory(dir, events::add);
        assertEquals(COMPLETE, events.getLast().stage());
        Map<String, ProgressStage> stages = new TreeMap<>();
        events.stream().filter(e -> Set.of(UNCHANGED, COMMITTED, SKIPPED).contains(e.stage()))
                .forEach(e -> stages.put(Path.of(e.currentFile()).getFileName().toString(), e.stage()));
        return stages;
    }

    private boolean found(String word) {
        // The content check matters because a non-empty result list alone does not prove the word
        // is indexed.
        return rag.search(word, 5).stream().anyMatch(r -> r.getContent().contains(word));
    }

    private void assertCounts(int files, int chunks) {
        assertEquals(files, rag.getStatus().fileCount());
        assertEquals(chunks, rag.getStatus().chunkCount());
    }

    @Test
    void reindexWithNothingChangedReportsUnchangedAndKeepsCounts() throws Exception {
        assertEquals(ALL_NEW, index());
        assertCounts(3, 3);
        assertEquals(Map.of("a.txt", UNCHANGED, "b.md", UNCHANGED, "c.java", UNCHANGED), index());
        // committedChunks on the final event is zero, so the second run wrote nothing.
        assertEquals(0, events.getLast().committedChunks());
        assertCounts(3, 3);
        // A single hit for apple shows reindexing did not append copies.
        assertEquals(1, rag.search("apple", 5).size(), "no duplicate chunks");
    }

    @Test
    void editedFileReplacesItsChunksAndDeletedFileDropsThem() throws Exception {
        // Forty filler lines plus one push a.txt into two chunks, giving 2 + 1 + 1 = 4.
        Files.writeString(dir.resolve("a.txt"), "filler\n".repeat(40) + "apple banana\n"); // 2 chunks
        index();
        assertCounts(3, 4);
        // Back to one line, a.txt drops to one chunk (3 in total) and its old apple chunk is gone.
        Files.writeString(dir.resolve("a.txt"), "mango banana\n");
        assertEquals(Map.of("a.txt", COMMITTED, "b.md", UNCHANGED, "c.java", UNCHANGED), index());
        assertFalse(found("apple"));
        assertTrue(found("mango"));
        assertCounts(3, 3);

        // Deleting b.md removes its file and its one chunk: 2 files, 2 chunks.
        Files.delete(dir.resolve("b.md"));
        index();
        assertFalse(found("cherry"));
        assertCounts(2, 2);
    }

    @Test
    void binaryAndOversizedFilesAreNotIndexed() throws Exception {
        // A NUL byte marks bin.dat as binary; big.txt is 150000 × 7 = 1,050,000 bytes, above 1 MiB
        // (1,048,576).
        Files.write(dir.resolve("bin.dat"), "kiwi\0kiwi".getBytes());
        Files.writeString(dir.resolve("big.txt"), "papaya ".repeat(150_000)); // > 1 MiB
        Map<String, ProgressStage> stages = index();
        assertEquals(SKIPPED, stages.get("bin.dat"));
        assertEquals(SKIPPED, stages.get("big.txt"));
        assertFalse(found("kiwi") || found("papaya"));
        assertCounts(3, 3);

        // A file that was indexed and then turns binary loses its old chunks rather than keeping
        // stale ones.
        Files.write(dir.resolve("a.txt"), "apple\0".getBytes()); // an indexed file turns binary
        index();
        assertFalse(found("apple"));
        assertCounts(2, 2);
    }

    @Test
    void clearThenReindexIngestsEverythingAgain() throws Exception {
        index();
        // clear also resets change tracking, so the next run reports every file COMMITTED again.
        rag.clear();
        assertEquals(IndexStatus.EMPTY, rag.getStatus());
        assertFalse(found("apple"));
        assertEquals(ALL_NEW, index());
        assertTrue(found("apple") && found("cherry") && found("Lemon"));
        assertCounts(3, 3);
    }
}
