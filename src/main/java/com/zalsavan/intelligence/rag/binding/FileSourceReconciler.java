package com.zalsavan.intelligence.rag.binding;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.intelligence.rag.binding.FileIngestionService.IngestedChunk;
import com.zalsavan.intelligence.rag.binding.FileIngestionService.IngestionProgress;
import com.zalsavan.intelligence.rag.binding.FileIngestionService.IngestionResult;
import com.zalsavan.intelligence.rag.binding.FileIngestionService.IngestionStage;
import com.zalsavan.rag.KnowledgePaths;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.NormalizedDocumentChunker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares a FILE source on disk with the {@link FileManifest} of its last commit and works out
 * which chunks to add and which chunk ids to remove.
 *
 * <p>A file whose fingerprint matches the manifest is unchanged and is not chunked again. A new or
 * changed file is chunked, replacing its previous chunk ids. A manifest file under the source root
 * that is gone, or is now skipped, is removed with its chunks. A file that fails to read keeps its
 * previous entry and chunks. Manifest files outside the source root are carried over untouched.
 * Nothing here writes to a store; the caller commits the result and then adopts
 * {@link Reconciled#manifest()}.</p>
 */
public final class FileSourceReconciler {

    private static final Logger logger = LoggerFactory.getLogger(FileSourceReconciler.class);

    private final FileIngestionService ingestion;
    private final boolean keepOriginals;

    /** Creates a reconciler whose manifest keeps each file's original text. */
    public FileSourceReconciler(FileIngestionService ingestion) {
        this(ingestion, true);
    }

    private FileSourceReconciler(FileIngestionService ingestion, boolean keepOriginals) {
        this.ingestion = Objects.requireNonNull(ingestion, "ingestion");
        this.keepOriginals = keepOriginals;
    }

    /** A reconciler over the same ingestion service whose manifest does not keep original text. */
    public FileSourceReconciler withoutOriginals() {
        return new FileSourceReconciler(ingestion, false);
    }

    /**
     * The outcome of one reconcile. File lists hold absolute normalized path strings.
     *
     * @param result the run's counts
     * @param aborted whether the walk could not finish; then nothing is added or removed and
     *                {@code manifest} is the one passed in
     * @param failedPaths paths that failed to walk or read
     * @param addedChunks chunks of new and changed files
     * @param removedChunkIds previous chunk ids of changed, removed and now-skipped files
     * @param unchangedFiles files whose fingerprint matched the manifest
     * @param changedFiles new and changed files
     * @param removedFiles manifest files that are gone or now skipped
     * @param manifest the manifest to adopt once the change is committed
     */
    public record Reconciled(
            IngestionResult result,
            boolean aborted,
            List<String> failedPaths,
            List<IngestedChunk> addedChunks,
            List<String> removedChunkIds,
            List<String> unchangedFiles,
            List<String> changedFiles,
            List<String> removedFiles,
            FileManifest manifest
    ) {
        public Reconciled {
            Objects.requireNonNull(result, "result");
            Objects.requireNonNull(manifest, "manifest");
            failedPaths = List.copyOf(failedPaths);
            addedChunks = List.copyOf(addedChunks);
            removedChunkIds = List.copyOf(removedChunkIds);
            unchangedFiles = List.copyOf(unchangedFiles);
            changedFiles = List.copyOf(changedFiles);
            removedFiles = List.copyOf(removedFiles);
        }
    }

    /**
     * Reconciles a FILE source against {@code manifest}, reporting progress as files are found,
     * skipped, failed and ingested, then once as COMPLETE.
     *
     * @param progress progress listener (nullable)
     * @throws KnowledgeSourceFormatException when the source is not a FILE source, has a blank
     *                                        path, or its root is not a file or directory
     * @throws com.zalsavan.rag.KnowledgeUnitFormatException for an unsupported unit/format
     */
    public Reconciled reconcile(
            KnowledgeSourceConfig source,
            FileManifest manifest,
            Consumer<IngestionProgress> progress
    ) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(manifest, "manifest");
        Consumer<IngestionProgress> listener = progress == null ? p -> { } : progress;
        if (source.type() != Knowledge.Type.FILE) {
            throw new KnowledgeSourceFormatException("Not a FILE source: " + source.name());
        }
        if (source.path().isBlank()) {
            throw new KnowledgeSourceFormatException("FILE source has a blank path: " + source.name());
        }
        NormalizedDocumentChunker.validateUnit(source.unit(), source.format());
        Path root = KnowledgePaths.resolve(source.path());

        var walk = ingestion.walk(root, listener);
        int candidates = walk.files().size();
        if (!walk.complete()) {
            // Nothing is added or removed, and the manifest stays, so the next run retries.
            return new Reconciled(
                    new IngestionResult(candidates, 0, walk.failedPaths().size(), false),
                    true, walk.failedPaths(), List.of(), List.of(), List.of(), List.of(), List.of(),
                    manifest);
        }

        Map<String, FileManifest.Entry> next = new HashMap<>();
        Set<String> seen = new HashSet<>();
        List<String> failedPaths = new ArrayList<>();
        List<IngestedChunk> addedChunks = new ArrayList<>();
        List<String> removedChunkIds = new ArrayList<>();
        List<String> unchangedFiles = new ArrayList<>();
        List<String> changedFiles = new ArrayList<>();
        List<String> removedFiles = new ArrayList<>();
        int skipped = 0;
        int failed = 0;

        for (Path file : walk.files()) {
            String key = file.toAbsolutePath().normalize().toString();
            seen.add(key);
            FileManifest.Entry previous = manifest.entry(key);
            var read = ingestion.read(file);
            switch (read.stage()) {
                case SKIPPED -> {
                    skipped++;
                    if (previous != null) {
                        removedFiles.add(key);
                        removedChunkIds.addAll(previous.chunkIds());
                    }
                }
                case FAILED -> {
                    failed++;
                    failedPaths.add(key);
                    if (previous != null) {
                        next.put(key, previous);
                    }
                }
                case INGESTED -> {
                    if (previous != null && read.fingerprint().equals(previous.fingerprint())) {
                        // Not chunked again and not reported as INGESTED; the caller reports it
                        // as unchanged.
                        unchangedFiles.add(key);
                        next.put(key, previous);
                        continue;
                    }
                    var chunks = ingestion.chunk(file, read.text());
                    if (previous != null) {
                        removedChunkIds.addAll(previous.chunkIds());
                    }
                    addedChunks.addAll(chunks);
                    changedFiles.add(key);
                    next.put(key, new FileManifest.Entry(read.fingerprint(),
                            chunks.stream().map(chunk -> chunk.document().id()).toList(),
                            keepOriginals ? read.text() : null));
                }
                default -> throw new IllegalStateException("Unexpected read stage: " + read.stage());
            }
            listener.accept(new IngestionProgress(read.stage(), candidates, key, skipped, failed));
        }

        for (String file : manifest.files()) {
            if (seen.contains(file)) {
                continue;
            }
            if (Path.of(file).startsWith(root)) {
                removedFiles.add(file);
                removedChunkIds.addAll(manifest.entry(file).chunkIds());
            } else {
                // Another root's files stay until that root is reconciled again.
                next.put(file, manifest.entry(file));
            }
        }

        listener.accept(new IngestionProgress(IngestionStage.COMPLETE, candidates, root.toString(),
                skipped, failed));
        logger.debug("Reconciled {}: {} unchanged, {} changed, {} removed, {} skipped, {} failed",
                root, unchangedFiles.size(), changedFiles.size(), removedFiles.size(), skipped, failed);
        return new Reconciled(
                new IngestionResult(candidates, skipped, failed, failed == 0),
                false, failedPaths, addedChunks, removedChunkIds, unchangedFiles, changedFiles,
                removedFiles, new FileManifest(next));
    }
}
