package com.zalsavan.rag;

/** Thrown when a knowledge source declares a chunking unit and format pair that is not supported. */
public class KnowledgeUnitFormatException extends IllegalArgumentException {

    public KnowledgeUnitFormatException(String message) {
        super(message);
    }
}
