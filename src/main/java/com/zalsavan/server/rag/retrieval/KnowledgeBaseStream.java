/*
 * Exposes a KnowledgeBase as a retrieval stream named tfidf, forwarding each query and result
 * count straight to its search.
 */
package com.zalsavan.server.rag.retrieval;

import com.zalsavan.knowledge.KnowledgeBase;
import com.zalsavan.knowledge.SearchResult;

import java.util.List;
import java.util.Objects;

/**
 * TF-IDF retrieval stream — wraps the existing {@link KnowledgeBase}.
 *
 * @see KnowledgeBase
 */
public final class KnowledgeBaseStream implements RetrievalStream {

    private final KnowledgeBase knowledgeBase;

    public KnowledgeBaseStream(KnowledgeBase knowledgeBase) {
        this.knowledgeBase = Objects.requireNonNull(knowledgeBase);
    }

    @Override
    public String name() {
        return "tfidf";
    }

    @Override
    public List<SearchResult> retrieve(String query, int topK) {
        return knowledgeBase.search(query, topK);
    }

    @Override
    public boolean isAvailable() {
        // While the knowledge base is empty this returns false, and HybridRetriever then skips the
        // stream without querying it.
        return !knowledgeBase.isEmpty();
    }
}
