package com.zalsavan.server.rag.retrieval;

import com.zalsavan.knowledge.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fuses multiple retrieval streams using Reciprocal Rank Fusion (RRF).
 *
 * <p>Usage:
 * <pre>
 *   HybridRetriever fused = HybridRetriever.builder()
 *       .stream(new KnowledgeBaseStream(kb), 0.3)
 *       .stream(new BM25Stream(), 0.4)
 *       .build();
 *
 *   List<SearchResult> results = fused.retrieve("config.json", 5);
 * </pre>
 *
 * @see RetrievalStream
 */
public final class HybridRetriever {

    private static final Logger logger = LoggerFactory.getLogger(HybridRetriever.class);

    /** RRF k parameter — controls the impact of higher-ranked results. */
    private static final int RRF_K = 60;

    /** Max chunks from same file to avoid file dominance in RAG context. */
    private static final int MAX_PER_FILE = 3;

    private final List<WeightedStream> streams;

    private HybridRetriever(List<WeightedStream> streams) {
        // Copied so that later builder calls cannot change a retriever that is already built.
        this.streams = List.copyOf(streams);
    }

    /**
     * Retrieves results from all streams and fuses them via RRF.
     *
     * @param query the search query
     * @param topK  number of results to return
     * @return fused, deduplicated results sorted by RRF score
     */
    public List<SearchResult> retrieve(String query, int topK) {
        Map<String, Double> fusedScores = new HashMap<>();
        Map<String, SearchResult> docMap = new HashMap<>();

        for (WeightedStream ws : streams) {
            try {
                // Unavailable streams are skipped and add nothing to the fused scores.
                if (!ws.stream.isAvailable()) {
                    continue;
                }
                // Retrieve more candidates than topK to fuse effectively
                List<SearchResult> results = ws.stream.retrieve(query, topK * 2);
                for (int rank = 0; rank < results.size(); rank++) {
                    SearchResult sr = results.get(rank);
                    String docId = sr.getDocument().getId();

                    // RRF: score = weight / (k + rank), rank starting at 1
                    double rrfScore = ws.weight / (RRF_K + rank + 1);
                    fusedScores.merge(docId, rrfScore, Double::sum);
                    // The first stream to return an id supplies the document, and its stream score
                    // is replaced by the fused score below.
                    docMap.putIfAbsent(docId, sr);
                }
            } catch (Exception e) {
                logger.warn("Retrieval stream {} failed: {}",
                        ws.stream.getClass().getName(), e.getMessage());
            }
        }

        // Sort by fused score descending
        List<Map.Entry<String, Double>> sorted = fusedScores.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .toList();

        // Build results with diversity (MAX_PER_FILE per source file)
        List<SearchResult> diversified = new ArrayList<>();
        Map<String, Integer> fileCounts = new HashMap<>();

        for (Map.Entry<String, Double> entry : sorted) {
            if (diversified.size() >= topK) {
                break;
            }
            SearchResult sr = docMap.get(entry.getKey());
            if (sr == null) {
                continue;
            }

            // A chunk without a "file" spec is keyed by its own id, so it counts as its own file
            // and is never capped.
            Object file = sr.getDocument().getSpec("file");
            String fileKey = file != null ? file.toString() : entry.getKey();
            int count = fileCounts.getOrDefault(fileKey, 0);
            // Capped chunks do not use up topK, so a lower-ranked chunk from another file can take
            // the slot.
            if (count >= MAX_PER_FILE) {
                continue;
            }

            // Create new SearchResult with fused score
            diversified.add(new SearchResult(sr.getDocument(), entry.getValue()));
            fileCounts.put(fileKey, count + 1);
        }

        return diversified;
    }

    /** Fluent builder for HybridRetriever. */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for fluent HybridRetriever construction.
     */
    public static final class Builder {

        private final List<WeightedStream> streams = new ArrayList<>();

        /**
         * Streams are queried in the order they are added, and that order decides which stream's
         * SearchResult is kept for a shared id.
         */
        public Builder stream(RetrievalStream stream, double weight) {
            streams.add(new WeightedStream(Objects.requireNonNull(stream), weight));
            return this;
        }

        public Builder stream(RetrievalStream stream) {
            return stream(stream, 1.0);
        }

        public HybridRetriever build() {
            if (streams.isEmpty()) {
                throw new IllegalStateException("At least one retrieval stream required");
            }
            return new HybridRetriever(streams);
        }
    }

    private record WeightedStream(RetrievalStream stream, double weight) {}
}
