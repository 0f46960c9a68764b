/*
 * Checks BM25 keyword ranking and expiry, plus HybridRetriever fusion across streams with a cap of
 * three chunks per file. fixed() builds streams that return preset ids. Each id's file metadata
 * comes from its first letter, so file grouping can be tested without real content.
 */
package com.zalsavan.server.rag.retrieval;

import static org.junit.jupiter.api.Assertions.*;

import com.zalsavan.knowledge.*;
import java.time.Duration;
import java.util.*;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class RetrievalTest {

    private static Document doc(String id, String content, String file) {
        return Document.builder().id(id).content(content).metadata("file", file).build();
    }

    private static List<String> ids(List<SearchResult> results) {
        return results.stream().map(SearchResult::getDocumentId).toList();
    }

    /** A stream answering every query with these ids in order; an id's first letter is its file. */
    private static RetrievalStream fixed(String... ids) {
        return new RetrievalStream() {
            public String name() { return "fixed"; }
            public List<SearchResult> retrieve(String query, int topK) {
                // Every result scores 1, so only list order carries rank into the fusion.
                return Stream.of(ids).map(id -> new SearchResult(doc(id, "", id.substring(0, 1)), 1)).toList();
            }
        };
    }

    @Test
    void bm25RanksMoreAndRarerHitsFirstAndIgnoresStopWords() {
        BM25Stream bm25 = new BM25Stream();
        bm25.addDocument(doc("once", "alpha filler words here", null));
        bm25.addDocument(doc("twice", "alpha alpha filler here", null));
        bm25.addDocument(doc("rare", "zebra filler words here", null));
        bm25.addDocument(doc("common", "alpha other words here", null));
        bm25.addDocument(doc("stop", "the is of and with", null));

        List<String> alpha = ids(bm25.retrieve("alpha", 10));
        assertEquals("twice", alpha.getFirst(), "more hits rank first");
        assertEquals(Set.of("twice", "once", "common"), Set.copyOf(alpha));
        assertEquals("rare", ids(bm25.retrieve("alpha zebra", 10)).getFirst(),
                "a rare term outweighs a common one");
        assertEquals(List.of(), bm25.retrieve("the is of", 10));
        assertEquals(List.of("rare"), ids(bm25.retrieve("the zebra of", 10)));
    }

    @Test
    void bm25KeepsADocumentReaddedAfterItExpired() throws InterruptedException {
        // Entries expire after 500 ms; the second add comes after the first has expired. The
        // removal of the expired entry must not take out the re-added one.
        BM25Stream bm25 = new BM25Stream(10, Duration.ofMillis(500));
        bm25.addDocument(doc("otter", "otter floats", null));
        Thread.sleep(700);
        bm25.addDocument(doc("otter", "otter floats", null));
        Thread.sleep(100); // the expiry's removal listener runs asynchronously
        assertEquals(List.of("otter"), ids(bm25.retrieve("otter", 10)));
    }

    @Test
    void hybridFusesStreamsAndCapsThreeChunksPerFile() {
        HybridRetriever fused = HybridRetriever.builder()
                .stream(fixed("x", "both")).stream(fixed("y", "both")).build();
        // x and y each rank first in one stream, but "both" appears in two streams and its fused
        // score wins.
        assertEquals("both", ids(fused.retrieve("q", 3)).getFirst(), "found by both streams ranks first");

        HybridRetriever capped = HybridRetriever.builder()
                .stream(fixed("a1", "a2", "a3", "a4", "a5", "b1", "b2")).build();
        // a4 and a5 are dropped by the per-file cap and b1, b2 fill the slots; with topK 4 the
        // capped list is then cut to a1, a2, a3, b1.
        assertEquals(List.of("a1", "a2", "a3", "b1", "b2"), ids(capped.retrieve("q", 5)));
        assertEquals(List.of("a1", "a2", "a3", "b1"), ids(capped.retrieve("q", 4)));
    }
}
