package com.zalsavan.intelligence.rag.binding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable record of what a FILE source last committed: per file (absolute normalized path) the
 * fingerprint of its bytes and the ids of the chunks committed for it.
 */
public final class FileManifest {

    private static final FileManifest EMPTY = new FileManifest(Map.of());

    private final Map<String, Entry> entries;

    FileManifest(Map<String, Entry> entries) {
        this.entries = Map.copyOf(entries);
    }

    /** A manifest with no files, so every file found is new. */
    public static FileManifest empty() {
        return EMPTY;
    }

    /**
     * The same files and chunk ids with every fingerprint cleared, so the next run treats each
     * file as changed and replaces its chunks by id.
     */
    public FileManifest invalidated() {
        Map<String, Entry> cleared = new HashMap<>();
        entries.forEach((file, entry) ->
                cleared.put(file, new Entry(null, entry.chunkIds(), entry.original())));
        return new FileManifest(cleared);
    }

    /** The entry for a file, or null when the file is not in the manifest. */
    Entry entry(String file) {
        return entries.get(file);
    }

    Set<String> files() {
        return entries.keySet();
    }

    /**
     * One committed file.
     *
     * @param fingerprint SHA-256 of the file's bytes, or null when invalidated
     * @param chunkIds ids of the chunks committed for the file
     * @param original the file's text, or null when the reconciler does not keep originals
     */
    record Entry(String fingerprint, List<String> chunkIds, String original) {
        Entry {
            chunkIds = List.copyOf(Objects.requireNonNull(chunkIds, "chunkIds"));
        }
    }
}
