/*
 * Stand-in for the maker's native audio library "libjlaudio", which can't be had here; written
 * from its Java callers (com.jieli.audio.base.JL_Crypto, com.jieli.audio.midi_decode.JL_MidiDecode).
 * - getCrc16: CRC-16/XMODEM (poly 0x1021, not reflected, no final xor; the register starts at
 *   `init`, so a CRC can be chained over several buffers; check value of "123456789" is 0x31C3).
 * - midiToWav: reads a Standard MIDI File's note-on/off events and tempo and writes a 16-bit mono
 *   PCM WAV at the given sample rate, one sine tone per note. The synth info file of the maker's
 *   library is not used. Returns 0 on success, non-zero for an unreadable or invalid input.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned crc16_xmodem(const unsigned char *p, size_t n, unsigned crc) {
    crc &= 0xFFFF;
    while (n--) {
        crc ^= (unsigned) *p++ << 8;
        for (int i = 0; i < 8; i++) crc = (crc & 0x8000) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
    }
    return crc;
}

JNIEXPORT jint JNICALL Java_com_jieli_audio_base_JL_1Crypto_getCrc16(JNIEnv *env, jclass cls, jbyteArray data, jint init) {
    if (data == NULL) return init & 0xFFFF;
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
    unsigned crc = crc16_xmodem((const unsigned char *) p, (size_t) n, (unsigned) init);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    return (jint) crc;
}

/* No native state is needed by this stand-in. */
JNIEXPORT jint JNICALL Java_com_jieli_audio_base_JL_1Crypto_jniModuleInitialize(JNIEnv *env, jobject obj) { return 0; }
JNIEXPORT void JNICALL Java_com_jieli_audio_base_JL_1Crypto_jniModuleFinalize(JNIEnv *env, jobject obj) {}
JNIEXPORT jint JNICALL Java_com_jieli_audio_midi_1decode_JL_1MidiDecode_jniModuleInitialize(JNIEnv *env, jobject obj) { return 0; }
JNIEXPORT void JNICALL Java_com_jieli_audio_midi_1decode_JL_1MidiDecode_jniModuleFinalize(JNIEnv *env, jobject obj) {}

typedef struct { long tick, end; int chan, key, vel; } Note;
typedef struct { long tick; long usPerQuarter; } Tempo;

typedef struct {
    Note *notes; int nNotes, capNotes;
    Tempo *tempos; int nTempos, capTempos;
} Song;

static int add_note(Song *s, long tick, int chan, int key, int vel) {
    if (s->nNotes == s->capNotes) {
        int cap = s->capNotes ? s->capNotes * 2 : 64;
        Note *n = realloc(s->notes, cap * sizeof(Note));
        if (!n) return -1;
        s->notes = n; s->capNotes = cap;
    }
    s->notes[s->nNotes++] = (Note) {tick, -1, chan, key, vel};
    return 0;
}

static int add_tempo(Song *s, long tick, long us) {
    if (s->nTempos == s->capTempos) {
        int cap = s->capTempos ? s->capTempos * 2 : 8;
        Tempo *t = realloc(s->tempos, cap * sizeof(Tempo));
        if (!t) return -1;
        s->tempos = t; s->capTempos = cap;
    }
    s->tempos[s->nTempos++] = (Tempo) {tick, us};
    return 0;
}

static int read_var(const unsigned char **p, const unsigned char *e, long *v) {
    *v = 0;
    for (int i = 0; i < 4; i++) {
        if (*p >= e) return -1;
        unsigned char b = *(*p)++;
        *v = (*v << 7) | (b & 0x7F);
        if (!(b & 0x80)) return 0;
    }
    return -1;
}

static void end_note(Song *s, int chan, int key, long tick) {
    for (int i = s->nNotes - 1; i >= 0; i--)
        if (s->notes[i].end < 0 && s->notes[i].chan == chan && s->notes[i].key == key) { s->notes[i].end = tick; return; }
}

/* Parses one MTrk chunk's events; returns 0, or -1 when the data is malformed. */
static int parse_track(Song *s, const unsigned char *p, const unsigned char *e) {
    long tick = 0, delta, len;
    int status = 0;
    int first = s->nNotes;
    while (p < e) {
        if (read_var(&p, e, &delta)) return -1;
        tick += delta;
        if (p >= e) return -1;
        if (*p & 0x80) status = *p++;
        else if (!status) return -1; /* running status without a status byte */
        if (status == 0xFF) {
            if (p >= e) return -1;
            int type = *p++;
            if (read_var(&p, e, &len) || len > e - p) return -1;
            if (type == 0x51 && len == 3 && add_tempo(s, tick, (p[0] << 16) | (p[1] << 8) | p[2])) return -1;
            p += len;
            status = 0;
            if (type == 0x2F) break;
        } else if (status == 0xF0 || status == 0xF7) {
            if (read_var(&p, e, &len) || len > e - p) return -1;
            p += len;
            status = 0;
        } else {
            int kind = status & 0xF0, chan = status & 0x0F;
            int n = (kind == 0xC0 || kind == 0xD0) ? 1 : 2;
            if (n > e - p) return -1;
            if (kind == 0x90 && p[1] > 0) {
                if (add_note(s, tick, chan, p[0], p[1])) return -1;
            } else if (kind == 0x80 || kind == 0x90) {
                end_note(s, chan, p[0], tick);
            }
            p += n;
        }
    }
    for (int i = first; i < s->nNotes; i++) if (s->notes[i].end < 0) s->notes[i].end = tick;
    return 0;
}

static int cmp_tempo(const void *a, const void *b) {
    long d = ((const Tempo *) a)->tick - ((const Tempo *) b)->tick;
    return d < 0 ? -1 : d > 0;
}

/* Seconds at a tick, through the tempo map (default 120 bpm) or SMPTE time division. */
static double tick_seconds(const Song *s, int division, long tick) {
    if (division & 0x8000) {
        int fps = 256 - ((division >> 8) & 0xFF), perFrame = division & 0xFF;
        return (double) tick / ((double) fps * perFrame);
    }
    double sec = 0, us = 500000;
    long last = 0;
    for (int i = 0; i < s->nTempos && s->tempos[i].tick < tick; i++) {
        sec += (s->tempos[i].tick - last) * us / 1e6 / division;
        last = s->tempos[i].tick;
        us = s->tempos[i].usPerQuarter;
    }
    return sec + (tick - last) * us / 1e6 / division;
}

static unsigned long be32(const unsigned char *p) {
    return ((unsigned long) p[0] << 24) | ((unsigned long) p[1] << 16) | ((unsigned long) p[2] << 8) | p[3];
}

static void put16(unsigned char *p, unsigned v) { p[0] = v & 0xFF; p[1] = (v >> 8) & 0xFF; }
static void put32(unsigned char *p, unsigned long v) { put16(p, v & 0xFFFF); put16(p + 2, (v >> 16) & 0xFFFF); }

static int write_wav(const char *path, const short *pcm, long count, int rate) {
    unsigned char h[44];
    memcpy(h, "RIFF", 4); put32(h + 4, 36 + count * 2); memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16); put16(h + 20, 1); put16(h + 22, 1); put32(h + 24, rate);
    put32(h + 28, rate * 2UL); put16(h + 32, 2); put16(h + 34, 16);
    memcpy(h + 36, "data", 4); put32(h + 40, count * 2);
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    int ok = fwrite(h, 1, 44, f) == 44;
    for (long i = 0; ok && i < count; i++) {
        unsigned char b[2];
        put16(b, (unsigned short) pcm[i]);
        ok = fwrite(b, 1, 2, f) == 2;
    }
    return (fclose(f) == 0 && ok) ? 0 : -1;
}

/* 0 success; 1 unreadable file; 2 not a Standard MIDI File; 3 malformed track; 4 out of memory
   or bad rate; 5 the WAV can't be written. */
static int midi_to_wav(const char *midiPath, const char *wavPath, int rate) {
    FILE *f = fopen(midiPath, "rb");
    if (!f) return 1;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *buf = size > 0 ? malloc(size) : NULL;
    if (!buf || fread(buf, 1, size, f) != (size_t) size) { fclose(f); free(buf); return 1; }
    fclose(f);

    int result = 0;
    Song s = {0};
    short *pcm = NULL;
    if (size < 14 || memcmp(buf, "MThd", 4) || be32(buf + 4) < 6 || be32(buf + 4) > (unsigned long) size - 8) { result = 2; goto done; }
    int tracks = (buf[10] << 8) | buf[11], division = (buf[12] << 8) | buf[13];
    if (division == 0) { result = 2; goto done; }
    const unsigned char *p = buf + 8 + be32(buf + 4), *e = buf + size;
    for (int t = 0; t < tracks; t++) {
        if (e - p < 8) { result = 3; goto done; }
        unsigned long len = be32(p + 4);
        if (len > (unsigned long) (e - p - 8)) { result = 3; goto done; }
        if (!memcmp(p, "MTrk", 4) && parse_track(&s, p + 8, p + 8 + len)) { result = 3; goto done; }
        p += 8 + len;
    }
    if (rate <= 0) { result = 4; goto done; }
    if (s.nTempos > 1) qsort(s.tempos, s.nTempos, sizeof(Tempo), cmp_tempo);

    double length = 0;
    for (int i = 0; i < s.nNotes; i++) {
        double end = tick_seconds(&s, division, s.notes[i].end);
        if (end > length) length = end;
    }
    long count = (long) (length * rate) + (s.nNotes ? rate / 10 : 0); /* a short tail */
    float *mix = calloc(count ? count : 1, sizeof(float));
    pcm = malloc((count ? count : 1) * sizeof(short));
    if (!mix || !pcm) { free(mix); result = 4; goto done; }
    long fade = rate / 200 + 1; /* 5 ms attack and release against clicks */
    for (int i = 0; i < s.nNotes; i++) {
        Note *n = &s.notes[i];
        long a = (long) (tick_seconds(&s, division, n->tick) * rate);
        long b = (long) (tick_seconds(&s, division, n->end) * rate) + fade;
        double freq = 440.0 * pow(2.0, (n->key - 69) / 12.0), amp = 0.25 * n->vel / 127.0;
        for (long j = a; j < b && j < count; j++) {
            double env = 1.0;
            if (j - a < fade) env = (double) (j - a) / fade;
            if (b - j < fade) env = fmin(env, (double) (b - j) / fade);
            mix[j] += (float) (amp * env * sin(2 * M_PI * freq * (j - a) / rate));
        }
    }
    for (long j = 0; j < count; j++) pcm[j] = (short) lrintf(fmaxf(-1.0f, fminf(1.0f, mix[j])) * 32767);
    free(mix);
    if (write_wav(wavPath, pcm, count, rate)) result = 5;
done:
    free(buf); free(s.notes); free(s.tempos); free(pcm);
    return result;
}

JNIEXPORT jint JNICALL Java_com_jieli_audio_midi_1decode_JL_1MidiDecode_midiToWav(JNIEnv *env, jobject obj, jstring midi,
        jstring wav, jint rate, jstring info) {
    if (midi == NULL || wav == NULL) return 1;
    const char *m = (*env)->GetStringUTFChars(env, midi, NULL);
    const char *w = (*env)->GetStringUTFChars(env, wav, NULL);
    int r = midi_to_wav(m, w, rate);
    (*env)->ReleaseStringUTFChars(env, midi, m);
    (*env)->ReleaseStringUTFChars(env, wav, w);
    return r;
}
