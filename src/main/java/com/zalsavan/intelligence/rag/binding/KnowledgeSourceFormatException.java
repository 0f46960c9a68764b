package com.zalsavan.intelligence.rag.binding;

/**
 * Thrown when file ingestion rejects a knowledge source as a whole, for example a source that is
 * not a FILE source or whose root is missing before the walk starts.
 */
public class KnowledgeSourceFormatException extends RuntimeException {

    public KnowledgeSourceFormatException(String message) {
        super(message);
    }
}
