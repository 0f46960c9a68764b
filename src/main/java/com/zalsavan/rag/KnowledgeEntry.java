package com.zalsavan.rag;

import java.util.Objects;

/**
 * A knowledge source an agent declares and how it uses it. An agent retrieves chat context only
 * from sources it declared with {@link #search}.
 */
public record KnowledgeEntry(KnowledgeSourceConfig source, boolean searchable) {

    public KnowledgeEntry {
        Objects.requireNonNull(source, "source");
    }

    /** Declares a source the agent searches for chat context. */
    public static KnowledgeEntry search(KnowledgeSourceConfig source) {
        return new KnowledgeEntry(source, true);
    }
}
