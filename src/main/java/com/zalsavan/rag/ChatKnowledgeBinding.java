package com.zalsavan.rag;

import com.zalsavan.knowledge.KnowledgeBase;
import com.zalsavan.knowledge.SearchResult;

import java.util.List;
import java.util.Objects;

/**
 * Binds a knowledge base to an agent's chat under a source name: each chat turn the agent
 * retrieves the {@code topK} best matches for the user message and puts them in its prompt.
 */
public record ChatKnowledgeBinding(String agentId, String source, int topK, KnowledgeBase knowledgeBase) {

    public ChatKnowledgeBinding {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(knowledgeBase, "knowledgeBase");
        if (topK <= 0) {
            throw new IllegalArgumentException("topK must be positive: " + topK);
        }
    }

    /** A binding that searches the live knowledge base, so later changes to it are seen. */
    public static ChatKnowledgeBinding live(String agentId, String source, int topK,
                                            KnowledgeBase knowledgeBase) {
        return new ChatKnowledgeBinding(agentId, source, topK, knowledgeBase);
    }

    /** The best matches for a query. */
    public List<SearchResult> search(String query) {
        return knowledgeBase.search(query, topK);
    }
}
