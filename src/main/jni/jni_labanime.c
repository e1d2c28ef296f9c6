/*
 * libjni_labanime: the keyboard's own dictionary engine, behind the natives of
 * com.quadeno.inputmethod.labankey.BinaryDictionary.
 *
 * A dictionary is a UTF-8 text file (docs/dictionary-format.md): a header line
 * "labankey-dictionary 1", then one entry a line, fields separated by tabs:
 *   w <word> <frequency> [<time>]        a word
 *   x <word> <frequency> [<time>]        a string counted but never offered as a word
 *   b <previous> <word> <frequency> [<time>]  a word pair (next-word prediction)
 *   s <shortcut> <target> <frequency>    typing <shortcut> offers <target>
 *   e <keyword> <item> <frequency>       an emoji (or other item) found by keyword
 * Blank lines and lines starting with '#' are skipped. Frequencies run 0..255.
 * The whole file is read into memory; an updatable dictionary is written back
 * in the same form by flush.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <uchar.h>

#define MAX_WORD_LENGTH 48
#define MAX_RESULTS 18
#define MAX_FREQUENCY 255
#define NOT_A_TIMESTAMP (-1)

#define KIND_COMPLETION 0
#define KIND_CORRECTION 1
#define KIND_PREDICTION 2
#define KIND_SHORTCUT 3
#define KIND_EMOJI 4

typedef struct {
    int *cp;
    int len;
} Str;

typedef struct {
    Str word;
    Str base;      /* the word without Vietnamese marks */
    int freq;
    int time;
    int notAWord;
    Str target;    /* shortcut target, len 0 when none */
    int targetFreq;
} Word;

typedef struct {
    int prev;
    int word;
    int freq;
    int time;
} Pair;

typedef struct {
    Str key;
    Str item;
    int freq;
} Item;

typedef struct {
    char *path;
    int updatable;
    Word *words;
    int nWords, capWords;
    Pair *pairs;
    int nPairs, capPairs;
    Item *items;
    int nItems, capItems;
} Dict;

/* ---------- Vietnamese letters ---------- */

/* Each row: the vowel without tone, then sắc, huyền, hỏi, ngã, nặng. */
static const char32_t VOWELS[12][7] = {
    U"aáàảãạ", U"ăắằẳẵặ", U"âấầẩẫậ", U"eéèẻẽẹ", U"êếềểễệ", U"iíìỉĩị",
    U"oóòỏõọ", U"ôốồổỗộ", U"ơớờởỡợ", U"uúùủũụ", U"ưứừửữự", U"yýỳỷỹỵ"
};
static const char VOWEL_BASE[12] = {'a', 'a', 'a', 'e', 'e', 'i', 'o', 'o', 'o', 'u', 'u', 'y'};
/* Keys that make the vowel's shape, by input method: Telex (0), VNI (1). */
static const char *VOWEL_KEYS[2][12] = {
    {"", "w", "a", "", "e", "", "", "o", "w", "", "w", ""},
    {"", "8", "6", "", "6", "", "", "6", "7", "", "7", ""}
};
static const char TONE_KEYS[2][6] = {{0, 's', 'f', 'r', 'x', 'j'}, {0, '1', '2', '3', '4', '5'}};

/* Finds c in the vowel table; returns its row and sets *tone, or -1. */
static int vowelRow(int c, int *tone) {
    for (int r = 0; r < 12; r++) {
        for (int t = 0; t < 6; t++) {
            if ((int) VOWELS[r][t] == c) {
                *tone = t;
                return r;
            }
        }
    }
    return -1;
}

static int baseLetter(int c) {
    int tone;
    if (c == 0x111) return 'd'; /* đ */
    int r = vowelRow(c, &tone);
    return r < 0 ? c : VOWEL_BASE[r];
}

/* The key sequence that types s with the given method: shape keys in place, the tone key last. */
static Str typingOf(const Str *s, int method) {
    Str out;
    out.cp = malloc(sizeof(int) * (s->len * 2 + 2));
    out.len = 0;
    int toneKey = 0;
    for (int i = 0; i < s->len; i++) {
        int c = s->cp[i], tone = 0;
        if (c == 0x111) {
            out.cp[out.len++] = 'd';
            out.cp[out.len++] = method == 1 ? '9' : 'd';
            continue;
        }
        int r = vowelRow(c, &tone);
        if (r < 0) {
            out.cp[out.len++] = c;
            continue;
        }
        out.cp[out.len++] = VOWEL_BASE[r];
        for (const char *k = VOWEL_KEYS[method][r]; *k; k++) out.cp[out.len++] = *k;
        if (tone) toneKey = TONE_KEYS[method][tone];
    }
    if (toneKey) out.cp[out.len++] = toneKey;
    return out;
}

/* ---------- strings ---------- */

static Str strCopy(const int *cp, int len) {
    Str s;
    s.len = len;
    s.cp = malloc(sizeof(int) * (len > 0 ? len : 1));
    if (len > 0) memcpy(s.cp, cp, sizeof(int) * len);
    return s;
}

static Str strBase(const Str *w) {
    Str s = strCopy(w->cp, w->len);
    for (int i = 0; i < s.len; i++) s.cp[i] = baseLetter(s.cp[i]);
    return s;
}

static int strEq(const Str *a, const int *cp, int len) {
    return a->len == len && (len == 0 || memcmp(a->cp, cp, sizeof(int) * len) == 0);
}

static int startsWith(const Str *a, const int *cp, int len) {
    return a->len >= len && (len == 0 || memcmp(a->cp, cp, sizeof(int) * len) == 0);
}

/* Decodes UTF-8 bytes [s, s + n) into code points. */
static Str fromUtf8(const char *s, int n) {
    Str out;
    out.cp = malloc(sizeof(int) * (n > 0 ? n : 1));
    out.len = 0;
    for (int i = 0; i < n;) {
        unsigned char c = (unsigned char) s[i];
        int cp, extra;
        if (c < 0x80) { cp = c; extra = 0; }
        else if ((c & 0xE0) == 0xC0) { cp = c & 0x1F; extra = 1; }
        else if ((c & 0xF0) == 0xE0) { cp = c & 0x0F; extra = 2; }
        else { cp = c & 0x07; extra = 3; }
        i++;
        for (int k = 0; k < extra && i < n; k++, i++) cp = (cp << 6) | (s[i] & 0x3F);
        out.cp[out.len++] = cp;
    }
    return out;
}

static void writeUtf8(FILE *f, const Str *s) {
    for (int i = 0; i < s->len; i++) {
        int c = s->cp[i];
        if (c < 0x80) fputc(c, f);
        else if (c < 0x800) { fputc(0xC0 | (c >> 6), f); fputc(0x80 | (c & 0x3F), f); }
        else if (c < 0x10000) {
            fputc(0xE0 | (c >> 12), f); fputc(0x80 | ((c >> 6) & 0x3F), f); fputc(0x80 | (c & 0x3F), f);
        } else {
            fputc(0xF0 | (c >> 18), f); fputc(0x80 | ((c >> 12) & 0x3F), f);
            fputc(0x80 | ((c >> 6) & 0x3F), f); fputc(0x80 | (c & 0x3F), f);
        }
    }
}

/* Edit distance of a against the closest prefix of b (prefixOnly) or all of b; swaps of two
 * neighbouring letters count once. */
static int editDistance(const int *a, int la, const int *b, int lb, int prefixOnly) {
    int w = lb + 1;
    int *d = malloc(sizeof(int) * (la + 1) * w);
    for (int i = 0; i <= la; i++) d[i * w] = i;
    for (int j = 0; j <= lb; j++) d[j] = j;
    for (int i = 1; i <= la; i++) {
        for (int j = 1; j <= lb; j++) {
            int cost = a[i - 1] == b[j - 1] ? 0 : 1;
            int v = d[(i - 1) * w + j - 1] + cost;
            if (d[(i - 1) * w + j] + 1 < v) v = d[(i - 1) * w + j] + 1;
            if (d[i * w + j - 1] + 1 < v) v = d[i * w + j - 1] + 1;
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]
                    && d[(i - 2) * w + j - 2] + 1 < v) {
                v = d[(i - 2) * w + j - 2] + 1;
            }
            d[i * w + j] = v;
        }
    }
    int best = d[la * w + lb];
    if (prefixOnly) {
        for (int j = 0; j <= lb; j++) if (d[la * w + j] < best) best = d[la * w + j];
    }
    free(d);
    return best;
}

/* ---------- the dictionary ---------- */

static int findWord(const Dict *d, const int *cp, int len) {
    for (int i = 0; i < d->nWords; i++) {
        if (strEq(&d->words[i].word, cp, len)) return i;
    }
    return -1;
}

static int addWord(Dict *d, const int *cp, int len) {
    int i = findWord(d, cp, len);
    if (i >= 0) return i;
    if (d->nWords == d->capWords) {
        d->capWords = d->capWords ? d->capWords * 2 : 64;
        d->words = realloc(d->words, sizeof(Word) * d->capWords);
    }
    Word *w = &d->words[d->nWords];
    memset(w, 0, sizeof(Word));
    w->word = strCopy(cp, len);
    w->base = strBase(&w->word);
    w->time = NOT_A_TIMESTAMP;
    w->notAWord = 1;
    w->target = strCopy(NULL, 0);
    return d->nWords++;
}

static int findPair(const Dict *d, int prev, int word) {
    for (int i = 0; i < d->nPairs; i++) {
        if (d->pairs[i].prev == prev && d->pairs[i].word == word) return i;
    }
    return -1;
}

static Pair *addPair(Dict *d, int prev, int word) {
    int i = findPair(d, prev, word);
    if (i >= 0) return &d->pairs[i];
    if (d->nPairs == d->capPairs) {
        d->capPairs = d->capPairs ? d->capPairs * 2 : 64;
        d->pairs = realloc(d->pairs, sizeof(Pair) * d->capPairs);
    }
    Pair *p = &d->pairs[d->nPairs++];
    p->prev = prev;
    p->word = word;
    p->freq = 0;
    p->time = NOT_A_TIMESTAMP;
    return p;
}

static void addItem(Dict *d, Str key, Str item, int freq) {
    if (d->nItems == d->capItems) {
        d->capItems = d->capItems ? d->capItems * 2 : 64;
        d->items = realloc(d->items, sizeof(Item) * d->capItems);
    }
    Item *it = &d->items[d->nItems++];
    it->key = key;
    it->item = item;
    it->freq = freq;
}

static int clampFreq(int f) {
    return f < 0 ? 0 : (f > MAX_FREQUENCY ? MAX_FREQUENCY : f);
}

/* Splits a line into tab-separated fields in place; returns the count. */
static int splitFields(char *line, char **fields, int max) {
    int n = 0;
    fields[n++] = line;
    for (char *p = line; *p && n < max; p++) {
        if (*p == '\t') {
            *p = 0;
            fields[n++] = p + 1;
        }
    }
    return n;
}

static void parseLine(Dict *d, char *line) {
    char *f[6];
    int n = splitFields(line, f, 6);
    if (n < 3 || f[0][1] != 0) return;
    Str a = fromUtf8(f[1], (int) strlen(f[1]));
    Str b = fromUtf8(f[2], (int) strlen(f[2]));
    switch (f[0][0]) {
        case 'w':
        case 'x': {
            int i = addWord(d, a.cp, a.len);
            d->words[i].freq = clampFreq(atoi(f[2]));
            d->words[i].notAWord = f[0][0] == 'x';
            if (n > 3) d->words[i].time = atoi(f[3]);
            break;
        }
        case 'b':
            if (n >= 4) {
                int p = addWord(d, a.cp, a.len);
                int w = addWord(d, b.cp, b.len);
                Pair *pair = addPair(d, p, w);
                pair->freq = clampFreq(atoi(f[3]));
                if (n > 4) pair->time = atoi(f[4]);
            }
            break;
        case 's':
            if (n >= 4) {
                int i = addWord(d, a.cp, a.len);
                free(d->words[i].target.cp);
                d->words[i].target = strCopy(b.cp, b.len);
                d->words[i].targetFreq = clampFreq(atoi(f[3]));
            }
            break;
        case 'e':
            if (n >= 4) {
                addItem(d, a, b, clampFreq(atoi(f[3])));
                return; /* the item keeps a and b */
            }
            break;
    }
    free(a.cp);
    free(b.cp);
}

static const char HEADER[] = "labankey-dictionary 1";

/* Reads the entries of [offset, offset + length) of the file (length <= 0: to its end) into d;
 * with header, the range must start with the header line. Returns 0 when the file cannot be
 * read or the header is wrong. */
static int readRange(Dict *d, const char *path, long offset, long length, int header) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    if (offset < 0 || offset > size) offset = size;
    if (length <= 0 || offset + length > size) length = size - offset;
    char *buf = malloc(length + 1);
    fseek(f, offset, SEEK_SET);
    long got = length > 0 ? (long) fread(buf, 1, length, f) : 0;
    fclose(f);
    buf[got] = 0;
    char *line = buf;
    int ok = !header;
    int first = header;
    while (line && *line) {
        char *next = strchr(line, '\n');
        if (next) *next++ = 0;
        int len = (int) strlen(line);
        if (len > 0 && line[len - 1] == '\r') line[--len] = 0;
        if (first) {
            first = 0;
            ok = strcmp(line, HEADER) == 0;
            if (!ok) break;
        } else if (len > 0 && line[0] != '#') {
            parseLine(d, line);
        }
        line = next;
    }
    free(buf);
    return ok;
}

static void freeDict(Dict *d);

/* A missing or unreadable file gives an empty dictionary when updatable, else none. */
static Dict *openDict(const char *path, long offset, long length, int updatable) {
    Dict *d = calloc(1, sizeof(Dict));
    d->path = strdup(path);
    d->updatable = updatable;
    FILE *f = fopen(path, "rb");
    if (!f && updatable) return d;
    if (f) fclose(f);
    if (!f || !readRange(d, path, offset, length, 1)) {
        freeDict(d);
        return NULL;
    }
    return d;
}

static void freeDict(Dict *d) {
    for (int i = 0; i < d->nWords; i++) {
        free(d->words[i].word.cp);
        free(d->words[i].base.cp);
        free(d->words[i].target.cp);
    }
    for (int i = 0; i < d->nItems; i++) {
        free(d->items[i].key.cp);
        free(d->items[i].item.cp);
    }
    free(d->words);
    free(d->pairs);
    free(d->items);
    free(d->path);
    free(d);
}

static void writeTime(FILE *f, int time) {
    if (time != NOT_A_TIMESTAMP) fprintf(f, "\t%d", time);
}

static int flushDict(const Dict *d) {
    FILE *f = fopen(d->path, "wb");
    if (!f) return 0;
    fprintf(f, "%s\n", HEADER);
    for (int i = 0; i < d->nWords; i++) {
        const Word *w = &d->words[i];
        if (w->notAWord && w->freq == 0 && w->target.len == 0) continue; /* only held for pairs */
        if (!w->notAWord || w->freq > 0) {
            fputs(w->notAWord ? "x\t" : "w\t", f);
            writeUtf8(f, &w->word);
            fprintf(f, "\t%d", w->freq);
            writeTime(f, w->time);
            fputc('\n', f);
        }
        if (w->target.len > 0) {
            fputs("s\t", f);
            writeUtf8(f, &w->word);
            fputc('\t', f);
            writeUtf8(f, &w->target);
            fprintf(f, "\t%d\n", w->targetFreq);
        }
    }
    for (int i = 0; i < d->nPairs; i++) {
        const Pair *p = &d->pairs[i];
        fputs("b\t", f);
        writeUtf8(f, &d->words[p->prev].word);
        fputc('\t', f);
        writeUtf8(f, &d->words[p->word].word);
        fprintf(f, "\t%d", p->freq);
        writeTime(f, p->time);
        fputc('\n', f);
    }
    for (int i = 0; i < d->nItems; i++) {
        fputs("e\t", f);
        writeUtf8(f, &d->items[i].key);
        fputc('\t', f);
        writeUtf8(f, &d->items[i].item);
        fprintf(f, "\t%d\n", d->items[i].freq);
    }
    return fclose(f) == 0;
}

static int pairFreq(const Dict *d, const Str *prev, int word) {
    if (!prev || prev->len == 0) return 0;
    int p = findWord(d, prev->cp, prev->len);
    if (p < 0) return 0;
    int i = findPair(d, p, word);
    return i < 0 ? 0 : d->pairs[i].freq;
}

/* ---------- results ---------- */

typedef struct {
    const Str *word;
    int score;
    int kind;
} Result;

typedef struct {
    Result r[MAX_RESULTS];
    int n;
} Results;

/* Keeps the best MAX_RESULTS by score, one entry per word. */
static void offer(Results *res, const Str *word, int score, int kind) {
    if (word->len == 0 || word->len > MAX_WORD_LENGTH) return;
    for (int i = 0; i < res->n; i++) {
        if (strEq(res->r[i].word, word->cp, word->len)) {
            if (score <= res->r[i].score) return;
            for (int j = i; j < res->n - 1; j++) res->r[j] = res->r[j + 1];
            res->n--;
            break;
        }
    }
    int pos = res->n;
    while (pos > 0 && res->r[pos - 1].score < score) pos--;
    if (pos >= MAX_RESULTS) return;
    int last = res->n < MAX_RESULTS ? res->n : MAX_RESULTS - 1;
    for (int j = last; j > pos; j--) res->r[j] = res->r[j - 1];
    res->r[pos].word = word;
    res->r[pos].score = score;
    res->r[pos].kind = kind;
    if (res->n < MAX_RESULTS) res->n++;
}

static int copyResults(JNIEnv *env, const Results *res, jintArray outCodePoints, jintArray outScores,
                       jintArray outKinds) {
    int cps[MAX_WORD_LENGTH];
    for (int i = 0; i < res->n; i++) {
        memset(cps, 0, sizeof(cps));
        memcpy(cps, res->r[i].word->cp, sizeof(int) * res->r[i].word->len);
        (*env)->SetIntArrayRegion(env, outCodePoints, i * MAX_WORD_LENGTH, MAX_WORD_LENGTH, cps);
        (*env)->SetIntArrayRegion(env, outScores, i, 1, &res->r[i].score);
        (*env)->SetIntArrayRegion(env, outKinds, i, 1, &res->r[i].kind);
    }
    return res->n;
}

/* ---------- JNI ---------- */

#define DICT(h) ((Dict *) (intptr_t) (h))
#define JNI(name) Java_com_quadeno_inputmethod_labankey_BinaryDictionary_##name

static Str fromJava(JNIEnv *env, jintArray a) {
    if (!a) return strCopy(NULL, 0);
    int len = (*env)->GetArrayLength(env, a);
    Str s;
    s.cp = malloc(sizeof(int) * (len > 0 ? len : 1));
    s.len = len;
    (*env)->GetIntArrayRegion(env, a, 0, len, s.cp);
    return s;
}

JNIEXPORT jlong JNICALL JNI(openNative)(JNIEnv *env, jclass clazz, jstring path, jlong offset,
                                        jlong length, jboolean updatable) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    Dict *d = openDict(p, (long) offset, (long) length, updatable);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL JNI(appendNative)(JNIEnv *env, jclass clazz, jlong dict, jstring path,
                                         jlong offset, jlong length) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    readRange(DICT(dict), p, (long) offset, (long) length, 0);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL JNI(closeNative)(JNIEnv *env, jclass clazz, jlong dict) {
    if (dict) freeDict(DICT(dict));
}

JNIEXPORT jboolean JNICALL JNI(flushNative)(JNIEnv *env, jclass clazz, jlong dict) {
    return dict && DICT(dict)->updatable && flushDict(DICT(dict));
}

/* The word's frequency, or -1 when it is not a word of the dictionary. */
JNIEXPORT jint JNICALL JNI(getFrequencyNative)(JNIEnv *env, jclass clazz, jlong dict,
                                               jintArray word) {
    Dict *d = DICT(dict);
    Str w = fromJava(env, word);
    int i = findWord(d, w.cp, w.len);
    free(w.cp);
    return i < 0 || d->words[i].notAWord ? -1 : d->words[i].freq;
}

/* The pair's frequency, or -1 when the dictionary has no such pair. */
JNIEXPORT jint JNICALL JNI(getNgramFrequencyNative)(JNIEnv *env, jclass clazz, jlong dict,
                                                    jintArray prev, jintArray word) {
    Dict *d = DICT(dict);
    Str p = fromJava(env, prev), w = fromJava(env, word);
    int pi = findWord(d, p.cp, p.len), wi = findWord(d, w.cp, w.len);
    int i = pi < 0 || wi < 0 ? -1 : findPair(d, pi, wi);
    free(p.cp);
    free(w.cp);
    return i < 0 ? -1 : d->pairs[i].freq;
}

/*
 * Suggestions for the typed word (lower case) after prev (may be empty). With nothing typed,
 * the words that followed prev. Scores: a word starting with the typed letters 4 * freq, with
 * them once the marks are taken off 3 * freq, within the allowed slips 2 * freq / (slips + 1);
 * a pair with prev adds its frequency twice; a shortcut typed in full gives its target at
 * 4 * its frequency.
 */
JNIEXPORT jint JNICALL JNI(getSuggestionsNative)(JNIEnv *env, jclass clazz, jlong dict,
                                                 jintArray typed, jintArray prev,
                                                 jboolean useFullEditDistance,
                                                 jintArray outCodePoints, jintArray outScores,
                                                 jintArray outKinds) {
    Dict *d = DICT(dict);
    Str t = fromJava(env, typed), p = fromJava(env, prev);
    Str tb = strBase(&t);
    Results res;
    res.n = 0;
    if (t.len == 0) {
        int pi = p.len > 0 ? findWord(d, p.cp, p.len) : -1;
        for (int i = 0; pi >= 0 && i < d->nPairs; i++) {
            const Pair *pair = &d->pairs[i];
            if (pair->prev == pi && pair->freq > 0 && !d->words[pair->word].notAWord) {
                offer(&res, &d->words[pair->word].word, pair->freq, KIND_PREDICTION);
            }
        }
    } else {
        int maxSlips = t.len < 3 ? 0 : (useFullEditDistance || t.len >= 6 ? 2 : 1);
        for (int i = 0; i < d->nWords; i++) {
            const Word *w = &d->words[i];
            if (w->target.len > 0 && strEq(&w->word, t.cp, t.len)) {
                offer(&res, &w->target, 4 * w->targetFreq, KIND_SHORTCUT);
            }
            if (w->notAWord || w->freq <= 0) continue;
            int score, kind = KIND_COMPLETION;
            if (startsWith(&w->word, t.cp, t.len)) {
                score = 4 * w->freq;
            } else if (startsWith(&w->base, tb.cp, tb.len)) {
                score = 3 * w->freq;
            } else if (maxSlips > 0) {
                int slips = editDistance(tb.cp, tb.len, w->base.cp, w->base.len, 1);
                if (slips > maxSlips) continue;
                score = 2 * w->freq / (slips + 1);
                kind = KIND_CORRECTION;
            } else {
                continue;
            }
            offer(&res, &w->word, score + 2 * pairFreq(d, &p, i), kind);
        }
    }
    int n = copyResults(env, &res, outCodePoints, outScores, outKinds);
    free(t.cp);
    free(p.cp);
    free(tb.cp);
    return n;
}

/*
 * The word the typed word (lower case) most likely meant, written to outWord; returns its
 * length, or 0 when the typed word stands or nothing fits. A word of the dictionary stands.
 * Candidates: the same letters with other marks (3 * freq), the word typed as raw keys of the
 * input method, 0 Telex or 1 VNI (3 * freq), one slip on the unmarked letters for words of
 * three letters or more (freq). A pair with prev adds twice its frequency; a word in the
 * history dictionary adds its frequency. correctionLevel 0 turns correction off.
 */
JNIEXPORT jint JNICALL JNI(getCorrectionNative)(JNIEnv *env, jclass clazz, jlong dict,
                                                jintArray typed, jintArray prev,
                                                jint correctionLevel, jint inputMethod,
                                                jlong historyDict, jintArray outWord) {
    Dict *d = DICT(dict);
    Dict *h = DICT(historyDict);
    Str t = fromJava(env, typed), p = fromJava(env, prev);
    Str tb = strBase(&t);
    int method = inputMethod == 1 ? 1 : 0;
    int best = -1, bestScore = 0;
    int known = findWord(d, t.cp, t.len);
    if (correctionLevel != 0 && t.len > 0 && (known < 0 || d->words[known].notAWord)) {
        for (int i = 0; i < d->nWords; i++) {
            const Word *w = &d->words[i];
            if (w->notAWord || w->freq <= 0) continue;
            int score = 0;
            if (strEq(&w->base, tb.cp, tb.len)) {
                score = 3 * w->freq;
            } else {
                Str keys = typingOf(&w->word, method);
                if (strEq(&keys, t.cp, t.len)) score = 3 * w->freq;
                free(keys.cp);
                if (score == 0 && t.len >= 3
                        && editDistance(tb.cp, tb.len, w->base.cp, w->base.len, 0) == 1) {
                    score = w->freq;
                }
            }
            if (score == 0) continue;
            score += 2 * pairFreq(d, &p, i);
            if (h) {
                int hi = findWord(h, w->word.cp, w->word.len);
                if (hi >= 0 && !h->words[hi].notAWord) score += h->words[hi].freq;
            }
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
    }
    int len = 0;
    if (best >= 0) {
        len = d->words[best].word.len;
        (*env)->SetIntArrayRegion(env, outWord, 0, len, d->words[best].word.cp);
    }
    free(t.cp);
    free(p.cp);
    free(tb.cp);
    return len;
}

/*
 * Adds to an updatable dictionary. A word written with a time counts probability more uses
 * (a history dictionary) or, with no probability (-1), is held without being a word of its own;
 * a word written with no time (-1) is forgotten, with its pairs. A shortcut target replaces the
 * word's target.
 */
JNIEXPORT jboolean JNICALL JNI(addUnigramNative)(JNIEnv *env, jclass clazz, jlong dict,
                                                 jintArray word, jint probability,
                                                 jintArray target, jint targetProbability,
                                                 jboolean isNotAWord, jint timestamp) {
    Dict *d = DICT(dict);
    if (!d->updatable) return JNI_FALSE;
    Str w = fromJava(env, word);
    if (w.len == 0 || w.len > MAX_WORD_LENGTH) {
        free(w.cp);
        return JNI_FALSE;
    }
    if (timestamp == NOT_A_TIMESTAMP) {
        int i = findWord(d, w.cp, w.len);
        free(w.cp);
        if (i < 0) return JNI_FALSE;
        d->words[i].notAWord = 1;
        d->words[i].freq = 0;
        for (int k = 0; k < d->nPairs;) {
            if (d->pairs[k].word == i || d->pairs[k].prev == i) d->pairs[k] = d->pairs[--d->nPairs];
            else k++;
        }
        return JNI_TRUE;
    }
    int i = addWord(d, w.cp, w.len);
    free(w.cp);
    Word *e = &d->words[i];
    if (probability >= 0) {
        e->freq = clampFreq(e->freq + probability);
        e->notAWord = isNotAWord;
    }
    e->time = timestamp;
    if (target) {
        Str t = fromJava(env, target);
        free(e->target.cp);
        e->target = t;
        e->targetFreq = clampFreq(targetProbability);
    }
    return JNI_TRUE;
}

/* Counts one more use of the pair prev word (a history dictionary), adding the word if new. */
JNIEXPORT jboolean JNICALL JNI(addNgramNative)(JNIEnv *env, jclass clazz, jlong dict,
                                               jintArray prev, jintArray word, jint count,
                                               jint timestamp) {
    Dict *d = DICT(dict);
    if (!d->updatable) return JNI_FALSE;
    Str p = fromJava(env, prev), w = fromJava(env, word);
    int ok = p.len > 0 && w.len > 0 && p.len <= MAX_WORD_LENGTH && w.len <= MAX_WORD_LENGTH;
    if (ok) {
        int pi = addWord(d, p.cp, p.len);
        int wi = addWord(d, w.cp, w.len);
        Pair *pair = addPair(d, pi, wi);
        pair->freq = clampFreq(pair->freq + count);
        pair->time = timestamp;
    }
    free(p.cp);
    free(w.cp);
    return ok;
}

JNIEXPORT jboolean JNICALL JNI(removeNgramNative)(JNIEnv *env, jclass clazz, jlong dict,
                                                  jintArray prev, jintArray word) {
    Dict *d = DICT(dict);
    Str p = fromJava(env, prev), w = fromJava(env, word);
    int pi = findWord(d, p.cp, p.len), wi = findWord(d, w.cp, w.len);
    int i = pi < 0 || wi < 0 ? -1 : findPair(d, pi, wi);
    if (i >= 0 && d->updatable) d->pairs[i] = d->pairs[--d->nPairs];
    free(p.cp);
    free(w.cp);
    return i >= 0 && d->updatable;
}

/*
 * Items whose keyword starts with the key (whole keyword when exact), best first; each word of
 * a several-word key is looked up too.
 */
JNIEXPORT jint JNICALL JNI(searchItemsNative)(JNIEnv *env, jclass clazz, jlong dict,
                                              jintArray key, jboolean exact,
                                              jintArray outCodePoints, jintArray outScores,
                                              jintArray outKinds) {
    Dict *d = DICT(dict);
    Str k = fromJava(env, key);
    Results res;
    res.n = 0;
    for (int start = 0; start < k.len;) {
        int end = start;
        while (end < k.len && k.cp[end] != ' ') end++;
        int whole = start == 0 && end == k.len;
        for (int i = 0; i < d->nItems; i++) {
            const Item *it = &d->items[i];
            int hit = exact ? strEq(&it->key, k.cp + start, end - start)
                            : startsWith(&it->key, k.cp + start, end - start);
            if (!hit && !whole) hit = strEq(&it->key, k.cp, k.len);
            if (hit) offer(&res, &it->item, it->freq, KIND_EMOJI);
        }
        start = end + 1;
    }
    int n = copyResults(env, &res, outCodePoints, outScores, outKinds);
    free(k.cp);
    return n;
}

/* A picked item is used once more: every entry of it goes up by one. */
JNIEXPORT void JNICALL JNI(feedbackPickedItemNative)(JNIEnv *env, jclass clazz, jlong dict,
                                                     jintArray item) {
    Dict *d = DICT(dict);
    Str it = fromJava(env, item);
    for (int i = 0; i < d->nItems; i++) {
        if (strEq(&d->items[i].item, it.cp, it.len)) d->items[i].freq = clampFreq(d->items[i].freq + 1);
    }
    free(it.cp);
}

/* Drops pairs and words of a history dictionary whose time is older than the given time. */
JNIEXPORT void JNICALL JNI(forgetOlderThanNative)(JNIEnv *env, jclass clazz, jlong dict,
                                                  jint time) {
    Dict *d = DICT(dict);
    for (int k = 0; k < d->nPairs;) {
        if (d->pairs[k].time != NOT_A_TIMESTAMP && d->pairs[k].time < time) d->pairs[k] = d->pairs[--d->nPairs];
        else k++;
    }
    for (int i = 0; i < d->nWords; i++) {
        Word *w = &d->words[i];
        if (w->time != NOT_A_TIMESTAMP && w->time < time && w->target.len == 0) {
            w->freq = 0;
            w->notAWord = 1;
        }
    }
}
