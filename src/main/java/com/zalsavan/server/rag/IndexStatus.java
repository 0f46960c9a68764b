package com.zalsavan.server.rag;

/**
 * 인덱스 상태.
 *
 * @param fileCount 인덱싱된 파일 수
 * @param chunkCount 인덱싱된 청크 수
 * @param lastIndexedAt 마지막 인덱싱 시각 (epoch millis)
 * @param path 인덱싱된 루트 경로
 */
public record IndexStatus(
        int fileCount,
        int chunkCount,
        long lastIndexedAt,
        String path
) {
    /** 빈 인덱스 상태 */
    public static final IndexStatus EMPTY = new IndexStatus(0, 0, 0, null);
}
