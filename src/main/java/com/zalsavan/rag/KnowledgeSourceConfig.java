package com.zalsavan.rag;

import com.zalsavan.annotations.Knowledge;

import java.util.Objects;

/**
 * One knowledge source: its name, kind, whether it is enabled, the path it reads (blank for
 * memory sources), and the chunking unit and document format its documents are split by.
 */
public record KnowledgeSourceConfig(
        String name,
        Knowledge.Type type,
        boolean enabled,
        String path,
        String unit,
        String format
) {
    public KnowledgeSourceConfig {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(type, "type");
        path = path == null ? "" : path;
    }

    /** An enabled FILE source over {@code path}, chunked by lines of text. */
    public static KnowledgeSourceConfig file(String name, String path) {
        return new KnowledgeSourceConfig(name, Knowledge.Type.FILE, true, path,
                NormalizedDocumentChunker.UNIT_LINES, NormalizedDocumentChunker.FORMAT_TEXT);
    }

    /** An enabled in-memory source. */
    public static KnowledgeSourceConfig memory(String name) {
        return new KnowledgeSourceConfig(name, Knowledge.Type.MEMORY, true, "",
                NormalizedDocumentChunker.UNIT_LINES, NormalizedDocumentChunker.FORMAT_TEXT);
    }
}
