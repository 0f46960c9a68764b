/*
 * Splits a shell command string into simple commands, each holding its words and its redirections,
 * and flags each word for home-directory expansion, parameter expansion and unquoted glob
 * characters. run() moves one cursor through the string and dispatches on each character. The
 * quote, escape, dollar and redirect handlers add to the current word buffers and advance the
 * cursor themselves. endWord sends a finished word either to the word list or to a redirect,
 * depending on the pending operator, and endSegment closes a command at `;`, `|`, `&`, a newline
 * or the end of input. Any construct the scanner does not model throws a shared exception, which
 * scan turns into an ambiguous result.
 */
package com.zalsavan.server.tools;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Quote-aware shell command splitter. Unsupported syntax makes the whole command ambiguous. */
final class ShellCommandScanner {
    /** One shell word with both raw and unquoted text. */
    record Word(String raw, String text, boolean homeExpansion, boolean expansion, boolean glob) {}

    /** A redirection whose target word was parsed with the same quoting rules as all words. */
    record Redirect(boolean output, Word target) {}

    /** A parsed simple command and its source slice. */
    record Segment(String raw, List<Word> words, List<Redirect> redirects) {}

    /** Scan result; ambiguous results carry no segments. */
    record Result(List<Segment> segments, boolean ambiguous) {}

    /**
     * Shared result for every rejection: its segment list is empty and its ambiguous flag is set.
     */
    private static final Result AMBIGUOUS = new Result(List.of(), true);
    /**
     * Order sets precedence: LC_ALL overrides LC_CTYPE, which overrides LANG, because shellLocale
     * returns the first non-empty one.
     */
    private static final List<String> LOCALE_VARIABLES = List.of("LC_ALL", "LC_CTYPE", "LANG");
    private static final Pattern LOCALE_NAME =
            Pattern.compile("[A-Za-z]+(?:_[A-Za-z0-9]+)?(?:\\.([A-Za-z0-9-]+))?(?:@[A-Za-z0-9]+)?");
    /**
     * Charset for command arguments: UTF-8 only when the JVM encoding is UTF-8 and the inherited
     * locale does not name another codeset; US-ASCII otherwise.
     */
    static final Charset ARGUMENT_CHARSET = argumentCharset(System.getProperty("sun.jnu.encoding"),
            shellLocale(System.getenv()));

    /**
     * s is the command, n its length, and i the cursor that every handler advances past what it
     * consumed.
     */
    private final String s;
    private final int n;
    private int i;

    private ShellCommandScanner(String command) {
        s = command;
        n = command.length();
    }

    /** Parse {@code command}, using the platform argument charset. */
    static Result scan(String command) {
        return scan(command, ARGUMENT_CHARSET);
    }

    /** Parse {@code command}; commands not encodable in {@code charset} are ambiguous. */
    static Result scan(String command, Charset charset) {
        // Rejecting NUL here also lets peek use '\0' to mean "past the end".
        if (!encodable(command, charset)) return AMBIGUOUS;
        try {
            // A new scanner per call, since all parse state lives in instance fields.
            return new ShellCommandScanner(command).run();
        } catch (Ambiguous e) {
            return AMBIGUOUS;
        }
    }

    /** True if the command has no NUL and every character is encodable in {@code charset}. */
    static boolean encodable(String command, Charset charset) {
        return command.indexOf('\0') < 0 && charset.newEncoder().canEncode(command);
    }

    /** Same as the two-argument form with no locale. */
    static Charset argumentCharset(String encoding) {
        return argumentCharset(encoding, null);
    }

    /** Returns the first non-empty value of LC_ALL, LC_CTYPE and LANG, or null. */
    static String shellLocale(Map<String, String> environment) {
        for (String variable : LOCALE_VARIABLES) {
            String value = environment.get(variable);
            if (value != null && !value.isEmpty()) return value;
        }
        return null;
    }

    /** UTF-8 when {@code encoding} names UTF-8 and the locale allows it; US-ASCII otherwise, including unknown encodings. */
    static Charset argumentCharset(String encoding, String locale) {
        Charset charset;
        try {
            // A null, illegal or unsupported name throws, and the method falls back to US-ASCII.
            charset = Charset.forName(encoding);
        } catch (RuntimeException ignored) {
            return StandardCharsets.US_ASCII;
        }
        // For example, encoding "UTF-8" with locale "en_US.ISO-8859-1" yields US-ASCII, because
        // group 1 is not a UTF-8 codeset.
        return charset.equals(StandardCharsets.UTF_8) && utf8Locale(locale)
                ? charset
                : StandardCharsets.US_ASCII;
    }

    private static boolean utf8Locale(String locale) {
        // No locale, or the C or POSIX locale, leaves the JVM encoding in charge.
        if (locale == null || locale.equals("C") || locale.equals("POSIX")) return true;
        // Accepts a bare codeset value such as "utf8".
        if (utf8Codeset(locale)) return true;
        Matcher name = LOCALE_NAME.matcher(locale);
        return name.matches() && name.group(1) != null && utf8Codeset(name.group(1));
    }

    private static boolean utf8Codeset(String codeset) {
        return codeset.equalsIgnoreCase("UTF-8") || codeset.equalsIgnoreCase("utf8");
    }

    /**
     * Per-segment state: segRaw collects raw text including spaces and operators, and words and
     * redirects are replaced with new lists after each segment.
     */
    private final List<Segment> segments = new ArrayList<>();
    private final StringBuilder segRaw = new StringBuilder();
    private List<Word> words = new ArrayList<>();
    private List<Redirect> redirects = new ArrayList<>();
    private final StringBuilder wordRaw = new StringBuilder();
    private final StringBuilder wordText = new StringBuilder();
    private boolean inWord;
    private boolean wordQuoted;
    private boolean wordHome;
    private boolean wordExpansion;
    private boolean wordGlob;
    /**
     * Set after an unquoted '{'; a later ',' or ".." in the same word then counts as brace
     * expansion.
     */
    private boolean wordBrace;
    /**
     * Previous unquoted character in the word; quoted or escaped pieces reset it to 0, so `a=''~`
     * does not mark home expansion.
     */
    private char lastUnquoted;
    /**
     * Redirect operator still waiting for its target word.
     */
    private Pending pending = Pending.NONE;

    private Result run() {
        while (i < n) {
            char c = s.charAt(i);
            switch (c) {
                // Whitespace ends the word but stays in segRaw, so the segment's raw slice keeps
                // its spacing.
                case ' ', '\t' -> { endWord(); segRaw.append(c); i++; }
                case '\n' -> separator();
                // Each character ends a segment; "||" or "&&" leaves an empty middle segment,
                // which endSegment drops.
                case ';', '|' -> separator();
                case '&' -> {
                    if (peek(1) == '>') throw Ambiguous.INSTANCE;
                    separator();
                }
                case '\'' -> singleQuoted();
                case '"' -> doubleQuoted();
                case '\\' -> escaped();
                case '$' -> dollar();
                // Tilde marks home expansion only at word start or after an unquoted '=' or ':',
                // as in "PATH=a:~/bin".
                case '~' -> { if (!inWord || lastUnquoted == '=' || lastUnquoted == ':') wordHome = true; unquoted(c); }
                // Rejects brace lists such as "{a,b}" and ranges such as "{1..3}".
                case ',' -> { if (wordBrace) throw Ambiguous.INSTANCE; unquoted(c); }
                case '.' -> { if (wordBrace && lastUnquoted == '.') throw Ambiguous.INSTANCE; unquoted(c); }
                case '{' -> { wordBrace = true; unquoted(c); }
                // '#' starts a comment only at word start; the skip stops before the newline so it
                // still separates, and the comment text never reaches segRaw.
                case '#' -> { if (inWord) unquoted(c); else while (i < n && s.charAt(i) != '\n') i++; }
                case '<', '>' -> redirect(c);
                case '`', '(', ')' -> throw Ambiguous.INSTANCE;
                default -> {
                    // Tab and newline are handled above, so any other control character, such as a
                    // carriage return, is rejected.
                    if (Character.isISOControl(c)) throw Ambiguous.INSTANCE;
                    unquoted(c);
                }
            }
        }
        endSegment();
        return new Result(List.copyOf(segments), false);
    }

    private char peek(int offset) {
        int j = i + offset;
        return j < n ? s.charAt(j) : '\0';
    }

    private void unquoted(char c) {
        append(String.valueOf(c), String.valueOf(c));
        // Only these unquoted characters set the glob flag; quoted ones never do.
        if (c == '*' || c == '?' || c == '[') wordGlob = true;
        lastUnquoted = c;
        i++;
    }

    private void append(String raw, String text) {
        inWord = true;
        wordRaw.append(raw);
        wordText.append(text);
        segRaw.append(raw);
    }

    private void singleQuoted() {
        int end = s.indexOf('\'', i + 1);
        if (end < 0) throw Ambiguous.INSTANCE;
        // No escapes work inside single quotes, so the next quote ends the string; "'a b'" gives
        // raw "'a b'" and text "a b".
        append(s.substring(i, end + 1), s.substring(i + 1, end));
        wordQuoted = true;
        lastUnquoted = 0;
        i = end + 1;
    }

    private void doubleQuoted() {
        StringBuilder raw = new StringBuilder("\"");
        StringBuilder text = new StringBuilder();
        int j = i + 1;
        while (true) {
            if (j >= n) throw Ambiguous.INSTANCE;
            char c = s.charAt(j);
            if (c == '"') {
                raw.append(c);
                break;
            }
            // Backtick substitution and control characters other than tab and newline are rejected
            // inside double quotes.
            if (c == '`' || (Character.isISOControl(c) && c != '\t' && c != '\n')) throw Ambiguous.INSTANCE;
            if (c == '\\') {
                char next = j + 1 < n ? s.charAt(j + 1) : 0;
                if (next == 0 || next == '\n') throw Ambiguous.INSTANCE;
                // Only these four characters are unescaped; any other backslash falls through and
                // is kept in both raw and text, so "a\qb" keeps its backslash.
                if (next == '$' || next == '`' || next == '"' || next == '\\') {
                    raw.append(c).append(next);
                    text.append(next);
                    j += 2;
                    continue;
                }
            }
            if (c == '$') {
                // Command substitution and arithmetic forms are rejected.
                if (j + 1 < n && (s.charAt(j + 1) == '(' || s.charAt(j + 1) == '[')) throw Ambiguous.INSTANCE;
                requirePlainBraceParameter(j + 1);
                if (namesHome(j + 1)) wordHome = true;
                char next = j + 1 < n ? s.charAt(j + 1) : 0;
                // A '$' followed by the closing quote or whitespace stays literal; anything else,
                // such as "$1", counts as expansion.
                if (next != '"' && next != ' ' && next != '\t' && next != '\n') wordExpansion = true;
            }
            raw.append(c);
            text.append(c);
            j++;
        }
        append(raw.toString(), text.toString());
        wordQuoted = true;
        lastUnquoted = 0;
        i = j + 1;
    }

    private void escaped() {
        char next = peek(1);
        // Rejects a trailing backslash, a line continuation, and escaped control characters other
        // than tab.
        if (next == 0 || next == '\n' || (Character.isISOControl(next) && next != '\t')) {
            throw Ambiguous.INSTANCE;
        }
        // Raw keeps the backslash and text keeps only the character; marking the word quoted stops
        // an escaped digit from being taken as a descriptor number.
        append(s.substring(i, i + 2), String.valueOf(next));
        wordQuoted = true;
        lastUnquoted = 0;
        i += 2;
    }

    private void dollar() {
        char next = peek(1);
        // ANSI-C and locale quoting ($'..' and $"..") are rejected.
        if (next == '(' || next == '[' || next == '\'' || next == '"') throw Ambiguous.INSTANCE;
        requirePlainBraceParameter(i + 1);
        if (namesHome(i + 1)) wordHome = true;
        // A '$' at the end of input or before whitespace or an operator stays literal.
        if (next != 0 && " \t\n;&|<>".indexOf(next) < 0) wordExpansion = true;
        unquoted('$');
    }

    private void requirePlainBraceParameter(int j) {
        if (j >= n || s.charAt(j) != '{') return;
        int k = j + 1;
        while (k < n && isNameChar(s.charAt(k))) k++;
        // Allows only ${name}: "${}" fails on an empty name, and "${HOME:-x}" fails because ':' is
        // not '}'.
        if (k == j + 1 || k >= n || s.charAt(k) != '}') throw Ambiguous.INSTANCE;
    }

    private boolean namesHome(int j) {
        int end;
        if (s.startsWith("HOME", j)) {
            end = j + 4;
        } else if (s.startsWith("{HOME", j)) {
            end = j + 5;
        } else {
            return false;
        }
        // The name must end here, so "$HOMEDIR" does not count but "${HOME}" and "$HOME/x" do.
        return end >= n || !isNameChar(s.charAt(end));
    }

    private static boolean isNameChar(char c) {
        return c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    private void redirect(char c) {
        // An unquoted digit word touching the operator is a descriptor number: "2>err" drops "2"
        // and targets "err", while "10>x" is rejected; in "2 >x" the space has already ended the
        // word.
        if (inWord && !wordQuoted && isAsciiDigits(wordText)) {
            if (wordText.length() > 1) throw Ambiguous.INSTANCE;
            resetWord();
        } else {
            endWord();
        }
        char next = peek(1);
        if (c == '<') {
            switch (next) {
                // Here-documents, here-strings and process substitution are rejected.
                case '<', '(' -> throw Ambiguous.INSTANCE;
                // "<>" opens its target for writing, so it is recorded as an output redirect.
                case '>' -> redirectOperator(2, Pending.OUTPUT);
                case '&' -> redirectOperator(2, Pending.DUP_INPUT);
                default -> redirectOperator(1, Pending.INPUT);
            }
        } else {
            switch (next) {
                case '(' -> throw Ambiguous.INSTANCE;
                case '>' -> redirectOperator(2, Pending.OUTPUT);
                case '&' -> redirectOperator(2, Pending.DUP_OUTPUT);
                // ">|" is recorded as a plain output redirect.
                case '|' -> redirectOperator(2, Pending.OUTPUT);
                default -> redirectOperator(1, Pending.OUTPUT);
            }
        }
    }

    private void redirectOperator(int length, Pending kind) {
        endWord();
        // Two operators without a target between them, as in "> >x", are rejected.
        if (pending != Pending.NONE) throw Ambiguous.INSTANCE;
        segRaw.append(s, i, i + length);
        i += length;
        pending = kind;
    }

    private void separator() {
        endSegment();
        i++;
    }

    private void endWord() {
        if (!inWord) return;
        Word word = new Word(wordRaw.toString(), wordText.toString(), wordHome, wordExpansion, wordGlob);
        resetWord();
        switch (pending) {
            case NONE -> words.add(word);
            case INPUT -> redirects.add(new Redirect(false, word));
            case OUTPUT -> redirects.add(new Redirect(true, word));
            // "<&" must name a descriptor or "-"; a file target is ambiguous.
            case DUP_INPUT -> { if (!isFdOperand(word.text())) throw Ambiguous.INSTANCE; }
            // ">&file" becomes an output redirect to that file, while ">&2" or ">&-" records
            // nothing.
            case DUP_OUTPUT -> { if (!isFdOperand(word.text())) redirects.add(new Redirect(true, word)); }
        }
        pending = Pending.NONE;
    }

    private static boolean isFdOperand(String text) {
        return text.equals("-") || isAsciiDigits(text);
    }

    /** Only ASCII digits count, not other Unicode digits. */
    private static boolean isAsciiDigits(CharSequence text) {
        return !text.isEmpty() && text.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    private void resetWord() {
        wordRaw.setLength(0);
        wordText.setLength(0);
        inWord = false;
        wordQuoted = wordHome = wordExpansion = wordGlob = wordBrace = false;
        lastUnquoted = 0;
    }

    private void endSegment() {
        endWord();
        // An operator left without a target at the end of a segment, as in "echo >", is rejected.
        if (pending != Pending.NONE) throw Ambiguous.INSTANCE;
        // Blank lines, comment-only lines and doubled separators produce no segment.
        if (!words.isEmpty() || !redirects.isEmpty()) {
            segments.add(new Segment(segRaw.toString().trim(), List.copyOf(words), List.copyOf(redirects)));
        }
        segRaw.setLength(0);
        words = new ArrayList<>();
        redirects = new ArrayList<>();
    }

    private enum Pending { NONE, INPUT, OUTPUT, DUP_INPUT, DUP_OUTPUT }
    /**
     * Carries no message, cause, suppression or stack trace; one shared instance only signals
     * rejection up to scan.
     */
    private static final class Ambiguous extends RuntimeException {
        private static final Ambiguous INSTANCE = new Ambiguous();
        private Ambiguous() { super(null, null, false, false); }
    }
}
