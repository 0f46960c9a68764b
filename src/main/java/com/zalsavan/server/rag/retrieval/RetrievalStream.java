package com.zalsavan.server.rag.retrieval;

import com.zalsavan.knowledge.SearchResult;

import java.util.List;

/**
 * A single retrieval stream that can be fused into hybrid retrieval.
 *
 * @see BM25Stream
 * @see KnowledgeBaseStream
 */
public interface RetrievalStream {

    /** Returns a short identifier for this stream (e.g., "tfidf", "bm25"). */
    String name();

    /**
     * Retrieve top-K results for the given query.
     *
     * @param query search query string
     * @param topK  maximum number of results to return
     * @return results sorted by relevance score (highest first)
     */
    List<SearchResult> retrieve(String query, int topK);

    /** Returns true if this stream is ready for retrieval. */
    default boolean isAvailable() {
        // Streams without a readiness check are always queried. HybridRetriever skips a stream
        // only when this returns false.
        return true;
    }
}
