package com.zalsavan.knowledge;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * An immutable unit of knowledge: an id, its text content and free-form metadata (its "spec").
 *
 * <p>Built with {@link #builder()}; a document built without an id gets a random one.
 */
public final class Document {

    private final String id;
    private final String content;
    private final Map<String, Object> spec;

    private Document(String id, String content, Map<String, Object> spec) {
        this.id = id;
        this.content = content;
        this.spec = Collections.unmodifiableMap(spec);
    }

    /** Starts a new document builder. */
    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    /** All metadata of this document, never null. */
    public Map<String, Object> getSpec() {
        return spec;
    }

    /** One metadata value, or null when absent. */
    public Object getSpec(String key) {
        return spec.get(key);
    }

    @Override
    public String toString() {
        return "Document[id=" + id + ", length=" + content.length() + "]";
    }

    /** Fluent builder for {@link Document}. */
    public static final class Builder {
        private String id;
        private String content = "";
        private final Map<String, Object> spec = new LinkedHashMap<>();

        private Builder() {}

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder content(String content) {
            this.content = Objects.requireNonNull(content, "content");
            return this;
        }

        /** Adds one metadata entry; a null value is ignored. */
        public Builder metadata(String key, Object value) {
            if (key != null && value != null) {
                spec.put(key, value);
            }
            return this;
        }

        /** Adds every entry of the map. */
        public Builder metadata(Map<String, ?> metadata) {
            metadata.forEach(this::metadata);
            return this;
        }

        public Document build() {
            String effectiveId = id == null || id.isBlank() ? UUID.randomUUID().toString() : id;
            return new Document(effectiveId, content, new LinkedHashMap<>(spec));
        }
    }
}
