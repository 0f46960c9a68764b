package com.zalsavan.server.rag.retrieval;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.zalsavan.knowledge.Document;
import com.zalsavan.knowledge.SearchResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BM25 retrieval stream.
 *
 * <p>Uses an in-memory term index with pre-computed statistics:
 * <ul>
 *   <li>Term frequencies per document
 *   <li>Document frequencies (for IDF)
 *   <li>Average document length
 * </ul>
 *
 * <p>Scoring uses standard BM25:
 * <pre>
 *   score(d, q) = Σ IDF(qi) * (tf * (k1 + 1)) / (tf + k1 * (1 - b + b * docLen / avgDocLen))
 * </pre>
 */
public final class BM25Stream implements RetrievalStream {

    private static final Logger logger = LoggerFactory.getLogger(BM25Stream.class);

    // BM25 parameters — standard values
    private static final double K1 = 1.2;
    /**
     * B scales length normalization: at 0 document length is ignored, at 1 the term frequency is
     * fully normalized by docLen / avgDocLength.
     */
    private static final double B = 0.75;

    /** Default upper bound for the number of indexed chunks. */
    public static final int DEFAULT_MAXIMUM_SIZE = 10_000;

    /** Default read idle timeout for indexed chunks. */
    public static final Duration DEFAULT_EXPIRE_AFTER_ACCESS = Duration.ofHours(1);

    /** Caps growth across long-running processes while preserving behavior below the cap. */
    private final int maximumSize;

    /** Source of truth for chunk content; entries age out of it by size and idle time. */
    private final Cache<String, Document> documents;

    /**
     * Term index: docId -> {term -> frequency}. Kept aligned with {@link #documents}: an
     * eviction removes the matching entry and adjusts {@link #documentFrequency}/{@link #avgDocLength}
     * through the cache removal listener.
     */
    private final Map<String, Map<String, Integer>> termFrequencies = new ConcurrentHashMap<>();

    /** Document frequency: term -> number of indexed documents containing it. */
    private final Map<String, Integer> documentFrequency = new ConcurrentHashMap<>();

    /**
     * Guards composite index updates across {@code termFrequencies}, {@code documentFrequency}, and
     * {@code avgDocLength}; retrieval takes its snapshot of them under this lock.
     */
    private final Object lock = new Object();
    /** Volatile — written only during index mutation. */
    private volatile double avgDocLength = 0.0;
    /** Running total of indexed tokens; under {@link #lock}. */
    private long totalTokens;

    /** Stop words to filter out (common English words). */
    private static final Set<String> STOP_WORDS = Set.of(
            "a", "an", "the", "is", "are", "was", "were", "be", "been", "being",
            "have", "has", "had", "do", "does", "did", "will", "would", "could", "should", "may", "might", "must",
            "shall", "can", "need", "to", "of", "in", "for", "on", "with", "at", "by", "from",
            "this", "that", "it", "and", "or", "not", "but", "if", "then", "else",
            "when", "which", "who", "how", "what", "where", "why",
            "all", "each", "every", "both"
    );

    // Synonym expansion for common abbreviations and their full forms
    private static final Map<String, List<String>> SYNONYMS = Map.ofEntries(
            Map.entry("db", List.of("database")),
            Map.entry("database", List.of("db")),
            Map.entry("auth", List.of("authentication", "authorization")),
            Map.entry("authentication", List.of("auth")),
            Map.entry("config", List.of("configuration")),
            Map.entry("configuration", List.of("config")),
            Map.entry("perf", List.of("performance")),
            Map.entry("performance", List.of("perf")),
            Map.entry("impl", List.of("implementation")),
            Map.entry("implementation", List.of("impl")),
            Map.entry("req", List.of("request")),
            Map.entry("request", List.of("req")),
            Map.entry("res", List.of("response")),
            Map.entry("response", List.of("res")),
            Map.entry("err", List.of("error")),
            Map.entry("error", List.of("err")),
            Map.entry("msg", List.of("message")),
            Map.entry("message", List.of("msg")),
            Map.entry("fn", List.of("function")),
            Map.entry("function", List.of("fn")),
            Map.entry("param", List.of("parameter")),
            Map.entry("parameter", List.of("param")),
            Map.entry("repo", List.of("repository")),
            Map.entry("repository", List.of("repo")),
            Map.entry("env", List.of("environment")),
            Map.entry("environment", List.of("env")),
            Map.entry("async", List.of("asynchronous")),
            Map.entry("asynchronous", List.of("async")),
            Map.entry("sync", List.of("synchronous")),
            Map.entry("synchronous", List.of("sync")),
            Map.entry("authorization", List.of("auth"))
    );

    /** Pairs an indexed entry with its term frequencies for {@link #replaceDocuments}. */
    private record PreparedDocument(Document document, Map<String, Integer> termFrequencies) {}

    /**
     * Bounded to 10,000 chunks, with each chunk expiring after one hour without a read.
     */
    public BM25Stream() {
        this(DEFAULT_MAXIMUM_SIZE, DEFAULT_EXPIRE_AFTER_ACCESS);
    }

    /**
     * Creates a stream bounded by a maximum entry count and a read idle timeout.
     *
     * @param maximumSize the upper bound for indexed chunks, must be positive
     * @param expireAfterAccess the read idle timeout for indexed chunks, or {@code null} for none
     */
    public BM25Stream(int maximumSize, Duration expireAfterAccess) {
        // A zero-sized cache would drop every entry as soon as it is added, so only positive sizes
        // are accepted.
        if (maximumSize <= 0) {
            throw new IllegalArgumentException("maximumSize must be positive, got " + maximumSize);
        }
        this.maximumSize = maximumSize;
        Caffeine<String, Document> builder = Caffeine.newBuilder()
                .maximumSize(maximumSize)
                .removalListener((String key, Document value, RemovalCause cause) -> {
                    // Only size and expiry removals are handled here. Explicit invalidation and
                    // put-replacement go through takeOne/indexOne, which already adjust the stats
                    // under the lock, so handling them again would subtract twice.
                    if (key != null && cause.wasEvicted()) {
                        onEviction(key);
                    }
                });
        if (expireAfterAccess != null) {
            builder = builder.expireAfterAccess(expireAfterAccess);
        }
        this.documents = builder.build();
    }

    @Override
    public String name() {
        return "bm25";
    }

    public int getMaximumSize() {
        return maximumSize;
    }

    /** Live chunk count after expiry/pending maintenance. */
    public long size() {
        // cleanUp runs pending expiry and eviction first, so the count leaves out entries that
        // have timed out but not yet been removed.
        documents.cleanUp();
        return documents.estimatedSize();
    }

    /**
     * Adds a document to the index.
     */
    public void addDocument(Document doc) {
        // Tokenizing happens outside the lock, so other callers wait only for the index update.
        Map<String, Integer> tf = termFrequenciesOf(doc);
        synchronized (lock) {
            indexOne(doc, tf);
        }
    }

    /**
     * Removes a document from the index.
     */
    public void removeDocument(String docId) {
        synchronized (lock) {
            // takeOne leaves the average stale, so it is refreshed only when something was
            // actually removed.
            if (takeOne(docId) != null) {
                refreshAvg();
            }
        }
    }

    /**
     * Atomically replaces indexed chunks and corpus statistics for the supplied ids.
     * The new documents become visible only if every replacement entry can be indexed.
     */
    public void replaceDocuments(Collection<String> removeIds, List<Document> add) {
        // Every new document is tokenized before the lock is taken, so a failure here throws
        // before anything is removed.
        List<PreparedDocument> prepared = prepare(add);
        synchronized (lock) {
            // Record exactly what leaves the index so a failure can restore only this removal set.
            List<PreparedDocument> removed = new ArrayList<>();
            List<String> addedIds = new ArrayList<>();
            try {
                if (removeIds != null) {
                    for (String id : removeIds) {
                        PreparedDocument previous = takeOne(id);
                        if (previous != null) {
                            removed.add(previous);
                        }
                    }
                }
                // An id present in both removeIds and add is removed first and then re-indexed
                // with the new content.
                for (PreparedDocument document : prepared) {
                    indexOne(document.document(), document.termFrequencies());
                    addedIds.add(document.document().getId());
                }
                refreshAvg();
            } catch (RuntimeException failure) {
                // Roll back only what this call introduced or removed, leaving untouched indexed
                // entries intact.
                for (String id : addedIds) {
                    takeOne(id);
                }
                // Removed entries are restored from their saved postings rather than re-tokenized.
                for (PreparedDocument document : removed) {
                    indexOne(document.document(), document.termFrequencies());
                }
                refreshAvg();
                // The original failure reaches the caller only after the index is back in its
                // earlier state.
                throw failure;
            }
        }
    }

    /** Clears the index. */
    public void clear() {
        synchronized (lock) {
            // invalidateAll is an explicit removal rather than an eviction, so the listener leaves
            // the stats alone and they are reset directly below.
            documents.invalidateAll();
            termFrequencies.clear();
            documentFrequency.clear();
            totalTokens = 0;
            avgDocLength = 0.0;
        }
    }

    @Override
    public List<SearchResult> retrieve(String query, int topK) {
        // A null query, or one made only of stop words and one-letter tokens, yields no terms and
        // returns an empty list.
        List<String> queryTerms = expandWithSynonyms(tokenize(query));
        int n;
        // Snapshot under the writer lock so the average and the stats maps
        // are read consistently.
        Map<String, Map<String, Integer>> tfSnapshot;
        Map<String, Integer> dfSnapshot;
        double avg;
        synchronized (lock) {
            // n counts term-index entries, not cache entries. The two can differ until the cache's
            // removal listener has run.
            n = termFrequencies.size();
            if (n == 0 || queryTerms.isEmpty()) {
                return List.of();
            }
            // These are shallow copies. The per-document tf maps are shared, which holds only
            // because the index replaces those maps and never mutates them in place.
            tfSnapshot = new HashMap<>(termFrequencies);
            dfSnapshot = new HashMap<>(documentFrequency);
            avg = avgDocLength;
        }

        List<SearchResult> results = new ArrayList<>();

        for (Map.Entry<String, Map<String, Integer>> e : tfSnapshot.entrySet()) {
            Map<String, Integer> tf = e.getValue();
            // Document length is recomputed from the term counts, so it matches the postings that
            // were stored.
            int docLen = tf.values().stream().mapToInt(Integer::intValue).sum();

            double score = 0.0;
            for (String term : queryTerms) {
                int freq = tf.getOrDefault(term, 0);
                if (freq == 0) {
                    continue;
                }

                // IDF: log((N - df + 0.5) / (df + 0.5) + 1)
                int df = dfSnapshot.getOrDefault(term, 0);
                // The +1 keeps idf positive even when a term is in more than half the documents.
                // Example: n 100, df 10 gives ln(90.5 / 10.5 + 1) = ln(9.619) ≈ 2.264; df 100
                // still gives about 0.005.
                double idf = Math.log((n - df + 0.5) / (df + 0.5) + 1);

                // BM25 term score
                double termScore = idf * (freq * (K1 + 1)) / (freq + K1 * (1 - B + B * docLen / avg));
                // Example: freq 3, docLen 50, avg 100, idf 2.264 gives 6.6 / (3 + 1.2 × 0.625) =
                // 1.76, so this term adds about 3.98. Repeated occurrences saturate toward (K1 +
                // 1) × idf.
                score += termScore;
            }

            // Because df never exceeds n within one snapshot, any matching term adds a positive
            // amount, so only documents sharing a query term are looked up.
            if (score > 0) {
                // Missing means it expired out of the bounded source of truth
                // since the snapshot was taken; this read also refreshes its access time.
                Document doc = documents.getIfPresent(e.getKey());
                if (doc != null) {
                    results.add(new SearchResult(doc, score));
                }
            }
        }

        // Sort by score descending
        results.sort(Comparator.<SearchResult>reverseOrder());

        // When topK is at least the result count, every result is returned. Otherwise a subList
        // view of the sorted list is returned.
        if (results.size() <= topK) {
            return results;
        }
        return results.subList(0, topK);
    }

    /**
     * Fires when the cache evicts or expires an indexed chunk. Explicit removals and replacements
     * are not evictions and are handled by their callers.
     */
    private void onEviction(String docId) {
        // Runs on the cache's removal-listener thread, so it takes the same lock as writers.
        // totalTokens is adjusted before removeTermStats drops the map it reads.
        synchronized (lock) {
            // The listener runs after the removal, so the id may have been indexed again since;
            // those postings belong to the live entry and stay.
            if (documents.asMap().containsKey(docId)) {
                return;
            }
            Map<String, Integer> previous = termFrequencies.get(docId);
            if (previous != null) {
                totalTokens -= tokenCount(previous);
            }
            if (removeTermStats(docId)) {
                refreshAvg();
                logger.debug("BM25 evicted docId={} (size={})", docId, termFrequencies.size());
            }
        }
    }

    /** Indexes one entry and updates every aggregate. Must be called under {@link #lock}. */
    private void indexOne(Document doc, Map<String, Integer> tf) {
        // Drop the previous postings when the id is already indexed.
        Map<String, Integer> previous = termFrequencies.get(doc.getId());
        // Re-indexing an existing id must subtract its old postings first; otherwise
        // documentFrequency and totalTokens would count it twice.
        if (previous != null) {
            totalTokens -= tokenCount(previous);
            removeTermStats(doc.getId());
        }
        // Putting an existing key is a replacement, not an eviction, so the listener does not
        // adjust the stats again.
        documents.put(doc.getId(), doc);
        termFrequencies.put(doc.getId(), tf);
        for (String t : tf.keySet()) {
            documentFrequency.merge(t, 1, Integer::sum);
        }
        totalTokens += tokenCount(tf);
        // Each add does one constant-time refresh, so a batch in replaceDocuments stays linear in
        // its size.
        refreshAvg();
    }

    /**
     * Drops one entry and its postings without refreshing shared averages.
     *
     * <p>The caller decides when {@link #refreshAvg()} should run, which lets
     * {@link #replaceDocuments} batch several removals without repeatedly
     * rebuilding the average for intermediate states.</p>
     *
     * @param docId the chunk id to remove
     * @return the entry and its exact postings, or {@code null} when the document was not cached
     */
    private PreparedDocument takeOne(String docId) {
        // The document is read before it is invalidated so it can be handed back for a rollback.
        Document document = documents.getIfPresent(docId);
        // invalidate is an explicit removal, so the listener skips it and the stats are adjusted
        // here instead.
        documents.invalidate(docId);
        Map<String, Integer> previous = termFrequencies.get(docId);
        if (previous != null) {
            totalTokens -= tokenCount(previous);
        }
        // A cached entry without postings comes back with empty postings. An id missing from the
        // cache returns null, even if postings were dropped for it.
        if (!removeTermStats(docId)) {
            return document == null ? null : new PreparedDocument(document, Map.of());
        }
        // The removed postings are returned as an immutable copy.
        return document == null ? null : new PreparedDocument(document, Map.copyOf(previous));
    }

    /**
     * A null or empty list adds nothing.
     */
    private static List<PreparedDocument> prepare(List<Document> add) {
        if (add == null || add.isEmpty()) {
            return List.of();
        }
        List<PreparedDocument> prepared = new ArrayList<>(add.size());
        for (Document document : add) {
            prepared.add(new PreparedDocument(document, termFrequenciesOf(document)));
        }
        return prepared;
    }

    /**
     * Raw counts per stemmed term; for example, "models model" gives {model=2}.
     */
    private static Map<String, Integer> termFrequenciesOf(Document document) {
        List<String> terms = tokenize(document.getContent());
        Map<String, Integer> tf = new HashMap<>();
        for (String term : terms) {
            tf.merge(term, 1, Integer::sum);
        }
        return tf;
    }

    /**
     * Remove a document's term stats; returns whether it had been indexed.
     * Shared by removal and the eviction listener so both keep the term index parallel
     * to {@link #documents}.
     */
    private boolean removeTermStats(String docId) {
        Map<String, Integer> tf = termFrequencies.remove(docId);
        if (tf == null) {
            return false;
        }
        for (String t : tf.keySet()) {
            // A term whose count would drop to zero is removed, so documentFrequency holds only
            // terms found in at least one indexed document.
            documentFrequency.computeIfPresent(t, (k, v) -> v <= 1 ? null : v - 1);
        }
        return true;
    }

    /** Recompute the cached average document length from the maintained counters. O(1). */
    private void refreshAvg() {
        // Example: three documents of 10, 20 and 30 tokens give totalTokens 60 and an average of
        // 20.0.
        int n = termFrequencies.size();
        avgDocLength = n == 0 ? 0.0 : (double) totalTokens / n;
    }

    private static int tokenCount(Map<String, Integer> tf) {
        int tokens = 0;
        for (int count : tf.values()) {
            tokens += count;
        }
        return tokens;
    }

    /**
     * Tokenize text into lowercase words, filtering stop words, short words,
     * and applying basic suffix stemming.
     */
    private static List<String> tokenize(String text) {
        // Null or empty text yields no terms.
        if (text == null || text.isEmpty()) {
            return List.of();
        }
        // Every character outside a-z, 0-9 and underscore becomes a separator, so "config.json"
        // yields "config" and "json". One-letter tokens and the empty leading token from split are
        // dropped, and stop words are matched before stemming.
        return Arrays.stream(
                        text.toLowerCase(Locale.ROOT)
                                .replaceAll("[^a-z0-9_]", " ")
                                .split("\\s+")
                )
                .filter(t -> !t.isEmpty() && t.length() > 1)
                .filter(t -> !STOP_WORDS.contains(t))
                // Apply basic suffix stemming
                .map(BM25Stream::stem)
                .collect(Collectors.toList());
    }

    /**
     * Adds the stemmed synonyms of known query terms to the query terms.
     */
    private List<String> expandWithSynonyms(List<String> terms) {
        Set<String> expanded = new LinkedHashSet<>(terms); // preserve order, deduplicate
        for (String t : terms) {
            // The lookup uses the term after stemming, so a key matches only if stemming leaves it
            // unchanged; for example, "db" matches and adds "database".
            List<String> syns = SYNONYMS.get(t);
            if (syns != null) {
                for (String s : syns) {
                    expanded.add(stem(s)); // synonyms also go through stem for uniformity
                }
            }
        }
        return new ArrayList<>(expanded);
    }

    /**
     * Ultra-lightweight suffix stemmer — matches a broader set of common English suffixes.
     */
    static String stem(String w) {
        // Words shorter than four characters are returned as is. Only the first matching rule
        // applies, so the order of the rules decides the result.
        if (w.length() < 4) {
            return w;
        }
        // -ies → -y  (carries → carry)
        if (w.endsWith("ies") && w.length() > 4) {
            return w.substring(0, w.length() - 3) + "y";
        }
        // -tion → -t  (classification → classificat, generation → generat)
        if (w.endsWith("tion") && w.length() > 5) {
            return w.substring(0, w.length() - 4) + "t";
        }
        // -sion → -s  (confusion → confus, extension → extens)
        if (w.endsWith("sion") && w.length() > 5) {
            return w.substring(0, w.length() - 4) + "s";
        }
        // -ment → ""  (development → develop)
        if (w.endsWith("ment") && w.length() > 5) {
            return w.substring(0, w.length() - 4);
        }
        // -ness → ""  (readiness → readi)
        if (w.endsWith("ness") && w.length() > 5) {
            return w.substring(0, w.length() - 4);
        }
        // -able → ""  (readable → read)
        if (w.endsWith("able") && w.length() > 5) {
            return w.substring(0, w.length() - 4);
        }
        // -ous → ""  (dangerous → danger)
        if (w.endsWith("ous") && w.length() > 4) {
            return w.substring(0, w.length() - 3);
        }
        // -ful → ""  (thankful → thank)
        if (w.endsWith("ful") && w.length() > 4) {
            return w.substring(0, w.length() - 3);
        }
        // -less → ""  (helpless → help)
        if (w.endsWith("less") && w.length() > 5) {
            return w.substring(0, w.length() - 4);
        }
        // -ing → ""
        if (w.endsWith("ing") && w.length() > 5) {
            return w.substring(0, w.length() - 3);
        }
        // -ly → ""  (quickly → quick)
        if (w.endsWith("ly") && w.length() > 4) {
            return w.substring(0, w.length() - 2);
        }
        // -ed → ""
        if (w.endsWith("ed") && w.length() > 4) {
            return w.substring(0, w.length() - 2);
        }
        // -er → ""
        if (w.endsWith("er") && w.length() > 4) {
            return w.substring(0, w.length() - 2);
        }
        // -es → ""  ("watches" → "watch", "boxes" → "box")
        // must check -es BEFORE -s
        if (w.endsWith("es") && w.length() > 4) {
            return w.substring(0, w.length() - 2);
        }
        // -s → ""  ("models" → "model")
        // guard "ss" bounds exclude short words and tokens like "class"/"address"
        if (w.endsWith("s") && !w.endsWith("ss") && w.length() > 3) {
            return w.substring(0, w.length() - 1);
        }
        return w;
    }
}
