package com.zalsavan.knowledge;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** A searchable store of {@link Document}s. */
public interface KnowledgeBase {

    /** The best {@code topK} matches for the query, best first. */
    List<SearchResult> search(String query, int topK);

    boolean isEmpty();

    int size();

    /** Adds a document, replacing any document with the same id. */
    void addDocument(Document document);

    /** Removes a document; returns whether it was present. */
    boolean removeDocument(String documentId);

    Optional<Document> getDocument(String documentId);

    void clear();

    /**
     * Removes the documents with the given ids, then adds the given documents, as one step that
     * searches never observe half done.
     */
    void replaceDocuments(Collection<String> removeIds, List<Document> add);
}
