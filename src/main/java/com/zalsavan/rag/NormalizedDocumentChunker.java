package com.zalsavan.rag;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Splits text documents into line-based chunks. Line endings are normalized to {@code \n} first,
 * and each chunk holds up to {@value #LINES_PER_CHUNK} lines without overlap.
 */
public final class NormalizedDocumentChunker {

    /** The only supported chunking unit: lines of text. */
    public static final String UNIT_LINES = "lines";
    /** The only supported document format: plain text. */
    public static final String FORMAT_TEXT = "text";

    static final int LINES_PER_CHUNK = 40;

    private static final Map<String, String> LANGUAGES = Map.ofEntries(
            Map.entry("java", "java"),
            Map.entry("kt", "kotlin"),
            Map.entry("py", "python"),
            Map.entry("js", "javascript"),
            Map.entry("ts", "typescript"),
            Map.entry("go", "go"),
            Map.entry("rs", "rust"),
            Map.entry("c", "c"),
            Map.entry("cpp", "cpp"),
            Map.entry("md", "markdown"),
            Map.entry("json", "json"),
            Map.entry("yaml", "yaml"),
            Map.entry("yml", "yaml"),
            Map.entry("xml", "xml"),
            Map.entry("sh", "shell"),
            Map.entry("txt", "text")
    );

    private NormalizedDocumentChunker() {}

    /**
     * One chunk of a file.
     *
     * @param id stable per file and position: {@code <absolute normalized path>#<startLine>}
     * @param content the chunk's lines joined by {@code \n}
     * @param metadata {@code file}, {@code startLine}, {@code endLine} (1-based, inclusive) and
     *                 {@code language}
     */
    public record Chunk(String id, String content, Map<String, Object> metadata) {
        public Chunk {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(content, "content");
            metadata = Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
        }
    }

    /**
     * Fails closed: only the {@value #UNIT_LINES} unit with the {@value #FORMAT_TEXT} format is
     * accepted; anything else, including null, throws.
     *
     * @throws KnowledgeUnitFormatException for an unsupported unit/format pair
     */
    public static void validateUnit(String unit, String format) {
        if (!UNIT_LINES.equals(unit) || !FORMAT_TEXT.equals(format)) {
            throw new KnowledgeUnitFormatException(
                    "Unsupported knowledge unit/format: " + unit + "/" + format
                            + " (supported: " + UNIT_LINES + "/" + FORMAT_TEXT + ")");
        }
    }

    /**
     * Splits a file's content into chunks of up to {@value #LINES_PER_CHUNK} lines; blank content
     * gives no chunks, and a chunk made only of blank lines is left out.
     *
     * @param file the file the content came from; its absolute normalized path names the chunks
     * @param content the file's text
     * @param language the language label, or null to detect it from the file name
     */
    public static List<Chunk> chunk(Path file, String content, String language) {
        String path = file.toAbsolutePath().normalize().toString();
        if (content == null || content.isBlank()) {
            return List.of();
        }
        Path fileName = file.getFileName();
        String effectiveLanguage = language != null ? language
                : detectLanguage(fileName == null ? "" : fileName.toString());
        List<String> lines = new ArrayList<>(List.of(
                content.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)));
        // A trailing newline ends the last line rather than starting an empty one.
        if (lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        List<Chunk> chunks = new ArrayList<>();
        for (int start = 0; start < lines.size(); start += LINES_PER_CHUNK) {
            int end = Math.min(start + LINES_PER_CHUNK, lines.size());
            String text = String.join("\n", lines.subList(start, end));
            if (text.isBlank()) {
                continue;
            }
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("file", path);
            metadata.put("startLine", start + 1);
            metadata.put("endLine", end);
            metadata.put("language", effectiveLanguage);
            chunks.add(new Chunk(path + "#" + (start + 1), text, metadata));
        }
        return chunks;
    }

    /** The language for a file name's extension, {@code "text"} when it is unknown or missing. */
    public static String detectLanguage(String fileName) {
        if (fileName == null) {
            return "text";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return "text";
        }
        return LANGUAGES.getOrDefault(fileName.substring(dot + 1).toLowerCase(Locale.ROOT), "text");
    }
}
