package com.zalsavan.knowledge;

import java.util.Objects;

/**
 * A document found by a search, with its relevance score. Ordered by score, lowest first, so a
 * reverse-order sort puts the best match first.
 */
public final class SearchResult implements Comparable<SearchResult> {

    private final Document document;
    private final double score;

    public SearchResult(Document document, double score) {
        this.document = Objects.requireNonNull(document, "document");
        this.score = score;
    }

    public Document getDocument() {
        return document;
    }

    public double getScore() {
        return score;
    }

    public String getDocumentId() {
        return document.getId();
    }

    public String getContent() {
        return document.getContent();
    }

    @Override
    public int compareTo(SearchResult other) {
        return Double.compare(score, other.score);
    }

    @Override
    public String toString() {
        return "SearchResult[" + document.getId() + ", score=" + score + "]";
    }
}
