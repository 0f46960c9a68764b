package com.zalsavan.rag;

import com.zalsavan.knowledge.SearchResult;

import java.util.List;
import java.util.Locale;

/** Renders retrieved documents into a block of prompt text. */
public final class RetrievedContextRenderer {

    private RetrievedContextRenderer() {}

    /**
     * Renders the results as numbered passages, each with its source file (when known) and score;
     * no results give an empty string.
     */
    public static String render(String query, List<SearchResult> results) {
        if (results == null || results.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder("Retrieved context for \"")
                .append(query).append("\":\n");
        int n = 1;
        for (SearchResult result : results) {
            Object file = result.getDocument().getSpec("file");
            out.append("\n[").append(n++).append("] ")
                    .append(file != null ? file : result.getDocumentId())
                    .append(String.format(Locale.ROOT, " (score %.4f)%n", result.getScore()))
                    .append(result.getContent().strip()).append('\n');
        }
        return out.toString();
    }
}
