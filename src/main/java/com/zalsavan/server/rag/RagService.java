package com.zalsavan.server.rag;

import com.zalsavan.agents.Agent;
import com.zalsavan.knowledge.Document;
import com.zalsavan.knowledge.InMemoryKnowledgeBase;
import com.zalsavan.knowledge.KnowledgeBase;
import com.zalsavan.knowledge.SearchResult;
import com.zalsavan.rag.ChatKnowledgeBinding;
import com.zalsavan.rag.RetrievedContextRenderer;
import com.zalsavan.server.rag.retrieval.BM25Stream;
import com.zalsavan.server.rag.retrieval.HybridRetriever;
import com.zalsavan.server.rag.retrieval.KnowledgeBaseStream;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RAG 서비스 — 디렉터리 인덱싱 + Hybrid 검색 + Chat 통합.
 * <p>
 * KnowledgeBase(InMemory), BM25Stream, HybridRetriever를 통합하며,
 * 디렉터리 인덱싱/전체 클리어 등 서버 RAG 전용 라이프사이클 기능을 제공한다.
 * </p>
 */
public final class RagService {

    private static final Logger logger = LoggerFactory.getLogger(RagService.class);

    private final KnowledgeBase knowledgeBase;
    private final FileIndexer fileIndexer;
    private final BM25Stream bm25Stream;
    private final HybridRetriever hybridRetriever;

    /**
     * Serializes indexDirectory and clear; addDocument and removeDocument do not take it.
     */
    private final ReentrantLock indexLock = new ReentrantLock();
    private final AtomicInteger fileCount = new AtomicInteger(0);
    private final AtomicInteger chunkCount = new AtomicInteger(0);
    private final AtomicLong lastIndexedAt = new AtomicLong(0);
    private final AtomicReference<String> indexedPath = new AtomicReference<>(null);
    /**
     * Holds only ids from addDocument, so indexed file chunks never appear in listDocuments.
     */
    private final Set<String> managedDocIds = ConcurrentHashMap.newKeySet();

    /**
     * 기본 생성자 — InMemoryKnowledgeBase와 BM25Stream을 자동으로 구성한다.
     */
    public RagService() {
        this(new InMemoryKnowledgeBase(), new FileIndexer());
    }

    /**
     * KnowledgeBase와 파일 인덱서를 지정하는 생성자.
     *
     * @param knowledgeBase KnowledgeBase 구현체
     * @param fileIndexer 파일 인덱서
     */
    RagService(KnowledgeBase knowledgeBase, FileIndexer fileIndexer) {
        this.knowledgeBase = knowledgeBase;
        this.fileIndexer = fileIndexer;
        // Created here, not injected. Indexing and single-document calls keep it in step with the
        // knowledge base.
        this.bm25Stream = new BM25Stream();
        // BM25 results are weighted 0.6 and knowledge-base results 0.4.
        this.hybridRetriever = HybridRetriever.builder()
                .stream(bm25Stream, 0.6)
                .stream(new KnowledgeBaseStream(knowledgeBase), 0.4)
                .build();
    }

    /**
     * 지정 디렉터리를 인덱싱한다.
     *
     * @param path 인덱싱할 디렉터리 경로
     * @param progressCallback 진행 상황 콜백 (nullable)
     * @throws IOException 경로가 파일이나 디렉터리가 아닌 경우
     */
    public void indexDirectory(Path path, Consumer<FileIndexer.IndexProgress> progressCallback)
            throws IOException {
        indexLock.lock();
        try {
            var result = fileIndexer.index(path, knowledgeBase, bm25Stream, progressCallback);
            // fileCount is this run's file count, but chunkCount is the whole knowledge base size,
            // including documents from addDocument.
            fileCount.set(result.fileCount());
            chunkCount.set(knowledgeBase.size());
            lastIndexedAt.set(System.currentTimeMillis());
            indexedPath.set(path.toAbsolutePath().normalize().toString());
            logger.info("Indexing complete: files={}, chunks={}, path={}",
                    result.fileCount(), knowledgeBase.size(), path);
        } finally {
            indexLock.unlock();
        }
    }

    /**
     * Hybrid 검색을 수행한다.
     *
     * @param query 검색 쿼리
     * @param topK 상위 K개 결과
     * @return 검색 결과 목록
     */
    public List<SearchResult> search(String query, int topK) {
        return hybridRetriever.retrieve(query, topK);
    }

    /**
     * 현재 인덱스 상태를 반환한다.
     *
     * @return 인덱스 상태
     */
    public IndexStatus getStatus() {
        return new IndexStatus(
                fileCount.get(),
                chunkCount.get(),
                lastIndexedAt.get(),
                indexedPath.get()
        );
    }

    /**
     * 모든 인덱스를 초기화한다.
     */
    public void clear() {
        indexLock.lock();
        try {
            knowledgeBase.clear();
            bm25Stream.clear();
            // Resetting the manifest makes the next indexDirectory re-ingest every file into the
            // now-empty stores.
            fileIndexer.clearHashes();
            managedDocIds.clear();
            fileCount.set(0);
            chunkCount.set(0);
            lastIndexedAt.set(0);
            indexedPath.set(null);
            logger.info("RAG index cleared");
        } finally {
            indexLock.unlock();
        }
    }

    /**
     * 검색 결과를 프롬프트 컨텍스트 문자열로 변환한다.
     *
     * @param query 사용자 쿼리
     * @param topK 상위 K개 결과
     * @return 컨텍스트 프롬프트 문자열
     */
    public String buildContextPrompt(String query, int topK) {
        return RetrievedContextRenderer.render(query, search(query, topK));
    }

    /** 채팅 지식 바인딩에 사용하는 세션 지식 소스 이름. */
    public static final String CHAT_SOURCE = "session-knowledge";

    public static final int CHAT_TOP_K = 5;

    /**
     * 인덱싱된 청크가 있으면 이 서비스의 지식을 에이전트의 채팅 지식 바인딩으로 연결한다.
     */
    public void attachChatTo(Agent agent) {
        Objects.requireNonNull(agent, "agent");
        // chunkCount follows knowledgeBase.size() after each change, so an empty index attaches
        // nothing. The binding references the live knowledge base and sees later changes.
        if (chunkCount.get() <= 0) {
            return;
        }
        agent.setChatKnowledgeBinding(ChatKnowledgeBinding.live(
                agent.getId(), CHAT_SOURCE, CHAT_TOP_K, knowledgeBase));
    }

    /**
     * 단일 문서를 추가한다.
     *
     * @param content 문서 내용
     * @param metadata 메타데이터 (nullable)
     * @return 생성된 문서 ID
     */
    public String addDocument(String content, Map<String, Object> metadata) {
        var builder = Document.builder().content(content);
        if (metadata != null) {
            builder.metadata(metadata);
        }
        // The id is assigned by the builder and returned so callers can remove the document later.
        var doc = builder.build();
        knowledgeBase.addDocument(doc);
        bm25Stream.addDocument(doc);
        managedDocIds.add(doc.getId());
        chunkCount.set(knowledgeBase.size());
        logger.debug("Document added: id={}", doc.getId());
        return doc.getId();
    }

    /**
     * 문서를 삭제한다.
     *
     * @param documentId 문서 ID
     * @return 삭제 성공 여부
     */
    public boolean removeDocument(String documentId) {
        var removed = knowledgeBase.removeDocument(documentId);
        // BM25 and the managed set change only when the knowledge base reports a removal.
        if (removed) {
            bm25Stream.removeDocument(documentId);
            managedDocIds.remove(documentId);
            chunkCount.set(knowledgeBase.size());
            logger.debug("Document removed: id={}", documentId);
        }
        return removed;
    }

    /**
     * 서버가 추가한 문서 목록을 반환한다.
     *
     * @return 문서 정보 목록
     */
    public List<DocumentInfo> listDocuments() {
        var result = new ArrayList<DocumentInfo>();
        // Ids whose document is gone from the knowledge base are skipped.
        for (var docId : managedDocIds) {
            knowledgeBase.getDocument(docId).ifPresent(doc ->
                    result.add(new DocumentInfo(doc.getId(), truncate(doc.getContent(), 100), doc.getContent().length(), doc.getSpec()))
            );
        }
        return result;
    }

    /**
     * 문서를 조회한다.
     *
     * @param documentId 문서 ID
     * @return 문서
     */
    public Optional<Document> getDocument(String documentId) {
        return knowledgeBase.getDocument(documentId);
    }

    /**
     * 문서 정보 DTO.
     *
     * @param id 문서 ID
     * @param preview 내용 미리보기
     * @param contentLength 전체 내용 길이
     * @param metadata 메타데이터
     */
    public record DocumentInfo(String id, String preview, int contentLength, Map<String, Object> metadata) {}

    private static String truncate(String text, int maxLen) {
        if (text == null) return "";
        // A 150-char text becomes its first 100 chars plus "...", so a preview is at most 103
        // chars.
        return text.length() <= maxLen ? text : text.substring(0, maxLen) + "...";
    }

    /**
     * 내부 KnowledgeBase 참조를 반환한다.
     *
     * @return KnowledgeBase
     */
    KnowledgeBase getKnowledgeBase() {
        return knowledgeBase;
    }
}
