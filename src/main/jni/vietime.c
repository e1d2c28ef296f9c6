/*
 * libvietime: the Vietnamese input engine behind com.quadeno.labankey.VietIme.
 *
 * One global word buffer is rewritten keystroke by keystroke. Each entry holds a base letter, its
 * vowel mark (roof, hook, breve, or the stroke of đ), its tone and its case, so a key may change a
 * letter typed earlier in the word: Telex "tieengs" gives "tiếng". After every change the tone is
 * moved to the vowel Vietnamese orthography puts it on. process() answers 1 when the word is not
 * simply the previous word followed by the typed character; the caller then reads the whole word
 * with getProcessedString().
 *
 * Input methods are key maps from a typed character to a VietKey command (the ordinals of
 * VietIme.VietKey); a character with no command is an ordinary letter. Options come from
 * VietImeOptions; macros are the "from:to" lines of the shortcut file ShortcutManager writes.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <uchar.h>

/* VietIme.VietKey ordinals. */
enum {
    vneRoofAll, vneRoof_a, vneRoof_e, vneRoof_o, vneHookAll, vneHook_uo, vneHook_u, vneHook_o,
    vneBowl, vneDd, vneTone0, vneTone1, vneTone2, vneTone3, vneTone4, vneTone5, vne_telex_w,
    vneMapChar, vneEscChar, vneNormal, vneCount
};

/* VietIme.Method values. */
enum { UkTelex, UkVni, UkViqr, UkMsVi, UkUsrIM, UkSimpleTelex, METHOD_COUNT };

/* VietIme.Charset values. */
#define CONV_CHARSET_UNICODE 0
#define CONV_CHARSET_UNIUTF8 1
#define CONV_CHARSET_XUTF8 12

/* Vowel marks; MARK_STROKE is the bar of đ. */
enum { MARK_NONE, MARK_ROOF, MARK_HOOK, MARK_BREVE, MARK_STROKE };

/* Results of applying a command to the word. */
enum { RES_NA, RES_APPLIED, RES_UNDONE, RES_UNDONE_KEEP_KEY };

#define MAX_WORD 128

typedef struct {
    int code;             /* lowercase ASCII base for letters, the character itself otherwise */
    unsigned char letter; /* 1 for a letter the engine may mark */
    unsigned char upper;
    unsigned char mark;
    unsigned char tone;   /* 0 none, 1 sắc, 2 huyền, 3 hỏi, 4 ngã, 5 nặng */
    unsigned char fromW;  /* ư made by a lone Telex w */
} VChar;

typedef struct {
    int markAnywhere, modernStyle, macroEnabled, spellCheckOn, autoRecover, preeditMode,
        enhancedTelex, quickPrefix, quickSuffix;
} Options;

/* Precomposed vowels: [vowel][tone], lowercase; tone order as VietKey vneTone0..vneTone5. */
static const int VOWELS[12][6] = {
    {0x0061, 0x00E1, 0x00E0, 0x1EA3, 0x00E3, 0x1EA1}, /* a */
    {0x0103, 0x1EAF, 0x1EB1, 0x1EB3, 0x1EB5, 0x1EB7}, /* ă */
    {0x00E2, 0x1EA5, 0x1EA7, 0x1EA9, 0x1EAB, 0x1EAD}, /* â */
    {0x0065, 0x00E9, 0x00E8, 0x1EBB, 0x1EBD, 0x1EB9}, /* e */
    {0x00EA, 0x1EBF, 0x1EC1, 0x1EC3, 0x1EC5, 0x1EC7}, /* ê */
    {0x0069, 0x00ED, 0x00EC, 0x1EC9, 0x0129, 0x1ECB}, /* i */
    {0x006F, 0x00F3, 0x00F2, 0x1ECF, 0x00F5, 0x1ECD}, /* o */
    {0x00F4, 0x1ED1, 0x1ED3, 0x1ED5, 0x1ED7, 0x1ED9}, /* ô */
    {0x01A1, 0x1EDB, 0x1EDD, 0x1EDF, 0x1EE1, 0x1EE3}, /* ơ */
    {0x0075, 0x00FA, 0x00F9, 0x1EE7, 0x0169, 0x1EE5}, /* u */
    {0x01B0, 0x1EE9, 0x1EEB, 0x1EED, 0x1EEF, 0x1EF1}, /* ư */
    {0x0079, 0x00FD, 0x1EF3, 0x1EF7, 0x1EF9, 0x1EF5}, /* y */
};
static const char VOWEL_BASE[12] = {'a', 'a', 'a', 'e', 'e', 'i', 'o', 'o', 'o', 'u', 'u', 'y'};
static const unsigned char VOWEL_MARK[12] = {MARK_NONE, MARK_BREVE, MARK_ROOF, MARK_NONE, MARK_ROOF,
        MARK_NONE, MARK_NONE, MARK_ROOF, MARK_HOOK, MARK_NONE, MARK_HOOK, MARK_NONE};

#define FIN_NONE 0  /* no final consonant may follow */
#define FIN_OK 1    /* a final consonant may follow */
#define TRANSIT 2   /* a stage on the way to a marked nucleus (ie before iê): accepted while typing */

/* Vowel nuclei of Vietnamese syllables, toneless, with what may follow them. */
static const struct { const char16_t *v; int flags; } NUCLEI[] = {
    {u"a", FIN_OK}, {u"ă", FIN_OK}, {u"â", FIN_OK}, {u"e", FIN_OK}, {u"ê", FIN_OK},
    {u"i", FIN_OK}, {u"o", FIN_OK}, {u"ô", FIN_OK}, {u"ơ", FIN_OK}, {u"u", FIN_OK},
    {u"ư", FIN_OK}, {u"y", FIN_NONE},
    {u"ai", FIN_NONE}, {u"ao", FIN_NONE}, {u"au", FIN_NONE}, {u"ay", FIN_NONE},
    {u"âu", FIN_NONE}, {u"ây", FIN_NONE}, {u"eo", FIN_NONE}, {u"êu", FIN_NONE},
    {u"ia", FIN_NONE}, {u"iê", FIN_OK}, {u"iu", FIN_NONE}, {u"oa", FIN_OK}, {u"oă", FIN_OK},
    {u"oe", FIN_OK}, {u"oi", FIN_NONE}, {u"oo", FIN_OK}, {u"ôi", FIN_NONE}, {u"ơi", FIN_NONE},
    {u"ua", FIN_NONE}, {u"uâ", FIN_OK}, {u"uê", FIN_OK}, {u"ui", FIN_NONE}, {u"uô", FIN_OK},
    {u"uơ", FIN_NONE}, {u"uy", FIN_OK}, {u"ưa", FIN_NONE}, {u"ưi", FIN_NONE},
    {u"ưu", FIN_NONE}, {u"ươ", FIN_OK}, {u"yê", FIN_OK},
    {u"iêu", FIN_NONE}, {u"oai", FIN_NONE}, {u"oay", FIN_NONE}, {u"oeo", FIN_NONE},
    {u"uây", FIN_NONE}, {u"uôi", FIN_NONE}, {u"uya", FIN_NONE}, {u"uyê", FIN_OK},
    {u"uyu", FIN_NONE}, {u"ươi", FIN_NONE}, {u"ươu", FIN_NONE}, {u"yêu", FIN_NONE},
    {u"ie", FIN_OK | TRANSIT}, {u"ye", FIN_OK | TRANSIT}, {u"uo", FIN_OK | TRANSIT},
    {u"ưo", FIN_OK | TRANSIT}, {u"uye", FIN_OK | TRANSIT}, {u"ieu", FIN_NONE | TRANSIT},
    {u"yeu", FIN_NONE | TRANSIT}, {u"uoi", FIN_NONE | TRANSIT}, {u"uou", FIN_NONE | TRANSIT},
};

/* Initial consonants; 'D' stands for đ. */
static const char *INITIALS[] = {
    "", "b", "c", "ch", "d", "D", "g", "gh", "gi", "h", "k", "kh", "l", "m", "n", "ng", "ngh",
    "nh", "p", "ph", "qu", "r", "s", "t", "th", "tr", "v", "x", NULL
};

static const char *FINALS[] = { "", "c", "ch", "m", "n", "ng", "nh", "p", "t", NULL };

/* Engine state. */
static VChar gWord[MAX_WORD];
static int gLen;
static int gRaw[MAX_WORD];       /* the keys typed for this word, for auto-recovery and macros */
static int gRawLen;
static int gOverflow;            /* the word outgrew the buffer: the caller keeps it from here on */
static int gFinished;            /* a separator ended the word; the next key starts a new one */
static int gMethod = UkTelex;
static int gEncoding = CONV_CHARSET_XUTF8;
static int gShift, gCaps;
static Options gOpt;
static signed char gKeyMap[METHOD_COUNT][128];
static int gMapChar[128];        /* MS-VI: the letter a vneMapChar key types (lowercase) */

typedef struct { jchar *from; int fromLen; jchar *to; int toLen; } Macro;
static Macro *gMacros;
static int gMacroCount;

static jfieldID gFid[9];
static const char *OPTION_FIELDS[9] = {
    "markAnywhere", "modernStyle", "macroEnabled", "spellCheckOn", "autoRecover",
    "preeditMode", "enhancedTelex", "quickPrefix", "quickSuffix"
};

/* ---------------------------------------------------------------- characters */

static int to_lower(int c) {
    if (c >= 'A' && c <= 'Z') return c + 32;
    if (c >= 0xC0 && c <= 0xDE && c != 0xD7) return c + 32;
    if ((c >= 0x100 && c <= 0x12F) || (c >= 0x132 && c <= 0x137) || (c >= 0x14A && c <= 0x177))
        return c | 1;
    if ((c >= 0x139 && c <= 0x148) || (c >= 0x179 && c <= 0x17E)) return (c & 1) ? c + 1 : c;
    if (c == 0x1A0 || c == 0x1AF) return c + 1;
    if (c >= 0x1EA0 && c <= 0x1EF9) return c | 1;
    return c;
}

static int to_upper(int c) {
    if (c >= 'a' && c <= 'z') return c - 32;
    if (c >= 0xE0 && c <= 0xFE && c != 0xF7) return c - 32;
    if ((c >= 0x100 && c <= 0x12F) || (c >= 0x132 && c <= 0x137) || (c >= 0x14A && c <= 0x177))
        return c & ~1;
    if ((c >= 0x139 && c <= 0x148) || (c >= 0x179 && c <= 0x17E)) return (c & 1) ? c : c - 1;
    if (c == 0x1A1 || c == 0x1B0) return c - 1;
    if (c >= 0x1EA0 && c <= 0x1EF9) return c & ~1;
    return c;
}

static int is_upper(int c) {
    return to_lower(c) != c;
}

static int is_vowel_base(int b) {
    return b == 'a' || b == 'e' || b == 'i' || b == 'o' || b == 'u' || b == 'y';
}

static int is_vowel(const VChar *v) {
    return v->letter && is_vowel_base(v->code);
}

static int vowel_index(int base, int mark) {
    int i;
    for (i = 0; i < 12; i++)
        if (VOWEL_BASE[i] == base && VOWEL_MARK[i] == mark) return i;
    return -1;
}

/* The character a word entry shows. */
static int render_char(const VChar *v, int withTone) {
    int c;
    if (!v->letter) return v->code;
    if (is_vowel_base(v->code)) {
        int i = vowel_index(v->code, v->mark);
        c = VOWELS[i < 0 ? vowel_index(v->code, MARK_NONE) : i][withTone ? v->tone : 0];
    } else if (v->code == 'd' && v->mark == MARK_STROKE) {
        c = 0x111;
    } else {
        c = v->code;
    }
    return v->upper ? to_upper(c) : c;
}

/* Splits a typed character into base letter, mark, tone and case. */
static VChar decompose(int c) {
    VChar v;
    int lc = to_lower(c), i, t;
    memset(&v, 0, sizeof v);
    v.code = c;
    v.upper = (unsigned char) (lc != c);
    if (lc >= 'a' && lc <= 'z') {
        v.letter = 1;
        v.code = lc;
        return v;
    }
    if (lc == 0x111) {
        v.letter = 1;
        v.code = 'd';
        v.mark = MARK_STROKE;
        return v;
    }
    for (i = 0; i < 12; i++)
        for (t = 0; t < 6; t++)
            if (VOWELS[i][t] == lc) {
                v.letter = 1;
                v.code = VOWEL_BASE[i];
                v.mark = VOWEL_MARK[i];
                v.tone = (unsigned char) t;
                return v;
            }
    v.upper = 0;
    return v;
}

static VChar letter(int base, int mark, int upper) {
    VChar v;
    memset(&v, 0, sizeof v);
    v.code = base;
    v.letter = 1;
    v.mark = (unsigned char) mark;
    v.upper = (unsigned char) (upper != 0);
    return v;
}

/* Writes the word as UTF-16; returns its length. */
static int render(const VChar *w, int n, jchar *out) {
    int i, len = 0;
    for (i = 0; i < n; i++) {
        int c = render_char(&w[i], 1);
        if (c >= 0x10000) {
            c -= 0x10000;
            out[len++] = (jchar) (0xD800 + (c >> 10));
            out[len++] = (jchar) (0xDC00 + (c & 0x3FF));
        } else {
            out[len++] = (jchar) c;
        }
    }
    return len;
}

/* ---------------------------------------------------------------- syllables */

typedef struct {
    int start; /* first letter of the syllable: the letters after the last non-letter */
    int vs;    /* vowel nucleus [vs, ve) */
    int ve;
    int end;
} Syl;

/* Finds the last syllable of the word; returns 0 when it has no vowel. */
static int find_syllable(const VChar *w, int n, Syl *s) {
    int i;
    s->end = n;
    s->start = n;
    while (s->start > 0 && w[s->start - 1].letter) s->start--;
    for (i = n - 1; i >= s->start && !is_vowel(&w[i]); i--) {}
    if (i < s->start) {
        s->vs = s->ve = n;
        return 0;
    }
    s->ve = i + 1;
    while (i >= s->start && is_vowel(&w[i])) i--;
    s->vs = i + 1;
    /* In "gi" and "qu" before another vowel, the i and u belong to the initial consonant. */
    if (s->ve - s->vs >= 2 && s->vs - 1 >= s->start && w[s->vs].mark == MARK_NONE
            && ((w[s->vs - 1].code == 'g' && w[s->vs].code == 'i')
                || (w[s->vs - 1].code == 'q' && w[s->vs].code == 'u')))
        s->vs++;
    return 1;
}

static int in_list(const char **list, const char *s) {
    int i;
    for (i = 0; list[i]; i++)
        if (!strcmp(list[i], s)) return 1;
    return 0;
}

/* Builds the lowercase consonant string of w[from, to); 'D' is đ. Returns 0 for a vowel. */
static int consonants(const VChar *w, int from, int to, char *buf, int size) {
    int i, k = 0;
    for (i = from; i < to; i++) {
        if (k >= size - 1) return 0;
        if (w[i].code == 'd' && w[i].mark == MARK_STROKE) buf[k++] = 'D';
        else if (w[i].mark != MARK_NONE) return 0;
        else buf[k++] = (char) w[i].code;
    }
    buf[k] = 0;
    return 1;
}

static int nucleus_flags(const VChar *w, int from, int to) {
    char16_t v[8];
    int i, k, n = to - from;
    if (n <= 0 || n > 3) return -1;
    for (i = 0; i < n; i++) v[i] = (char16_t) render_char(&(VChar) {w[from + i].code, 1, 0,
            w[from + i].mark, 0, 0}, 0);
    for (k = 0; k < (int) (sizeof NUCLEI / sizeof NUCLEI[0]); k++) {
        const char16_t *p = NUCLEI[k].v;
        for (i = 0; i < n && p[i] == v[i]; i++) {}
        if (i == n && p[n] == 0) return NUCLEI[k].flags;
    }
    return -1;
}

static int syllable_tone(const VChar *w, const Syl *s) {
    int i;
    for (i = s->start; i < s->end; i++)
        if (w[i].letter && w[i].tone) return w[i].tone;
    return 0;
}

/*
 * Whether the whole word is a Vietnamese syllable, or the beginning of one. Stages such as "ie"
 * (before iê) pass only while typing (strict == 0).
 */
static int valid_word(const VChar *w, int n, int strict) {
    Syl s;
    char ini[8], fin[8];
    int flags, first, tone;
    if (n == 0) return 1;
    if (!find_syllable(w, n, &s)) {
        return s.start == 0 && consonants(w, 0, n, ini, sizeof ini) && in_list(INITIALS, ini);
    }
    if (s.start != 0) return 0;
    if (!consonants(w, 0, s.vs, ini, sizeof ini) || !in_list(INITIALS, ini)) return 0;
    if (!consonants(w, s.ve, n, fin, sizeof fin) || !in_list(FINALS, fin)) return 0;
    flags = nucleus_flags(w, s.vs, s.ve);
    if (flags < 0 || (strict && (flags & TRANSIT))) return 0;
    if (fin[0] && !(flags & FIN_OK)) return 0;
    first = w[s.vs].code;
    /* Spelling of the initial before front vowels: k, gh, ngh before e ê i y; c, g, ng elsewhere. */
    if (!strcmp(ini, "c") && (first == 'e' || first == 'i' || first == 'y')) return 0;
    if (!strcmp(ini, "k") && !(first == 'e' || first == 'i' || first == 'y')) return 0;
    if ((!strcmp(ini, "gh") || !strcmp(ini, "ngh")) && !(first == 'e' || first == 'i')) return 0;
    if (!strcmp(ini, "g") && first == 'e') return 0;
    if (!strcmp(ini, "ng") && (first == 'e' || first == 'i')) return 0;
    if (!strcmp(ini, "qu") && first == 'u') return 0;
    /* ch and nh close only a, ê, i, y. */
    if (!strcmp(fin, "ch") || !strcmp(fin, "nh")) {
        const VChar *last = &w[s.ve - 1];
        if (!((last->code == 'a' && last->mark == MARK_NONE) || (last->code == 'e'
                && last->mark == MARK_ROOF) || last->code == 'i' || last->code == 'y'))
            return 0;
    }
    /* After c, ch, p, t only sắc and nặng. */
    tone = syllable_tone(w, &s);
    if ((!strcmp(fin, "c") || !strcmp(fin, "ch") || !strcmp(fin, "p") || !strcmp(fin, "t"))
            && tone != 0 && tone != 1 && tone != 5)
        return 0;
    return 1;
}

/* Index of the vowel that carries the tone of the syllable. */
static int tone_position(const VChar *w, const Syl *s) {
    int i, n = s->ve - s->vs;
    for (i = s->ve - 1; i >= s->vs; i--)
        if (w[i].mark != MARK_NONE) return i; /* the marked vowel; ơ of ươ */
    if (s->ve < s->end) return s->ve - 1;     /* closed syllable: the last vowel */
    if (n == 1) return s->vs;
    if (n >= 3) return s->vs + 1;
    if (gOpt.modernStyle) {
        int a = w[s->vs].code, b = w[s->vs + 1].code;
        if ((a == 'o' && (b == 'a' || b == 'e')) || (a == 'u' && b == 'y')) return s->vs + 1;
    }
    return s->vs;
}

/* Moves the syllable's tone onto the vowel that should carry it. */
static void place_tone(VChar *w, int n) {
    Syl s;
    int i, tone;
    find_syllable(w, n, &s);
    tone = syllable_tone(w, &s);
    for (i = s.start; i < n; i++)
        if (w[i].letter) w[i].tone = 0;
    if (tone && s.vs < s.ve) w[tone_position(w, &s)].tone = (unsigned char) tone;
}

/* Accepts a changed copy of the word when spell checking allows it. */
static int accept(VChar *w, int n) {
    place_tone(w, n);
    return !gOpt.spellCheckOn || valid_word(w, n, 0);
}

/* ---------------------------------------------------------------- commands */

/* Roof (^) on a, e or o; targets is a string of the base vowels it may go on. */
static int cmd_roof(VChar *w, int n, const char *targets) {
    Syl s;
    VChar t[MAX_WORD];
    int i, undone = 0, chosen = -1;
    if (!find_syllable(w, n, &s)) return RES_NA;
    if (!gOpt.markAnywhere && s.ve != n) return RES_NA;
    for (i = s.vs; i < s.ve; i++)
        if (w[i].mark == MARK_ROOF && strchr(targets, w[i].code)) {
            w[i].mark = MARK_NONE;
            undone = 1;
        }
    if (undone) return RES_UNDONE;
    for (i = s.ve - 1; i >= s.vs; i--) {
        if (!strchr(targets, w[i].code) || w[i].code == 'u' || w[i].code == 'i'
                || w[i].code == 'y')
            continue;
        memcpy(t, w, n * sizeof(VChar));
        t[i].mark = MARK_ROOF;
        /* ươ loses both hooks when its o takes the roof: ươ + ^ gives uô. */
        if (i > s.vs && t[i - 1].code == 'u' && t[i - 1].mark == MARK_HOOK) t[i - 1].mark = MARK_NONE;
        if (accept(t, n)) {
            chosen = i;
            break;
        }
    }
    if (chosen < 0) return RES_NA;
    memcpy(w, t, n * sizeof(VChar));
    return RES_APPLIED;
}

/* Hook (ơ ư ươ) and breve (ă). allowed: 'u', 'o', 'a' for the vowels it may mark. */
static int cmd_hook(VChar *w, int *n, const char *allowed, int loneW, int upper) {
    Syl s;
    VChar t[MAX_WORD];
    int i, undone = 0, hasVowel;
    hasVowel = find_syllable(w, *n, &s);
    if (hasVowel && strchr(allowed, 'u') && strchr(allowed, 'o')
            && (gOpt.markAnywhere || s.ve == *n)) {
        /* uo, ưo and uơ take both hooks: ươ. */
        for (i = s.vs; i + 1 < s.ve; i++) {
            if (w[i].code == 'u' && w[i + 1].code == 'o'
                    && (w[i].mark != MARK_HOOK || w[i + 1].mark != MARK_HOOK)
                    && (w[i].mark == MARK_NONE || w[i].mark == MARK_HOOK)) {
                memcpy(t, w, *n * sizeof(VChar));
                t[i].mark = MARK_HOOK;
                t[i + 1].mark = MARK_HOOK;
                t[i].fromW = 0;
                if (accept(t, *n)) {
                    memcpy(w, t, *n * sizeof(VChar));
                    return RES_APPLIED;
                }
            }
        }
    }
    if (hasVowel) {
        for (i = s.vs; i < s.ve; i++) {
            int m = w[i].mark;
            if ((m == MARK_HOOK && strchr(allowed, w[i].code))
                    || (m == MARK_BREVE && strchr(allowed, 'a'))) {
                if (w[i].fromW && loneW) {
                    /* ww: the ư a lone w made turns back into that w. */
                    w[i] = letter('w', MARK_NONE, w[i].upper);
                    return RES_UNDONE_KEEP_KEY;
                }
                w[i].mark = MARK_NONE;
                undone = 1;
            }
        }
        if (undone) return RES_UNDONE;
        if (gOpt.markAnywhere || s.ve == *n) {
            /* Single vowels, first to last: the first that makes a valid syllable wins. */
            for (i = s.vs; i < s.ve; i++) {
                int c = w[i].code;
                /* A roofed â or ô may turn into ă or ơ. */
                if (!strchr(allowed, c) || c == 'e' || c == 'i' || c == 'y'
                        || (w[i].mark != MARK_NONE && w[i].mark != MARK_ROOF))
                    continue;
                memcpy(t, w, *n * sizeof(VChar));
                t[i].mark = (unsigned char) (c == 'a' ? MARK_BREVE : MARK_HOOK);
                if (accept(t, *n)) {
                    memcpy(w, t, *n * sizeof(VChar));
                    return RES_APPLIED;
                }
            }
        }
    }
    if (loneW && *n < MAX_WORD - 1) {
        /* Enhanced Telex: a w that marks nothing types ư. */
        memcpy(t, w, *n * sizeof(VChar));
        t[*n] = letter('u', MARK_HOOK, upper);
        t[*n].fromW = 1;
        if (accept(t, *n + 1)) {
            memcpy(w, t, (*n + 1) * sizeof(VChar));
            (*n)++;
            return RES_APPLIED;
        }
    }
    return RES_NA;
}

/* d at the start of the syllable becomes đ. */
static int cmd_dd(VChar *w, int n) {
    Syl s;
    VChar t[MAX_WORD];
    find_syllable(w, n, &s);
    if (s.start >= n || w[s.start].code != 'd') return RES_NA;
    if (w[s.start].mark == MARK_STROKE) {
        w[s.start].mark = MARK_NONE;
        return RES_UNDONE;
    }
    if (!gOpt.markAnywhere && s.start != n - 1) return RES_NA;
    memcpy(t, w, n * sizeof(VChar));
    t[s.start].mark = MARK_STROKE;
    if (!accept(t, n)) return RES_NA;
    memcpy(w, t, n * sizeof(VChar));
    return RES_APPLIED;
}

static int cmd_tone(VChar *w, int n, int tone) {
    Syl s;
    VChar t[MAX_WORD];
    int cur, i;
    if (!find_syllable(w, n, &s)) return RES_NA;
    cur = syllable_tone(w, &s);
    if (tone == 0 || cur == tone) {
        if (cur == 0) return RES_NA;
        for (i = s.start; i < n; i++) w[i].tone = 0;
        return tone == 0 ? RES_APPLIED : RES_UNDONE;
    }
    memcpy(t, w, n * sizeof(VChar));
    for (i = s.start; i < n; i++) t[i].tone = 0;
    t[s.vs].tone = (unsigned char) tone;
    if (!accept(t, n)) return RES_NA;
    memcpy(w, t, n * sizeof(VChar));
    return RES_APPLIED;
}

/* Applies a VietKey command to the word; key is the typed character (0 for gestures). */
static int apply_command(VChar *w, int *n, int command, int key) {
    int upper = key ? is_upper(key) : 0;
    int loneW = key && gOpt.enhancedTelex && gMethod != UkSimpleTelex;
    switch (command) {
    case vneRoofAll: return cmd_roof(w, *n, "aeo");
    case vneRoof_a: return cmd_roof(w, *n, "a");
    case vneRoof_e: return cmd_roof(w, *n, "e");
    case vneRoof_o: return cmd_roof(w, *n, "o");
    case vneHookAll: return cmd_hook(w, n, "uoa", 0, upper);
    case vneHook_uo: return cmd_hook(w, n, "uo", 0, upper);
    case vneHook_u: return cmd_hook(w, n, "u", 0, upper);
    case vneHook_o: return cmd_hook(w, n, "o", 0, upper);
    case vneBowl: return cmd_hook(w, n, "a", 0, upper);
    case vne_telex_w: return cmd_hook(w, n, "uoa", loneW, upper);
    case vneDd: return cmd_dd(w, *n);
    case vneTone0: case vneTone1: case vneTone2: case vneTone3: case vneTone4: case vneTone5:
        return cmd_tone(w, *n, command - vneTone0);
    default: return RES_NA;
    }
}

/* ---------------------------------------------------------------- key maps */

static void set_keys(int method, const char *keys, int command) {
    for (; *keys; keys++) {
        gKeyMap[method][(int) *keys] = (signed char) command;
        if (*keys >= 'a' && *keys <= 'z') gKeyMap[method][*keys - 32] = (signed char) command;
    }
}

static void map_char(int key, int base, int mark) {
    gKeyMap[UkMsVi][key] = vneMapChar;
    gMapChar[key] = base | (mark << 8);
}

static void init_key_maps(void) {
    int m;
    memset(gKeyMap, -1, sizeof gKeyMap);
    for (m = 0; m < METHOD_COUNT; m++) {
        if (m != UkTelex && m != UkSimpleTelex && m != UkUsrIM) continue;
        set_keys(m, "a", vneRoof_a);
        set_keys(m, "e", vneRoof_e);
        set_keys(m, "o", vneRoof_o);
        set_keys(m, "w", vne_telex_w);
        set_keys(m, "d", vneDd);
        set_keys(m, "z", vneTone0);
        set_keys(m, "s", vneTone1);
        set_keys(m, "f", vneTone2);
        set_keys(m, "r", vneTone3);
        set_keys(m, "x", vneTone4);
        set_keys(m, "j", vneTone5);
    }
    set_keys(UkVni, "0", vneTone0);
    set_keys(UkVni, "1", vneTone1);
    set_keys(UkVni, "2", vneTone2);
    set_keys(UkVni, "3", vneTone3);
    set_keys(UkVni, "4", vneTone4);
    set_keys(UkVni, "5", vneTone5);
    set_keys(UkVni, "6", vneRoofAll);
    set_keys(UkVni, "7", vneHook_uo);
    set_keys(UkVni, "8", vneBowl);
    set_keys(UkVni, "9", vneDd);

    set_keys(UkViqr, "^", vneRoofAll);
    set_keys(UkViqr, "+*", vneHook_uo);
    set_keys(UkViqr, "(", vneBowl);
    set_keys(UkViqr, "d", vneDd);
    set_keys(UkViqr, "'", vneTone1);
    set_keys(UkViqr, "`", vneTone2);
    set_keys(UkViqr, "?", vneTone3);
    set_keys(UkViqr, "~", vneTone4);
    set_keys(UkViqr, ".", vneTone5);
    set_keys(UkViqr, "-", vneTone0);
    set_keys(UkViqr, "\\", vneEscChar);

    /* Microsoft's Vietnamese layout: letters on the digit row and brackets, tones on 5-9. */
    map_char('1', 'a', MARK_BREVE);
    map_char('2', 'a', MARK_ROOF);
    map_char('3', 'e', MARK_ROOF);
    map_char('4', 'o', MARK_ROOF);
    map_char('0', 'd', MARK_STROKE);
    map_char('[', 'u', MARK_HOOK);
    map_char(']', 'o', MARK_HOOK);
    map_char('!', 'A', MARK_BREVE);
    map_char('@', 'A', MARK_ROOF);
    map_char('#', 'E', MARK_ROOF);
    map_char('$', 'O', MARK_ROOF);
    map_char(')', 'D', MARK_STROKE);
    map_char('{', 'U', MARK_HOOK);
    map_char('}', 'O', MARK_HOOK);
    set_keys(UkMsVi, "5", vneTone2);
    set_keys(UkMsVi, "6", vneTone3);
    set_keys(UkMsVi, "7", vneTone4);
    set_keys(UkMsVi, "8", vneTone1);
    set_keys(UkMsVi, "9", vneTone5);
}

/* ---------------------------------------------------------------- word */

static void clear_word(void) {
    gLen = 0;
    gRawLen = 0;
    gOverflow = 0;
    gFinished = 0;
}

static void append(VChar v) {
    if (gLen < MAX_WORD) gWord[gLen++] = v;
}

static void record_key(int ch) {
    if (gRawLen < MAX_WORD) gRaw[gRawLen++] = ch;
}

/* Quick consonants: f, j, w opening a word give ph, gi, qu; g, h, k after a vowel give ng, nh, ch. */
static int quick_consonant(int ch) {
    int lc = to_lower(ch), up = is_upper(ch);
    VChar t[MAX_WORD];
    const char *pair = NULL;
    Syl s;
    if (gOpt.quickPrefix && gLen == 0) {
        pair = lc == 'f' ? "ph" : lc == 'j' ? "gi" : lc == 'w' ? "qu" : NULL;
        if (pair) {
            append(letter(pair[0], MARK_NONE, up));
            append(letter(pair[1], MARK_NONE, up && gCaps));
            return 1;
        }
    }
    if (gOpt.quickSuffix && gLen > 0 && gLen < MAX_WORD - 1 && find_syllable(gWord, gLen, &s)
            && s.ve == gLen) {
        pair = lc == 'g' ? "ng" : lc == 'h' ? "nh" : lc == 'k' ? "ch" : NULL;
        if (pair) {
            memcpy(t, gWord, gLen * sizeof(VChar));
            t[gLen] = letter(pair[0], MARK_NONE, up);
            t[gLen + 1] = letter(pair[1], MARK_NONE, up && (gCaps || gWord[gLen - 1].upper));
            if (accept(t, gLen + 2)) {
                memcpy(gWord, t, (gLen + 2) * sizeof(VChar));
                gLen += 2;
                return 1;
            }
        }
    }
    return 0;
}

static int equals(const jchar *a, int alen, const jchar *b, int blen) {
    return alen == blen && !memcmp(a, b, alen * sizeof(jchar));
}

static int find_macro(const jchar *key, int len) {
    int i;
    for (i = gMacroCount - 1; i >= 0; i--)
        if (equals(gMacros[i].from, gMacros[i].fromLen, key, len)) return i;
    return -1;
}

/* Replaces the word by a shortcut's text; the case of the typed word carries over. */
static int expand_macro(void) {
    jchar word[MAX_WORD * 2], lower[MAX_WORD * 2];
    int len, i, m, k, ups = 0, lows = 0, folded = 0;
    const Macro *mac;
    for (k = 0; k < 2; k++) {
        if (k == 0) {
            len = render(gWord, gLen, word);
        } else {
            len = 0;
            for (i = 0; i < gRawLen; i++)
                if (gRaw[i] < 0x10000) word[len++] = (jchar) gRaw[i];
        }
        if (len == 0) continue;
        m = find_macro(word, len);
        if (m < 0) {
            for (i = 0; i < len; i++) lower[i] = (jchar) to_lower(word[i]);
            m = find_macro(lower, len);
            folded = 1;
        }
        if (m < 0) continue;
        mac = &gMacros[m];
        for (i = 0; i < len; i++) {
            if (is_upper(word[i])) ups++;
            else if (to_upper(word[i]) != word[i]) lows++;
        }
        gLen = 0;
        for (i = 0; i < mac->toLen && gLen < MAX_WORD - 1; i++) {
            int c = mac->to[i];
            /* A shortcut matched by its lowercase form: "KO" gives capitals, "Ko" a capital. */
            if (folded && lows == 0 && ups > 1) c = to_upper(c);
            else if (folded && i == 0 && is_upper(word[0])) c = to_upper(c);
            gWord[gLen] = decompose(c);
            gWord[gLen].letter = 0;
            gWord[gLen].code = c;
            gLen++;
        }
        return 1;
    }
    return 0;
}

/* A separator ends the word: macros, then auto-recovery of a non-Vietnamese word. */
static void finish_word(int sep) {
    int i;
    if (gLen > 0 && gOpt.macroEnabled && expand_macro()) {
        /* expanded */
    } else if (gLen > 0 && gOpt.spellCheckOn && gOpt.autoRecover && !valid_word(gWord, gLen, 1)) {
        int marked = 0;
        for (i = 0; i < gLen; i++) marked |= gWord[i].letter && (gWord[i].mark || gWord[i].tone);
        if (marked) {
            /* The keys spelled no Vietnamese word: give them back as typed. */
            gLen = 0;
            for (i = 0; i < gRawLen; i++) {
                VChar v = decompose(gRaw[i]);
                v.letter = 0;
                v.code = gRaw[i];
                append(v);
            }
        }
    }
    append(decompose(sep));
    gWord[gLen - 1].letter = 0;
    gWord[gLen - 1].code = sep;
    gFinished = 1;
}

static int is_separator(int ch) {
    return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r';
}

/* 0 when the word became the old word followed by ch; 1 when the caller must read it whole. */
static int changed_since(const jchar *before, int beforeLen, int ch) {
    jchar now[MAX_WORD * 2 + 2];
    int len = render(gWord, gLen, now);
    if (ch < 0) return !equals(now, len, before, beforeLen);
    if (ch >= 0x10000) {
        return !(len == beforeLen + 2 && !memcmp(now, before, beforeLen * sizeof(jchar))
                && now[beforeLen] == 0xD800 + ((ch - 0x10000) >> 10)
                && now[beforeLen + 1] == 0xDC00 + ((ch - 0x10000) & 0x3FF));
    }
    return !(len == beforeLen + 1 && !memcmp(now, before, beforeLen * sizeof(jchar))
            && now[beforeLen] == ch);
}

static int process_key(int ch) {
    jchar before[MAX_WORD * 2 + 2];
    int beforeLen, command = -1, res;
    if (gFinished) clear_word();
    if (gOverflow) return 0;
    if (gLen >= MAX_WORD - 2) {
        gOverflow = 1;
        return 0;
    }
    beforeLen = render(gWord, gLen, before);
    if (is_separator(ch)) {
        finish_word(ch);
        return changed_since(before, beforeLen, ch);
    }
    record_key(ch);
    if (gLen > 0 && !gWord[gLen - 1].letter && gWord[gLen - 1].code == '\\' && gMethod == UkViqr) {
        /* VIQR escape: the key after a backslash is typed as it is, in the backslash's place. */
        if (ch < 128 && gKeyMap[UkViqr][ch] >= 0) {
            VChar v = decompose(ch);
            v.letter = 0;
            v.code = ch;
            gWord[gLen - 1] = v;
            return changed_since(before, beforeLen, ch);
        }
    }
    if (quick_consonant(ch)) {
        place_tone(gWord, gLen);
        return changed_since(before, beforeLen, ch);
    }
    if (ch >= 0 && ch < 128) command = gKeyMap[gMethod][ch];
    if (command == vneMapChar) {
        int mc = gMapChar[ch];
        int base = mc & 0xFF;
        append(letter(to_lower(base), mc >> 8, is_upper(base) || gShift || gCaps));
        place_tone(gWord, gLen);
        return changed_since(before, beforeLen, ch);
    }
    if (command >= 0 && command != vneEscChar && command != vneNormal) {
        VChar t[MAX_WORD];
        int n = gLen;
        memcpy(t, gWord, gLen * sizeof(VChar));
        res = apply_command(t, &n, command, ch);
        if (res != RES_NA) {
            memcpy(gWord, t, n * sizeof(VChar));
            gLen = n;
        }
        if (res == RES_NA || res == RES_UNDONE) {
            VChar v = decompose(ch);
            append(v);
        }
        place_tone(gWord, gLen);
        return changed_since(before, beforeLen, ch);
    }
    append(decompose(ch));
    place_tone(gWord, gLen);
    return changed_since(before, beforeLen, ch);
}

/* ---------------------------------------------------------------- JNI */

JNIEXPORT void JNICALL Java_com_quadeno_labankey_VietIme_init(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    init_key_maps();
    gMethod = UkTelex;
    gEncoding = CONV_CHARSET_XUTF8;
    gShift = gCaps = 0;
    gOpt.markAnywhere = 1;
    gOpt.modernStyle = 0;
    gOpt.macroEnabled = 1;
    gOpt.spellCheckOn = 1;
    gOpt.autoRecover = 1;
    gOpt.preeditMode = 1;
    gOpt.enhancedTelex = 1;
    gOpt.quickPrefix = 0;
    gOpt.quickSuffix = 0;
    clear_word();
}

static void free_macros(void) {
    int i;
    for (i = 0; i < gMacroCount; i++) {
        free(gMacros[i].from);
        free(gMacros[i].to);
    }
    free(gMacros);
    gMacros = NULL;
    gMacroCount = 0;
}

JNIEXPORT void JNICALL Java_com_quadeno_labankey_VietIme_cleanup(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    free_macros();
    clear_word();
}

JNIEXPORT void JNICALL Java_com_quadeno_labankey_VietIme_setInputMethod(JNIEnv *env, jclass clazz,
        jint m) {
    (void) env; (void) clazz;
    if (m >= 0 && m < METHOD_COUNT) gMethod = m;
    clear_word();
}

JNIEXPORT jint JNICALL Java_com_quadeno_labankey_VietIme_setOutputEncoding(JNIEnv *env,
        jclass clazz, jint encoding) {
    (void) env; (void) clazz;
    if (encoding != CONV_CHARSET_UNICODE && encoding != CONV_CHARSET_UNIUTF8
            && encoding != CONV_CHARSET_XUTF8)
        return -1;
    gEncoding = encoding;
    return 0;
}

/* Decodes UTF-8 into UTF-16; returns the length written. */
static int utf8_decode(const unsigned char *s, int len, jchar *out) {
    int i = 0, k = 0;
    while (i < len) {
        int c = s[i], extra = 0;
        if (c < 0x80) extra = 0;
        else if ((c & 0xE0) == 0xC0) { c &= 0x1F; extra = 1; }
        else if ((c & 0xF0) == 0xE0) { c &= 0x0F; extra = 2; }
        else if ((c & 0xF8) == 0xF0) { c &= 0x07; extra = 3; }
        else { i++; out[k++] = 0xFFFD; continue; }
        i++;
        while (extra-- > 0 && i < len && (s[i] & 0xC0) == 0x80) c = (c << 6) | (s[i++] & 0x3F);
        if (c >= 0x10000) {
            c -= 0x10000;
            out[k++] = (jchar) (0xD800 + (c >> 10));
            out[k++] = (jchar) (0xDC00 + (c & 0x3FF));
        } else {
            out[k++] = (jchar) c;
        }
    }
    return k;
}

static jchar *copy_trimmed(const jchar *s, int len, int *outLen) {
    jchar *r;
    while (len > 0 && s[0] <= ' ') { s++; len--; }
    while (len > 0 && s[len - 1] <= ' ') len--;
    r = malloc((len + 1) * sizeof(jchar));
    if (r) memcpy(r, s, len * sizeof(jchar));
    *outLen = len;
    return r;
}

/*
 * Reads the shortcut file: a header line, then one "from:to" line per shortcut, split at the
 * first colon and trimmed. Returns the number of shortcuts, or -1 when the file can't be read.
 */
JNIEXPORT jint JNICALL Java_com_quadeno_labankey_VietIme_setMacroFileNative(JNIEnv *env,
        jclass clazz, jstring name) {
    const char *path;
    FILE *f;
    char line[4096];
    jchar text[4096];
    (void) clazz;
    free_macros();
    if (name == NULL) return -1;
    path = (*env)->GetStringUTFChars(env, name, NULL);
    if (path == NULL) return -1;
    f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (f == NULL) return -1;
    while (fgets(line, sizeof line, f)) {
        int len = utf8_decode((const unsigned char *) line, (int) strlen(line), text), colon;
        Macro m;
        Macro *grown;
        for (colon = 0; colon < len && text[colon] != ':'; colon++) {}
        if (colon == len) continue; /* the header, or a line without a shortcut */
        m.from = copy_trimmed(text, colon, &m.fromLen);
        m.to = copy_trimmed(text + colon + 1, len - colon - 1, &m.toLen);
        grown = m.from && m.to && m.fromLen > 0
                ? realloc(gMacros, (gMacroCount + 1) * sizeof(Macro)) : NULL;
        if (!grown) {
            free(m.from);
            free(m.to);
            continue;
        }
        gMacros = grown;
        gMacros[gMacroCount++] = m;
    }
    fclose(f);
    return gMacroCount;
}

static void cache_ids(JNIEnv *env, jclass clazz) {
    int i;
    for (i = 0; i < 9; i++) gFid[i] = (*env)->GetFieldID(env, clazz, OPTION_FIELDS[i], "I");
}

JNIEXPORT void JNICALL Java_com_quadeno_labankey_VietImeOptions_initIDs(JNIEnv *env,
        jclass clazz) {
    cache_ids(env, clazz);
}

static int *option_slot(int i) {
    switch (i) {
    case 0: return &gOpt.markAnywhere;
    case 1: return &gOpt.modernStyle;
    case 2: return &gOpt.macroEnabled;
    case 3: return &gOpt.spellCheckOn;
    case 4: return &gOpt.autoRecover;
    case 5: return &gOpt.preeditMode;
    case 6: return &gOpt.enhancedTelex;
    case 7: return &gOpt.quickPrefix;
    default: return &gOpt.quickSuffix;
    }
}

JNIEXPORT void JNICALL Java_com_quadeno_labankey_VietIme_getOptions(JNIEnv *env, jclass clazz,
        jobject opt) {
    int i;
    (void) clazz;
    if (opt == NULL) return;
    if (gFid[0] == NULL) cache_ids(env, (*env)->GetObjectClass(env, opt));
    for (i = 0; i < 9; i++)
        if (gFid[i]) (*env)->SetIntField(env, opt, gFid[i], *option_slot(i));
}

JNIEXPORT void JNICALL Java_com_quadeno_labankey_VietIme_setOptions(JNIEnv *env, jclass clazz,
        jobject opt) {
    int i;
    (void) clazz;
    if (opt == NULL) return;
    if (gFid[0] == NULL) cache_ids(env, (*env)->GetObjectClass(env, opt));
    for (i = 0; i < 9; i++)
        if (gFid[i]) *option_slot(i) = (*env)->GetIntField(env, opt, gFid[i]);
}

JNIEXPORT jint JNICALL Java_com_quadeno_labankey_VietIme_process(JNIEnv *env, jclass clazz,
        jint ch) {
    (void) env; (void) clazz;
    return process_key(ch);
}

/* Applies a mark or tone directly (drawn gestures); 1 when the word changed. */
JNIEXPORT jint JNICALL Java_com_quadeno_labankey_VietIme_sendCommand(JNIEnv *env, jclass clazz,
        jint command) {
    jchar before[MAX_WORD * 2 + 2];
    VChar t[MAX_WORD];
    int beforeLen, n = gLen, res;
    (void) env; (void) clazz;
    if (gFinished || gOverflow || gLen == 0 || command < 0 || command >= vneCount) return 0;
    beforeLen = render(gWord, gLen, before);
    memcpy(t, gWord, gLen * sizeof(VChar));
    res = apply_command(t, &n, command, 0);
    if (res == RES_NA) return 0;
    memcpy(gWord, t, n * sizeof(VChar));
    gLen = n;
    place_tone(gWord, gLen);
    return changed_since(before, beforeLen, -1);
}

JNIEXPORT jstring JNICALL Java_com_quadeno_labankey_VietIme_getProcessedString(JNIEnv *env,
        jclass clazz) {
    jchar text[MAX_WORD * 2 + 2];
    char utf[MAX_WORD * 6 + 8];
    int len = render(gWord, gLen, text), i, k = 0;
    (void) clazz;
    if (gEncoding == CONV_CHARSET_UNICODE) return (*env)->NewString(env, text, len);
    /* UTF-8 as the JVM takes it: each UTF-16 unit on its own, NUL as two bytes. */
    for (i = 0; i < len; i++) {
        jchar c = text[i];
        if (c != 0 && c < 0x80) {
            utf[k++] = (char) c;
        } else if (c < 0x800) {
            utf[k++] = (char) (0xC0 | (c >> 6));
            utf[k++] = (char) (0x80 | (c & 0x3F));
        } else {
            utf[k++] = (char) (0xE0 | (c >> 12));
            utf[k++] = (char) (0x80 | ((c >> 6) & 0x3F));
            utf[k++] = (char) (0x80 | (c & 0x3F));
        }
    }
    utf[k] = 0;
    return (*env)->NewStringUTF(env, utf);
}

JNIEXPORT void JNICALL Java_com_quadeno_labankey_VietIme_resetBuffer(JNIEnv *env, jclass clazz) {
    (void) env; (void) clazz;
    clear_word();
}

/* Shift and caps lock decide the case of letters the engine types itself (MS-VI, quick consonants). */
JNIEXPORT void JNICALL Java_com_quadeno_labankey_VietIme_setShiftCapsState(JNIEnv *env,
        jclass clazz, jint shiftState, jint capsState) {
    (void) env; (void) clazz;
    gShift = shiftState != 0;
    gCaps = capsState != 0;
}

/*
 * Backspace takes off the last character's tone, else its mark, else the character; the tone then
 * moves if the syllable asks for it. 0 when that was just the last character going.
 */
JNIEXPORT jint JNICALL Java_com_quadeno_labankey_VietIme_processBackspace(JNIEnv *env,
        jclass clazz) {
    jchar before[MAX_WORD * 2 + 2], now[MAX_WORD * 2 + 2];
    VChar *last;
    int beforeLen, len, cut, i;
    (void) env; (void) clazz;
    if (gFinished) clear_word();
    if (gOverflow || gLen == 0) return 0;
    beforeLen = render(gWord, gLen, before);
    last = &gWord[gLen - 1];
    if (last->letter && last->tone) last->tone = 0;
    else if (last->letter && last->mark != MARK_NONE && !last->fromW) last->mark = MARK_NONE;
    else gLen--;
    place_tone(gWord, gLen);
    len = render(gWord, gLen, now);
    /* Keys typed before can't be told apart any more: what is shown counts as typed. */
    gRawLen = 0;
    for (i = 0; i < len; i++) record_key(now[i]);
    cut = beforeLen - ((beforeLen >= 2 && before[beforeLen - 1] >= 0xDC00
            && before[beforeLen - 1] <= 0xDFFF) ? 2 : 1);
    return equals(now, len, before, cut) ? 0 : 1;
}

/* A key passed through unprocessed: kept as it is and never marked. */
JNIEXPORT void JNICALL Java_com_quadeno_labankey_VietIme_pass(JNIEnv *env, jclass clazz, jint ch) {
    VChar v;
    (void) env; (void) clazz;
    if (gFinished) clear_word();
    if (gOverflow) return;
    if (gLen >= MAX_WORD - 2) {
        gOverflow = 1;
        return;
    }
    record_key(ch);
    memset(&v, 0, sizeof v);
    v.code = ch;
    append(v);
}
