/*
 * Reconciles a FILE knowledge source against an in-memory manifest and commits the resulting chunk
 * changes to a KnowledgeBase and an optional BM25 stream. Every commit, and every reset of the
 * manifest, runs under one lock. The reconciler returns removed chunk IDs and added chunks. These
 * are swapped into the knowledge base and then mirrored into the stream, and the knowledge base is
 * rolled back if the stream fails. The manifest advances only after a successful commit, so any
 * failed or aborted run keeps the old fingerprints. Progress from ingestion is forwarded as it
 * happens, and per-file and completion events are sent only after the commit.
 */
package com.zalsavan.server.rag;

import com.zalsavan.annotations.Knowledge;
import com.zalsavan.intelligence.rag.binding.FileIngestionService;
import com.zalsavan.intelligence.rag.binding.FileManifest;
import com.zalsavan.intelligence.rag.binding.FileSourceReconciler;
import com.zalsavan.intelligence.rag.binding.KnowledgeSourceFormatException;
import com.zalsavan.knowledge.Document;
import com.zalsavan.knowledge.KnowledgeBase;
import com.zalsavan.rag.KnowledgePaths;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.rag.KnowledgeUnitFormatException;
import com.zalsavan.rag.NormalizedDocumentChunker;
import com.zalsavan.server.rag.retrieval.BM25Stream;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 디렉터리 구조를 탐색하며 파일을 인덱싱하는 서비스.
 * <p>
 * 메모리 내 manifest를 기준으로 소스를 reconcile하여 변경되지 않은 파일의 재인덱싱을 건너뛴다.
 * 제거할 chunk와 추가할 chunk는 {@link KnowledgeBase#replaceDocuments} 한 번으로 교체되며,
 * BM25 스트림 반영이 실패하면 KnowledgeBase를 이전 상태로 되돌린다.
 * </p>
 */
public final class FileIndexer {

    private static final Logger logger = LoggerFactory.getLogger(FileIndexer.class);
    private static final String SERVER_SOURCE_NAME = "server-files";
    /**
     * Read and replaced only under commitLock within this class; volatile makes the latest
     * generation visible to any other thread that reads it.
     */
    private volatile FileManifest manifest = FileManifest.empty();
    private final FileSourceReconciler reconciler;
    private final Object commitLock = new Object();

    /** Creates an indexer with the default ingestion limits. */
    public FileIndexer() {
        this(FileIngestionService.Limits.defaults());
    }

    /** Creates an indexer that enforces the given ingestion limits. */
    public FileIndexer(FileIngestionService.Limits limits) {
        reconciler = new FileSourceReconciler(new FileIngestionService(limits)).withoutOriginals();
    }

    /**
     * 디렉터리를 인덱싱한다.
     *
     * @param rootDir 인덱싱할 디렉터리
     * @param knowledgeBase 대상 KnowledgeBase
     * @param bm25Stream BM25 스트림
     * @param progressCallback 진행 상황 콜백 (nullable)
     * @return 인덱싱 결과
     * @throws IOException 경로가 파일이나 디렉터리가 아닌 경우
     */
    public IndexResult index(
            Path rootDir,
            KnowledgeBase knowledgeBase,
            BM25Stream bm25Stream,
            Consumer<IndexProgress> progressCallback
    ) throws IOException {
        // Normalizes the directory to an absolute path and wraps it as an enabled FILE source
        // named server-files before the common path runs.
        var root = Objects.requireNonNull(rootDir, "rootDir").toAbsolutePath().normalize();
        return index(KnowledgeSourceConfig.file(SERVER_SOURCE_NAME, root.toString()),
                knowledgeBase, bm25Stream, progressCallback);
    }

    /**
     * Reconciles one FILE source and commits the readable files; an aborted walk or a failed
     * commit leaves the previous index untouched.
     */
    public IndexResult index(
            KnowledgeSourceConfig source,
            KnowledgeBase knowledgeBase,
            BM25Stream bm25Stream,
            Consumer<IndexProgress> progressCallback
    ) throws IOException {
        var fileSource = Objects.requireNonNull(source, "source");
        // Each check below throws before anything is walked or locked.
        if (fileSource.type() != Knowledge.Type.FILE) {
            throw new IllegalArgumentException("FileIndexer requires a FILE knowledge source");
        }
        if (!fileSource.enabled()) {
            throw new IllegalArgumentException("FileIndexer requires an enabled FILE source");
        }
        if (fileSource.path().isBlank()) {
            throw new IllegalArgumentException("FileIndexer requires a non-blank FILE source path");
        }
        // fail closed on an unsupported unit/format before walking the source
        NormalizedDocumentChunker.validateUnit(fileSource.unit(), fileSource.format());
        var root = KnowledgePaths.resolve(fileSource.path());
        // With NOFOLLOW_LINKS a symbolic link is neither a directory nor a regular file, so a link
        // given as the root is rejected here.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Not a file or directory: " + root);
        }
        // Serializes whole generations, so two index calls cannot both read the same manifest and
        // commit conflicting replacements.
        synchronized (commitLock) {
            return commitGeneration(root, fileSource, knowledgeBase, bm25Stream, progressCallback);
        }
    }

    private IndexResult commitGeneration(
            Path root,
            KnowledgeSourceConfig source,
            KnowledgeBase knowledgeBase,
            BM25Stream bm25Stream,
            Consumer<IndexProgress> progressCallback
    ) {
        FileSourceReconciler.Reconciled reconciled;
        try {
            // Reconciles against the current manifest; each failure branch below sends one FAILED
            // event with failedFiles 1 and leaves the manifest unchanged. Unit mismatches and
            // IllegalArgumentException propagate, while source rejections and other runtime
            // failures return an empty result.
            reconciled = reconciler.reconcile(source, manifest,
                    progress -> forwardIngestionProgress(progress, progressCallback));
        } catch (KnowledgeUnitFormatException incompatible) {
            // a declared-unit/format mismatch is rethrown rather than reported as a rejected source
            emitProgress(progressCallback, new IndexProgress(0, 0, root.toString(),
                    ProgressStage.FAILED, 0, 1, 0));
            throw incompatible;
        } catch (KnowledgeSourceFormatException rejectedSource) {
            emitProgress(progressCallback, new IndexProgress(0, 0, root.toString(),
                    ProgressStage.FAILED, 0, 1, 0));
            logger.warn("File ingestion rejected source: {} — leaving the previous index untouched", root,
                    rejectedSource);
            return new IndexResult(0, 0);
        } catch (IllegalArgumentException invalidSource) {
            emitProgress(progressCallback, new IndexProgress(0, 0, root.toString(),
                    ProgressStage.FAILED, 0, 1, 0));
            throw invalidSource;
        } catch (RuntimeException e) {
            emitProgress(progressCallback, new IndexProgress(0, 0, root.toString(),
                    ProgressStage.FAILED, 0, 1, 0));
            logger.warn("File ingestion failed for: {} — leaving the previous index untouched", root, e);
            return new IndexResult(0, 0);
        }
        var ingestion = reconciled.result();
        if (reconciled.aborted()) {
            // Math.max guarantees the event reports at least one failure, e.g. an abort with
            // failedFiles 0 still reports 1.
            emitProgress(progressCallback, new IndexProgress(ingestion.candidateFiles(), 0,
                    root.toString(), ProgressStage.FAILED, ingestion.skippedFiles(),
                    Math.max(1, ingestion.failedFiles()), 0));
            logger.warn("File ingestion walk aborted for: {} (failed paths: {}) — leaving the previous index "
                            + "untouched; the next run retries", root, reconciled.failedPaths());
            return new IndexResult(0, 0);
        }
        // An incomplete but not aborted walk still commits; only the readable files' chunk changes
        // are applied.
        if (!ingestion.complete()) {
            logger.warn("File ingestion was incomplete for: {} (failed files: {}) — committing readable "
                    + "files and keeping previous chunks for failures", root, ingestion.failedFiles());
        }

        var replacementIds = reconciled.removedChunkIds();
        var replacements = reconciled.addedChunks().stream()
                .map(FileIndexer::toDocument)
                .toList();
        // The replace runs when chunks change or whole files disappear; when nothing changed, the
        // stores are untouched and only the manifest advances.
        if (!replacementIds.isEmpty() || !replacements.isEmpty()
                || !reconciled.removedFiles().isEmpty()) {
            // Taken before the replace so a rollback can restore the removed chunks; IDs missing
            // from the knowledge base are skipped, so they cannot be restored.
            var displaced = snapshot(knowledgeBase, replacementIds);
            try {
                // roll the knowledge base back if mirroring into the BM25 stream fails
                knowledgeBase.replaceDocuments(replacementIds, replacements);
                try {
                    if (bm25Stream != null) {
                        bm25Stream.replaceDocuments(replacementIds, replacements);
                    }
                } catch (RuntimeException e) {
                    // Inverse swap: with removed [a1, a2] and added [b1], this calls
                    // replaceDocuments([b1], [a1, a2]).
                    knowledgeBase.replaceDocuments(addedIds(replacements), displaced);
                    throw e;
                }
            } catch (RuntimeException e) {
                emitProgress(progressCallback, new IndexProgress(
                        ingestion.candidateFiles(), 0, root.toString(),
                        ProgressStage.FAILED, ingestion.skippedFiles(),
                        ingestion.failedFiles() + 1, 0));
                logger.warn("Index generation commit failed for: {} — leaving the previous "
                        + "index untouched", root, e);
                return new IndexResult(0, 0);
            }
        }

        // Advanced only after both stores accepted the new chunks, so the next run sees these
        // files as unchanged.
        manifest = reconciled.manifest();
        var replacementCounts = new HashMap<String, Integer>();
        for (var added : reconciled.addedChunks()) {
            replacementCounts.merge(
                    normalizeFilePath(Path.of(added.document().origin())), 1, Integer::sum);
        }
        var indexed = 0;
        var committedChunks = 0;
        // Unchanged files are reported first, so their events carry committedChunks 0.
        for (var path : reconciled.unchangedFiles()) {
            indexed++;
            emitProgress(progressCallback, new IndexProgress(
                    ingestion.candidateFiles(), indexed, path, ProgressStage.UNCHANGED,
                    ingestion.skippedFiles(), ingestion.failedFiles(), committedChunks));
        }
        for (var path : reconciled.changedFiles()) {
            indexed++;
            // The lookup expects changedFiles paths in the same normalized absolute form; a path
            // with no entry adds 0.
            committedChunks += replacementCounts.getOrDefault(path, 0);
            emitProgress(progressCallback, new IndexProgress(
                    ingestion.candidateFiles(), indexed, path, ProgressStage.COMMITTED,
                    ingestion.skippedFiles(), ingestion.failedFiles(), committedChunks));
        }
        // The only COMPLETE event of a run, sent after the commit with currentFile "done".
        emitProgress(progressCallback, new IndexProgress(
                ingestion.candidateFiles(), indexed, "done", ProgressStage.COMPLETE,
                ingestion.skippedFiles(), ingestion.failedFiles(), committedChunks));
        if (!reconciled.removedFiles().isEmpty()) {
            logger.debug("Removed {} stale indexed files", reconciled.removedFiles().size());
        }
        // fileCount covers unchanged and changed files; chunkCount counts only chunks added in
        // this run.
        return new IndexResult(indexed, replacements.size());
    }

    private static List<Document> snapshot(KnowledgeBase knowledgeBase, List<String> ids) {
        var documents = new ArrayList<Document>();
        for (var id : ids) {
            knowledgeBase.getDocument(id).ifPresent(documents::add);
        }
        return documents;
    }

    private static List<String> addedIds(List<Document> documents) {
        return documents.stream().map(Document::getId).toList();
    }

    private static Document toDocument(FileIngestionService.IngestedChunk chunk) {
        var builder = Document.builder()
                .id(chunk.document().id())
                .content(chunk.document().content());
        // Only the chunk's metadata map is copied; ID and content come from the chunk's document.
        chunk.metadata().forEach(builder::metadata);
        return builder.build();
    }

    private static void forwardIngestionProgress(
            FileIngestionService.IngestionProgress progress,
            Consumer<IndexProgress> callback
    ) {
        // Ingestion's own COMPLETE is dropped so the post-commit event remains the single
        // COMPLETE.
        if (progress.stage() == FileIngestionService.IngestionStage.COMPLETE) {
            return;
        }
        final ProgressStage stage = switch (progress.stage()) {
            case DISCOVERED -> ProgressStage.DISCOVERED;
            case SKIPPED -> ProgressStage.SKIPPED;
            case FAILED -> ProgressStage.FAILED;
            // Ingested files are reported as NORMALIZED; indexedFiles and committedChunks stay 0
            // because nothing is committed yet.
            case INGESTED -> ProgressStage.NORMALIZED;
            // The early return keeps this branch from running; the switch expression still must
            // cover every constant.
            case COMPLETE -> throw new AssertionError("complete handled above");
        };
        emitProgress(callback, new IndexProgress(
                progress.candidateFiles(), 0, progress.currentFile(), stage,
                progress.skippedFiles(), progress.failedFiles(), 0));
    }

    private static void emitProgress(Consumer<IndexProgress> callback, IndexProgress progress) {
        // A null callback silently drops every event.
        if (callback != null) {
            callback.accept(progress);
        }
    }

    private static String normalizeFilePath(Path file) {
        return file.toAbsolutePath().normalize().toString();
    }

    /**
     * 모든 해시 인덱스를 초기화한다 (전체 재인덱싱 강제).
     */
    public void clearHashes() {
        // Taken under commitLock so a running commit cannot overwrite the reset with its own
        // manifest.
        synchronized (commitLock) {
            manifest = FileManifest.empty();
        }
    }

    void invalidateFingerprints() {
        synchronized (commitLock) {
            // Derives a new manifest from the current one; the lock keeps the derive-and-store
            // from interleaving with a commit.
            manifest = manifest.invalidated();
        }
    }

    /**
     * 인덱싱 결과.
     *
     * @param fileCount 인덱싱된 파일 수
     * @param chunkCount 생성된 청크 수
     */
    public record IndexResult(int fileCount, int chunkCount) {}

    /**
     * Stage of a file-ingestion progress event.
     */
    public enum ProgressStage {
        /**
         * Ingestion emits DISCOVERED, SKIPPED, FAILED and NORMALIZED; the commit emits UNCHANGED,
         * COMMITTED and COMPLETE, and FAILED when a run stops.
         */
        DISCOVERED, SKIPPED, FAILED, NORMALIZED, UNCHANGED, COMMITTED, COMPLETE
    }

    /**
     * 인덱싱 진행 상황.
     *
     * @param totalFiles 총 파일 수
     * @param indexedFiles 인덱싱 완료 파일 수
     * @param currentFile 현재 처리 중인 파일
     */
    public record IndexProgress(
            int totalFiles,
            int indexedFiles,
            String currentFile,
            ProgressStage stage,
            int skippedFiles,
            int failedFiles,
            int committedChunks
    ) {
        public IndexProgress(int totalFiles, int indexedFiles, String currentFile) {
            // Shorthand that reports NORMALIZED with zero skipped, failed and committed counts.
            this(totalFiles, indexedFiles, currentFile, ProgressStage.NORMALIZED, 0, 0, 0);
        }
    }
}
