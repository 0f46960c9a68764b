/*
 * Splits source text into knowledge Documents. Input is first checked against a 16777216 character
 * and UTF-8 byte limit, then a permit is taken from a shared fair semaphore. The text is
 * normalized by a one-extractor registry under a fixed extraction context, and the permit is
 * released in a finally block. If extraction found named symbols, the structured result is
 * chunked. Otherwise the plain text is chunked and the extraction metadata is merged into every
 * chunk.
 */
package com.zalsavan.server.rag;

import com.zalsavan.intelligence.rag.binding.StructuredTextContentExtractor;
import com.zalsavan.knowledge.Document;
import com.zalsavan.rag.ContentExtractorRegistry;
import com.zalsavan.rag.DocumentFormat;
import com.zalsavan.rag.DocumentInput;
import com.zalsavan.rag.ExtractedDocument;
import com.zalsavan.rag.ExtractionContext;
import com.zalsavan.rag.NormalizedDocumentChunker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 소스 코드 청킹 어댑터. 텍스트 내용은 {@link ContentExtractorRegistry}를 통해
 * {@link ExtractedDocument}로 정규화된 뒤 공용 청커로 분할된다.
 *
 * <p>동시 추출 작업은 JVM 단위 admission semaphore로 제한되며, 대기 시간 안에 허가를 얻지
 * 못한 요청은 명시적으로 실패한다. 입력 제한 초과 시 부분 결과를 만들지 않는다.</p>
 */
public final class CodeChunker {

    static final int MAX_LINES_PER_CHUNK = 100;

    static final int MAX_CONCURRENT_EXTRACTIONS = 4;
    static final int EXTRACTION_WAIT_SECONDS = 30;
    /**
     * Static, so every caller of chunk in this class loader shares the four permits; fairness true
     * hands a freed permit to the longest-waiting thread rather than to a newcomer.
     */
    private static final Semaphore EXTRACTION_ADMISSION =
            new Semaphore(MAX_CONCURRENT_EXTRACTIONS, true);

    private CodeChunker() {}

    /**
     * 평문 내용을 청크로 분할한다. 문서 ID와 소스 경로는 {@code filePath.toString()}에
     * {@code '/'} 구분자를 적용한 값이다. 내용이 비어 있으면 빈 목록을 반환한다.
     * 심볼이 추출되지 않으면 평문 청커로 분할하고 추출 메타데이터를 덧붙인다.
     */
    public static List<Document> chunk(Path filePath, String content, String language) {
        // Backslashes become forward slashes, so "src\\A.java" and "src/A.java" give the same
        // document ID and metadata values.
        var sourceId = filePath.toString().replace('\\', '/');
        // Null or whitespace-only content returns before any limit check or permit, so it never
        // waits on the semaphore.
        if (content == null || content.isBlank()) {
            return List.of();
        }
        // The size check runs before acquiring a permit, so oversized input is rejected without
        // taking one of the four slots.
        requireCanonicalInputLimit(content);

        // Acquired outside the try block, so a timeout or interrupt throws without reaching the
        // finally that releases a permit never taken.
        acquireExtractionPermit();
        try {
            // A new registry holding only the structured text extractor is built for each call.
            var registry = ContentExtractorRegistry.of(
                    List.of(new StructuredTextContentExtractor()));
            // Content is passed as UTF-8 bytes; a null language is sent as the hint "text".
            var document = new DocumentInput(
                    sourceId,
                    content.getBytes(StandardCharsets.UTF_8),
                    DocumentFormat.SOURCE_CODE,
                    "text/plain",
                    filePath.toAbsolutePath().normalize().toUri(),
                    Map.of("file", sourceId, "sourcePath", sourceId, "languageHint",
                            language == null ? "text" : language));
            var extracted = registry.extract(document, canonicalContext());
            // With symbols the extracted blocks are chunked; without them the raw text is chunked
            // again and the extraction metadata becomes each chunk's base metadata.
            return hasSourceSymbols(extracted)
                    ? toDocuments(NormalizedDocumentChunker.chunk(extracted))
                    : toDocuments(NormalizedDocumentChunker.chunk(filePath, content, language),
                            extracted.metadata());
        } finally {
            releaseExtractionPermit();
        }
    }

    /**
     * Returns true only if some block has a non-blank String "symbol" whose "symbolKind" is
     * neither "file" nor "residual"; e.g. symbol "Foo" with kind "class" counts, the same symbol
     * with kind "file" does not, and a non-String symbol never counts.
     */
    private static boolean hasSourceSymbols(ExtractedDocument document) {
        return document.blocks().stream().anyMatch(block -> {
            var kind = block.metadata().get("symbolKind");
            var symbol = block.metadata().get("symbol");
            return symbol instanceof String value
                    && !value.isBlank()
                    && !"file".equals(kind)
                    && !"residual".equals(kind);
        });
    }

    private static List<Document> toDocuments(List<NormalizedDocumentChunker.Chunk> chunks) {
        return toDocuments(chunks, Map.of());
    }

    private static List<Document> toDocuments(
            List<NormalizedDocumentChunker.Chunk> chunks,
            Map<String, Object> baseMetadata) {
        return chunks.stream()
                .map(chunk -> {
                    var builder = Document.builder().id(chunk.id()).content(chunk.content());
                    // Base metadata is applied before the chunk's own entries, so for a shared key
                    // the chunk's value is written last.
                    baseMetadata.forEach(builder::metadata);
                    chunk.metadata().forEach(builder::metadata);
                    return builder.build();
                })
                .toList();
    }

    /**
     * 언어 추정은 {@link NormalizedDocumentChunker#detectLanguage}에 그대로 위임한다.
     */
    public static String detectLanguage(String fileName) {
        return NormalizedDocumentChunker.detectLanguage(fileName);
    }

    /**
     * Rejects text over 16777216 chars outright, then counts UTF-8 bytes without encoding; each
     * char adds at least one byte, so the byte check is the stricter one.
     */
    private static void requireCanonicalInputLimit(String content) {
        if (content.length() > 16777216) {
            throw new IllegalArgumentException("Document character limit exceeded: 16777216");
        }
        // UTF-8 인코딩 크기를 바이트 배열을 만들지 않고 계산한다 (짝 없는 surrogate는 1바이트로 치환됨)
        long utf8Bytes = 0;
        for (int index = 0; index < content.length(); index++) {
            var value = content.charAt(index);
            // Worked count: "a" adds 1, "é" (U+00E9) adds 2, "한" adds 3, so "a한" totals 4 bytes.
            if (value <= 0x7F) {
                utf8Bytes += 1;
            } else if (value <= 0x7FF) {
                utf8Bytes += 2;
            } else if (Character.isHighSurrogate(value)
                    && index + 1 < content.length()
                    && Character.isLowSurrogate(content.charAt(index + 1))) {
                utf8Bytes += 4;
                // Skips the low surrogate just counted, so an emoji pair adds 4 bytes once rather
                // than twice.
                index++;
            } else if (Character.isSurrogate(value)) {
                utf8Bytes += 1;
            } else {
                utf8Bytes += 3;
            }
            // Checked after every char, so the loop stops at the first char that passes the limit
            // instead of scanning the whole string.
            if (utf8Bytes > 16777216L) {
                throw new IllegalArgumentException("Document byte limit exceeded: 16777216");
            }
        }
    }

    private static void acquireExtractionPermit() {
        acquireExtractionPermit(EXTRACTION_WAIT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Package-visible overload taking any timeout; a false tryAcquire result means the wait ran
     * out with no permit held.
     */
    static void acquireExtractionPermit(long timeout, TimeUnit unit) {
        try {
            if (!EXTRACTION_ADMISSION.tryAcquire(timeout, unit)) {
                throw new IllegalStateException("Timed out waiting to extract source code");
            }
        } catch (InterruptedException failure) {
            // Restores the interrupt flag before wrapping, so callers up the stack can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting to extract source code", failure);
        }
    }

    /**
     * Must follow a successful acquire only; an unmatched release would add a fifth permit.
     */
    static void releaseExtractionPermit() {
        EXTRACTION_ADMISSION.release();
    }

    /**
     * Builds a new context on every call with the name "server-code-chunker", an empty map and
     * fixed numeric limits.
     */
    private static ExtractionContext canonicalContext() {
        return new ExtractionContext(
                "server-code-chunker",
                Map.of(),
                16777216,
                16777216,
                65536,
                16777216,
                4096,
                33554432,
                8388608,
                65536,
                8388608);
    }
}
