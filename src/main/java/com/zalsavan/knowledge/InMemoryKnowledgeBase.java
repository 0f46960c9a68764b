/*
 * Keeps three maps in step under the instance's monitor: the documents in insertion order, each
 * document's term counts, and how many documents hold each term. addDocument and remove update all
 * three together, so search can score with no extra pass over the text. For example, with 4
 * documents of which 1 holds "cache", idf is ln(1 + 4/1) ≈ 1.609; a 10-token document with "cache"
 * twice scores 0.2 × 1.609 ≈ 0.322.
 */
package com.zalsavan.knowledge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * In-memory knowledge base ranked by TF-IDF: a document scores the sum, over the query terms it
 * holds, of {@code (count / length) * ln(1 + N / df)}.
 */
public final class InMemoryKnowledgeBase implements KnowledgeBase {

    private final Map<String, Document> documents = new LinkedHashMap<>();
    /**
     * Keyed by document id; each inner map holds one document's term counts, and its values summed
     * give that document's length.
     */
    private final Map<String, Map<String, Integer>> termCounts = new HashMap<>();
    /**
     * Number of documents holding each term; an entry is dropped when its count reaches zero, so
     * no key ever maps to 0.
     */
    private final Map<String, Integer> documentFrequency = new HashMap<>();

    @Override
    public synchronized List<SearchResult> search(String query, int topK) {
        // Distinct, so a term repeated in the query counts once toward a score.
        List<String> queryTerms = tokenize(query).stream().distinct().toList();
        int n = documents.size();
        List<SearchResult> results = new ArrayList<>();
        // An empty base, a query with no tokens of two characters or more, or a non-positive topK
        // gives an empty list.
        if (n == 0 || queryTerms.isEmpty() || topK <= 0) {
            return results;
        }
        for (Document document : documents.values()) {
            Map<String, Integer> counts = termCounts.get(document.getId());
            int length = counts.values().stream().mapToInt(Integer::intValue).sum();
            double score = 0.0;
            for (String term : queryTerms) {
                int count = counts.getOrDefault(term, 0);
                if (count > 0) {
                    // The lookup is non-null here, because count > 0 means this document added the
                    // term to documentFrequency.
                    double idf = Math.log(1.0 + (double) n / documentFrequency.get(term));
                    score += ((double) count / length) * idf;
                }
            }
            // Only documents holding at least one query term are returned.
            if (score > 0) {
                results.add(new SearchResult(document, score));
            }
        }
        // Highest score first; the sort is stable, so equal scores keep the documents' insertion
        // order.
        results.sort(Comparator.<SearchResult>reverseOrder());
        // A copy rather than a subList view, so callers get an independent list.
        return results.size() <= topK ? results : new ArrayList<>(results.subList(0, topK));
    }

    @Override
    public synchronized boolean isEmpty() {
        return documents.isEmpty();
    }

    @Override
    public synchronized int size() {
        return documents.size();
    }

    @Override
    public synchronized void addDocument(Document document) {
        // Clears any earlier document with this id first, so re-adding it does not count its terms
        // twice in documentFrequency.
        remove(document.getId());
        documents.put(document.getId(), document);
        Map<String, Integer> counts = new HashMap<>();
        for (String term : tokenize(document.getContent())) {
            counts.merge(term, 1, Integer::sum);
        }
        termCounts.put(document.getId(), counts);
        // Each distinct term adds one per document, however often it occurs.
        counts.keySet().forEach(term -> documentFrequency.merge(term, 1, Integer::sum));
    }

    @Override
    public synchronized boolean removeDocument(String documentId) {
        return remove(documentId);
    }

    @Override
    public synchronized Optional<Document> getDocument(String documentId) {
        return Optional.ofNullable(documents.get(documentId));
    }

    @Override
    public synchronized void clear() {
        documents.clear();
        termCounts.clear();
        documentFrequency.clear();
    }

    @Override
    public synchronized void replaceDocuments(Collection<String> removeIds, List<Document> add) {
        // A null collection means nothing to remove or add; the whole call holds the monitor, so
        // searches never see it half done.
        if (removeIds != null) {
            removeIds.forEach(this::remove);
        }
        if (add != null) {
            add.forEach(this::addDocument);
        }
    }

    private boolean remove(String documentId) {
        if (documents.remove(documentId) == null) {
            return false;
        }
        for (String term : termCounts.remove(documentId).keySet()) {
            // Returning null removes the mapping once the last document holding the term is gone.
            documentFrequency.computeIfPresent(term, (k, v) -> v <= 1 ? null : v - 1);
        }
        return true;
    }

    /** Lower-case runs of letters, digits and underscores, two characters or longer. */
    private static List<String> tokenize(String text) {
        List<String> terms = new ArrayList<>();
        if (text == null) {
            return terms;
        }
        // For example "Hi, a B2!" gives "hi" and "b2"; "a", and the empty token from leading
        // separators, fail the length check.
        for (String token : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}_]+")) {
            if (token.length() > 1) {
                terms.add(token);
            }
        }
        return terms;
    }
}
