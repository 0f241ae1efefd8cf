/*
 * Stand-in for the speaker maker's RCSP protocol engine (native library "libjlbluetooth"), the
 * native half of JL_BluetoothRcspCommunication, JL_BluetoothRcspDeviceMusic and
 * JL_BluetoothRcspLight. Written from its Java callers; the framing is this project's own and the
 * speaker stand-in (stubs/speaker) speaks the same one.
 *
 * Frame: A5 5A | type | seq | payload length (2 bytes) | payload | checksum
 *   Numbers are big-endian; the checksum is the low byte of the sum of type, seq, length and
 *   payload. Phone frames carry seq 1..255 and, all but CMD_NR, wait for a reply of the same seq.
 * Phone to speaker:
 *   01 CMD     [cmd length][cmd][param]           02 CMD_NR  the same, no reply wanted
 *   03 ATTRS   [mode][n][n keys, 4 bytes each]    n = 0 asks for all of them
 *   04 DIR     [mode][start, 2][step][dirs only][n][n clusters, 4 bytes each, root first]
 *   05 PLAY    [mode][n][n clusters, 4 bytes each]
 *   06 LIGHT   [mode][light mode, 2][6 int lists: brightness, blink, white, red, green, blue]
 *   07 SCENE   [mode][scene, 2][6 int lists: timer, red, green, colour, blink, white]
 *              an int list is [count][count ints, 4 bytes each]
 * Speaker to phone:
 *   81 STATUS  [status][reason][attributes]       reply; status 0 is success
 *   82 DATA    [data]                              reply with data (a directory page for DIR)
 *   83 DEVCMD  [cmd length][cmd][param]            command from the speaker, seq 0
 * Attribute: [key, 4 bytes: the four ATTR_* characters][value length, 2][value]. Numbers take
 *   1 to 4 bytes; FILN is [style][name bytes] (style 0 UTF-16LE, 1 GBK); MODI the mode names
 *   each ended by a 0 byte; EQVL the presets' bands one after another, signed bytes (EQSL comes
 *   first with the preset count); FMTF the channels' frequencies, 2 bytes each, in 0.1 MHz.
 * Directory page: [start, 2][count][1 on the last page] then count entries
 *   [cluster, 4][1 for a file, 0 for a folder][name style][name length][name]; the first entry is
 *   the listed folder itself.
 * A command whose reply has not come within TIMEOUT_MS (SystemClock.uptimeMillis) is answered
 * with status 0x87 (JL_COMMAND_TIME_OUT) and reason 1.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SYNC0 0xA5
#define SYNC1 0x5A
#define T_CMD 0x01
#define T_CMD_NR 0x02
#define T_ATTRS 0x03
#define T_DIR 0x04
#define T_PLAY 0x05
#define T_LIGHT 0x06
#define T_SCENE 0x07
#define T_STATUS 0x81
#define T_DATA 0x82
#define T_DEVCMD 0x83

#define MAX_PENDING 64
#define RX_MAX 8192
#define TIMEOUT_MS 2000
#define STATUS_TIMEOUT 0x87
#define ERR_NO_REPLY 5
#define ERR_ARGUMENT 101

#define ATTR(a, b, c, d) (((a) << 24) | ((b) << 16) | ((c) << 8) | (d))

typedef struct {
    int seq;
    int type;
    jobject callback;   /* global reference, or NULL */
    jlong time;
} pending_t;

static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static pending_t pending[MAX_PENDING];
static int pending_count;
static unsigned char rx[RX_MAX];
static int rx_len;
static int last_seq;
static int log_status;
static int users, music_modules, light_modules;
static int eq_count;

static void log_bytes(const char *what, const unsigned char *p, int n)
{
    int i;
    if (!log_status) return;
    fprintf(stderr, "libjlbluetooth %s:", what);
    for (i = 0; i < n; i++) fprintf(stderr, " %02x", p[i]);
    fputc('\n', stderr);
}

static unsigned be(const unsigned char *p, int n)
{
    unsigned v = 0;
    while (n-- > 0) v = (v << 8) | *p++;
    return v;
}

static void put_be(unsigned char *p, unsigned v, int n)
{
    while (n-- > 0) { p[n] = (unsigned char) v; v >>= 8; }
}

static jlong now_ms(JNIEnv *env)
{
    jclass c = (*env)->FindClass(env, "android/os/SystemClock");
    jlong t = (*env)->CallStaticLongMethod(env, c, (*env)->GetStaticMethodID(env, c, "uptimeMillis", "()J"));
    (*env)->DeleteLocalRef(env, c);
    return t;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!m) (*env)->ExceptionClear(env);
    return m;
}

static void call_int(JNIEnv *env, jobject thiz, const char *name, int value)
{
    jmethodID m = method(env, thiz, name, "(I)V");
    if (m) (*env)->CallVoidMethod(env, thiz, m, value);
}

static void call_object(JNIEnv *env, jobject thiz, const char *name, const char *sig, jobject value)
{
    jmethodID m = method(env, thiz, name, sig);
    if (m) (*env)->CallVoidMethod(env, thiz, m, value);
    (*env)->DeleteLocalRef(env, value);
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *p, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
    return a;
}

static jobject new_list(JNIEnv *env, jmethodID *add)
{
    jclass c = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    *add = (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z");
    (*env)->DeleteLocalRef(env, c);
    return list;
}

/* ---- pending commands ---- */

static void drop_all(JNIEnv *env)
{
    int i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < pending_count; i++)
        if (pending[i].callback) (*env)->DeleteGlobalRef(env, pending[i].callback);
    pending_count = 0;
    pthread_mutex_unlock(&lock);
}

/* Takes the pending entry of seq out of the list; returns 0 when there is none. */
static int take_pending(int seq, pending_t *out)
{
    int i, found = 0;
    pthread_mutex_lock(&lock);
    for (i = 0; i < pending_count; i++) {
        if (pending[i].seq == seq) {
            *out = pending[i];
            pending[i] = pending[--pending_count];
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return found;
}

static void answer(JNIEnv *env, jobject thiz, jobject callback, int status, int reason)
{
    jmethodID m;
    if (!callback) return;
    m = method(env, thiz, "onCommandCswRespond", "(Ljava/lang/Object;II)I");
    if (m) (*env)->CallIntMethod(env, thiz, m, callback, status, reason);
}

/*
 * Frames the payload, keeps the command pending unless it wants no reply, and hands the frame
 * to Java's sendDataToDevice. Returns 0 when sent, ERR_NO_REPLY when it could not be sent.
 */
static int send_frame(JNIEnv *env, jobject thiz, int type, const unsigned char *payload, int len,
                      jobject callback)
{
    unsigned char *frame = malloc(len + 7);
    unsigned sum = 0;
    int i, seq, ret;
    jmethodID m;
    jbyteArray array;

    pthread_mutex_lock(&lock);
    if (type != T_CMD_NR && pending_count == MAX_PENDING) {
        pthread_mutex_unlock(&lock);
        free(frame);
        return ERR_NO_REPLY;
    }
    seq = last_seq = last_seq % 255 + 1;
    if (type != T_CMD_NR) {
        pending[pending_count].seq = seq;
        pending[pending_count].type = type;
        pending[pending_count].callback = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
        pending[pending_count].time = now_ms(env);
        pending_count++;
    }
    pthread_mutex_unlock(&lock);

    frame[0] = SYNC0;
    frame[1] = SYNC1;
    frame[2] = (unsigned char) type;
    frame[3] = (unsigned char) seq;
    put_be(frame + 4, len, 2);
    memcpy(frame + 6, payload, len);
    for (i = 2; i < len + 6; i++) sum += frame[i];
    frame[len + 6] = (unsigned char) sum;
    log_bytes("send", frame, len + 7);

    array = bytes(env, frame, len + 7);
    free(frame);
    m = method(env, thiz, "sendDataToDevice", "([B)I");
    ret = m ? (*env)->CallIntMethod(env, thiz, m, array) : -1;
    (*env)->DeleteLocalRef(env, array);
    if ((*env)->ExceptionCheck(env)) {  /* IOException: not on the worker thread */
        (*env)->ExceptionClear(env);
        ret = -1;
    }
    if (ret != 0) {
        pending_t entry;
        if (type != T_CMD_NR && take_pending(seq, &entry) && entry.callback)
            (*env)->DeleteGlobalRef(env, entry.callback);
        return ERR_NO_REPLY;
    }
    return 0;
}

/* Appends an int list ([count][ints]) to buf at *pos. */
static void put_list(JNIEnv *env, unsigned char *buf, int *pos, jintArray array)
{
    int i, n = array ? (*env)->GetArrayLength(env, array) : 0;
    jint *v;
    if (n > 255) n = 255;
    buf[(*pos)++] = (unsigned char) n;
    if (!n) return;
    v = (*env)->GetIntArrayElements(env, array, NULL);
    for (i = 0; i < n; i++, *pos += 4) put_be(buf + *pos, (unsigned) v[i], 4);
    (*env)->ReleaseIntArrayElements(env, array, v, JNI_ABORT);
}

static int list_size(JNIEnv *env, jintArray array)
{
    int n = array ? (*env)->GetArrayLength(env, array) : 0;
    return 1 + 4 * (n > 255 ? 255 : n);
}

/* ---- what the speaker sends ---- */

static jstring java_string(JNIEnv *env, jobject thiz, const unsigned char *p, int n, int style)
{
    jmethodID m = method(env, thiz, "getJavaString", "([BI)Ljava/lang/String;");
    jbyteArray raw = bytes(env, p, n);
    jstring s = m ? (jstring) (*env)->CallObjectMethod(env, thiz, m, raw, style) : NULL;
    (*env)->DeleteLocalRef(env, raw);
    return s;
}

/* Turns a directory page into a list of JL_FileInfoItem. */
static jobject file_items(JNIEnv *env, jobject thiz, const unsigned char *p, int n)
{
    jmethodID add, create = method(env, thiz, "createFileInfoItem", "(Ljava/lang/String;II)Ljava/lang/Object;");
    jobject list = new_list(env, &add);
    int k, count, i = 4;
    if (n < 4 || !create) return list;
    count = p[2];
    for (k = 0; k < count && i + 7 <= n && i + 7 + p[i + 6] <= n; k++) {
        jstring name = java_string(env, thiz, p + i + 7, p[i + 6], p[i + 5]);
        jobject item = (*env)->CallObjectMethod(env, thiz, create, name, (jint) be(p + i, 4), (jint) p[i + 4]);
        (*env)->CallBooleanMethod(env, list, add, item);
        (*env)->DeleteLocalRef(env, item);
        (*env)->DeleteLocalRef(env, name);
        i += 7 + p[i + 6];
    }
    return list;
}

static void mode_list(JNIEnv *env, jobject thiz, const unsigned char *v, int n)
{
    jmethodID add;
    jobject list = new_list(env, &add);
    char name[256];
    int start = 0, i;
    for (i = 0; i <= n; i++) {
        if (i < n && v[i] != 0) continue;
        if (i > start && i - start < (int) sizeof name) {
            jstring s;
            memcpy(name, v + start, i - start);
            name[i - start] = 0;
            s = (*env)->NewStringUTF(env, name);
            (*env)->CallBooleanMethod(env, list, add, s);
            (*env)->DeleteLocalRef(env, s);
        }
        start = i + 1;
    }
    call_object(env, thiz, "onDeviceModeListCallback", "(Ljava/util/List;)V", list);
}

static void eq_values(JNIEnv *env, jobject thiz, const unsigned char *v, int n)
{
    jmethodID add;
    jobject list = new_list(env, &add);
    int count = eq_count > 0 ? eq_count : 1, bands = n / count, k, i;
    jmethodID m = method(env, thiz, "onDeviceEQValuesCallback", "(ILjava/util/List;)V");
    for (k = 0; k < count; k++) {
        jintArray preset = (*env)->NewIntArray(env, bands);
        for (i = 0; i < bands; i++) {
            jint band = (signed char) v[k * bands + i];
            (*env)->SetIntArrayRegion(env, preset, i, 1, &band);
        }
        (*env)->CallBooleanMethod(env, list, add, preset);
        (*env)->DeleteLocalRef(env, preset);
    }
    if (m) (*env)->CallVoidMethod(env, thiz, m, count, list);
    (*env)->DeleteLocalRef(env, list);
}

static void channel_list(JNIEnv *env, jobject thiz, const unsigned char *v, int n)
{
    jclass c = (*env)->FindClass(env, "android/util/SparseIntArray");
    jobject channels = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, c, "put", "(II)V");
    int i;
    for (i = 0; i + 1 < n; i += 2)
        (*env)->CallVoidMethod(env, channels, put, i / 2 + 1, (jint) be(v + i, 2));
    (*env)->DeleteLocalRef(env, c);
    call_object(env, thiz, "onDeviceChannelListCallback", "(Landroid/util/SparseIntArray;)V", channels);
}

/* Attributes whose value is one number, and the callback that takes it. */
static const struct { int key; const char *callback; } number_attrs[] = {
    { ATTR('M', 'V', 'O', 'L'), "onDeviceMaxVolumeCallback" },
    { ATTR('C', 'V', 'O', 'L'), "onDeviceCurrentVolumeCallback" },
    { ATTR('C', 'V', 'O', 'L'), "onDeviceCurrentMuteCallback" },
    { ATTR('E', 'Q', 'C', 'U'), "onDeviceCurrentEQCallback" },
    { ATTR('F', 'M', 'C', 'F'), "onDeviceCurrentChannelCallback" },
    { ATTR('F', 'M', 'C', 'P'), "onDeviceCurrentFreqCallback" },
    { ATTR('L', 'M', 'O', 'D'), "onDeviceLightModeCallback" },
    { ATTR('L', 'B', 'R', 'I'), "onDeviceLightModeBrightCallback" },
    { ATTR('L', 'E', 'F', 'F'), "onDeviceLightModeEffectsCallback" },
    { ATTR('L', 'R', 'E', 'D'), "onDeviceLightColorRedCallback" },
    { ATTR('L', 'G', 'R', 'R'), "onDeviceLightColorGreenCallback" },
    { ATTR('L', 'B', 'L', 'U'), "onDeviceLightColorBlueCallback" },
    { ATTR('T', 'O', 'T', 'F'), "onDeviceMusicFileTotalNumCallback" },
    { ATTR('C', 'U', 'R', 'F'), "onDeviceMusicPlayFileIndexNumCallback" },
    { ATTR('T', 'O', 'T', 'T'), "onDeviceMusicTotalTimeCallback" },
    { ATTR('S', 'A', 'T', 'T'), "onDeviceMusicStartTimeCallback" },
    { ATTR('C', 'U', 'R', 'T'), "onDeviceMusicCurrentPlayTimeCallback" },
    { ATTR('C', 'L', 'U', 'S'), "onDeviceMusicCurrentFileClusterNumberCallback" },
    { ATTR('P', 'L', 'M', 'D'), "onDeviceMusicPlayModeCallback" },
    { ATTR('P', 'L', 'C', 'U'), "onDeviceMusicCurrentPlayModeCallback" },
    { ATTR('C', 'D', 'E', 'V'), "onDeviceMusicDeviceIndexNumCallback" },
};

static void attributes(JNIEnv *env, jobject thiz, const unsigned char *p, int n)
{
    int i = 0, k;
    while (i + 6 <= n) {
        int key = (int) be(p + i, 4), len = (int) be(p + i + 4, 2);
        const unsigned char *v = p + i + 6;
        if (i + 6 + len > n) break;
        i += 6 + len;
        for (k = 0; k < (int) (sizeof number_attrs / sizeof number_attrs[0]); k++)
            if (number_attrs[k].key == key && len >= 1 && len <= 4)
                call_int(env, thiz, number_attrs[k].callback, (int) be(v, len));
        if (key == ATTR('M', 'O', 'D', 'I')) {
            mode_list(env, thiz, v, len);
        } else if (key == ATTR('E', 'Q', 'S', 'L') && len >= 1 && len <= 4) {
            eq_count = (int) be(v, len);
        } else if (key == ATTR('E', 'Q', 'V', 'L')) {
            eq_values(env, thiz, v, len);
        } else if (key == ATTR('F', 'M', 'T', 'F')) {
            channel_list(env, thiz, v, len);
        } else if (key == ATTR('F', 'I', 'L', 'N') && len >= 1) {
            jstring name = java_string(env, thiz, v + 1, len - 1, v[0]);
            call_object(env, thiz, "onDeviceMusicPlayFileNameCallback", "(Ljava/lang/String;)V", name);
        }
    }
}

static void dispatch(JNIEnv *env, jobject thiz, int type, int seq, const unsigned char *p, int n)
{
    pending_t entry;
    jmethodID m;
    if (type == T_STATUS && n >= 2) {
        attributes(env, thiz, p + 2, n - 2);
        if (take_pending(seq, &entry) && entry.callback) {
            answer(env, thiz, entry.callback, p[0], p[1]);
            (*env)->DeleteGlobalRef(env, entry.callback);
        }
    } else if (type == T_DATA && take_pending(seq, &entry)) {
        if (entry.type == T_DIR)
            call_object(env, thiz, "onDeviceMusicDirInfoCallback", "(Ljava/util/List;)V", file_items(env, thiz, p, n));
        if (entry.callback) {
            m = method(env, thiz, "onCommandDataRespond", "(Ljava/lang/Object;[B)I");
            if (m) {
                jbyteArray data = bytes(env, p, n);
                (*env)->CallIntMethod(env, thiz, m, entry.callback, data);
                (*env)->DeleteLocalRef(env, data);
            }
            (*env)->DeleteGlobalRef(env, entry.callback);
        }
    } else if (type == T_DEVCMD && n >= 1 && 1 + p[0] <= n) {
        jbyteArray command = bytes(env, p + 1, p[0]), param = bytes(env, p + 1 + p[0], n - 1 - p[0]);
        m = method(env, thiz, "onDeviceCommand", "([B[B)I");
        if (m && p[0] > 0) (*env)->CallIntMethod(env, thiz, m, command, param);
        (*env)->DeleteLocalRef(env, command);
        (*env)->DeleteLocalRef(env, param);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* Takes the next whole, intact frame out of rx into a new buffer; returns its length or 0. */
static int next_frame(unsigned char **out)
{
    int start = 0, len = 0;
    pthread_mutex_lock(&lock);
    *out = NULL;
    for (;;) {
        unsigned sum = 0;
        int i;
        while (start + 1 < rx_len && !(rx[start] == SYNC0 && rx[start + 1] == SYNC1)) start++;
        if (rx_len - start < 7) break;
        len = (int) be(rx + start + 4, 2) + 7;
        if (len > RX_MAX) { start++; continue; }
        if (rx_len - start < len) break;
        for (i = start + 2; i < start + len - 1; i++) sum += rx[i];
        if ((unsigned char) sum != rx[start + len - 1]) { start++; continue; }
        *out = malloc(len);
        memcpy(*out, rx + start, len);
        start += len;
        break;
    }
    if (start > rx_len) start = rx_len;
    memmove(rx, rx + start, rx_len - start);
    rx_len -= start;
    pthread_mutex_unlock(&lock);
    return *out ? len : 0;
}

/* ---- JL_BluetoothRcspCommunication ---- */

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspCommunication_jniModuleInitialize(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    if (users++ == 0) {
        drop_all(env);
        rx_len = 0;
        last_seq = 0;
        eq_count = 0;
    }
    pthread_mutex_unlock(&lock);
    if (log_status) fprintf(stderr, "libjlbluetooth: initialised, %d user(s)\n", users);
    return 0;
}

JNIEXPORT void JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspCommunication_jniModuleFinalize(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    if (users > 0 && --users == 0) {
        drop_all(env);
        rx_len = 0;
    }
    pthread_mutex_unlock(&lock);
    if (log_status) fprintf(stderr, "libjlbluetooth: finalised, %d user(s) left\n", users);
}

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspCommunication_jniSetLogStatus(JNIEnv *env, jobject thiz, jint status)
{
    log_status = status;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspCommunication_sendCommandToDevice(JNIEnv *env, jobject thiz, jobject callback, jboolean noReply, jbyteArray cmd, jbyteArray param)
{
    int cmd_len = cmd ? (*env)->GetArrayLength(env, cmd) : 0;
    int param_len = param ? (*env)->GetArrayLength(env, param) : 0;
    unsigned char *payload;
    int ret;
    if (cmd_len < 1 || cmd_len > 255) return ERR_ARGUMENT;
    payload = malloc(1 + cmd_len + param_len);
    payload[0] = (unsigned char) cmd_len;
    (*env)->GetByteArrayRegion(env, cmd, 0, cmd_len, (jbyte *) payload + 1);
    if (param_len) (*env)->GetByteArrayRegion(env, param, 0, param_len, (jbyte *) payload + 1 + cmd_len);
    ret = send_frame(env, thiz, noReply ? T_CMD_NR : T_CMD, payload, 1 + cmd_len + param_len, callback);
    free(payload);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspCommunication_handleReceivedData(JNIEnv *env, jobject thiz, jbyteArray data)
{
    int n = data ? (*env)->GetArrayLength(env, data) : 0;
    unsigned char *frame;
    int len;
    if (!n) return ERR_ARGUMENT;
    pthread_mutex_lock(&lock);
    if (n > RX_MAX) n = RX_MAX;
    if (rx_len + n > RX_MAX) rx_len = 0;  /* nothing whole fits: start again */
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) rx + rx_len);
    rx_len += n;
    pthread_mutex_unlock(&lock);
    while ((len = next_frame(&frame)) > 0) {
        log_bytes("received", frame, len);
        dispatch(env, thiz, frame[2], frame[3], frame + 6, len - 7);
        free(frame);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspCommunication_commandListTimeoutCheck(JNIEnv *env, jobject thiz)
{
    pending_t expired[MAX_PENDING];
    int i, count = 0;
    jlong now = now_ms(env);
    pthread_mutex_lock(&lock);
    for (i = 0; i < pending_count;) {
        if (now - pending[i].time >= TIMEOUT_MS) {
            expired[count++] = pending[i];
            pending[i] = pending[--pending_count];
        } else {
            i++;
        }
    }
    pthread_mutex_unlock(&lock);
    for (i = 0; i < count; i++) {
        if (log_status) fprintf(stderr, "libjlbluetooth: command %d timed out\n", expired[i].seq);
        if (expired[i].callback) {
            answer(env, thiz, expired[i].callback, STATUS_TIMEOUT, 1);
            (*env)->DeleteGlobalRef(env, expired[i].callback);
        }
    }
    return count;
}

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspCommunication_JL_1bluetoothProtocolCleanupCache(JNIEnv *env, jobject thiz)
{
    drop_all(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspCommunication_sendGetModeAttrsCommand(JNIEnv *env, jobject thiz, jobject callback, jbyte mode, jintArray keys)
{
    int i, n = keys ? (*env)->GetArrayLength(env, keys) : 0, ret;
    unsigned char *payload;
    jint *v;
    if (n > 255) return ERR_ARGUMENT;
    payload = malloc(2 + 4 * n);
    payload[0] = (unsigned char) mode;
    payload[1] = (unsigned char) n;
    if (n) {
        v = (*env)->GetIntArrayElements(env, keys, NULL);
        for (i = 0; i < n; i++) put_be(payload + 2 + 4 * i, (unsigned) v[i], 4);
        (*env)->ReleaseIntArrayElements(env, keys, v, JNI_ABORT);
    }
    ret = send_frame(env, thiz, T_ATTRS, payload, 2 + 4 * n, callback);
    free(payload);
    return ret;
}

/* ---- JL_BluetoothRcspDeviceMusic ---- */

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_jniModuleInitialize(JNIEnv *env, jobject thiz)
{
    music_modules++;
    if (log_status) fprintf(stderr, "libjlbluetooth: music module initialised\n");
    return 0;
}

JNIEXPORT void JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_jniModuleFinalize(JNIEnv *env, jobject thiz)
{
    if (music_modules > 0) music_modules--;
    if (log_status) fprintf(stderr, "libjlbluetooth: music module finalised\n");
}

/* Frames a list of clusters after a header of head_len bytes. */
static int send_clusters(JNIEnv *env, jobject thiz, int type, jobject callback, const unsigned char *head, int head_len, jintArray path)
{
    int n = path ? (*env)->GetArrayLength(env, path) : 0, pos = head_len, ret;
    unsigned char *payload;
    if (n < 1 || n > 255) return ERR_ARGUMENT;
    payload = malloc(head_len + 4 * n + 1);
    memcpy(payload, head, head_len);
    put_list(env, payload, &pos, path);
    ret = send_frame(env, thiz, type, payload, pos, callback);
    free(payload);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_sendGetDirInfoCommand(JNIEnv *env, jobject thiz, jobject callback, jint mode, jint start, jint step, jint dirsOnly, jintArray path)
{
    unsigned char head[5];
    head[0] = (unsigned char) mode;
    put_be(head + 1, (unsigned) start, 2);
    head[3] = (unsigned char) step;
    head[4] = dirsOnly ? 1 : 0;
    return send_clusters(env, thiz, T_DIR, callback, head, 5, path);
}

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_sendPlayMusicFileRequest(JNIEnv *env, jobject thiz, jobject callback, jint mode, jintArray path)
{
    unsigned char head[1];
    int ret;
    head[0] = (unsigned char) mode;
    ret = send_clusters(env, thiz, T_PLAY, callback, head, 1, path);
    if (ret) answer(env, thiz, callback, ret, 0);  /* the Java side drops this result */
    return ret;
}

JNIEXPORT jobject JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_getFileInfoItems(JNIEnv *env, jobject thiz, jbyteArray raw)
{
    int n = raw ? (*env)->GetArrayLength(env, raw) : 0;
    unsigned char *p = malloc(n + 1);
    jobject list;
    if (n) (*env)->GetByteArrayRegion(env, raw, 0, n, (jbyte *) p);
    list = file_items(env, thiz, p, n);
    free(p);
    return list;
}

/* ---- JL_BluetoothRcspLight ---- */

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspLight_jniModuleInitialize(JNIEnv *env, jobject thiz)
{
    light_modules++;
    if (log_status) fprintf(stderr, "libjlbluetooth: light module initialised\n");
    return 0;
}

JNIEXPORT void JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspLight_jniModuleFinalize(JNIEnv *env, jobject thiz)
{
    if (light_modules > 0) light_modules--;
    if (log_status) fprintf(stderr, "libjlbluetooth: light module finalised\n");
}

/* LIGHT and SCENE: [mode][value, 2][six int lists]. */
static int send_light(JNIEnv *env, jobject thiz, int type, jobject callback, int mode, int value, jintArray lists[6])
{
    int i, pos = 3, size = 3, ret;
    unsigned char *payload;
    for (i = 0; i < 6; i++) size += list_size(env, lists[i]);
    payload = malloc(size);
    payload[0] = (unsigned char) mode;
    put_be(payload + 1, (unsigned) value, 2);
    for (i = 0; i < 6; i++) put_list(env, payload, &pos, lists[i]);
    ret = send_frame(env, thiz, type, payload, pos, callback);
    free(payload);
    if (ret) answer(env, thiz, callback, ret, 0);  /* the Java side drops this result */
    return ret;
}

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspLight_sendDeviceLightControlCommand(JNIEnv *env, jobject thiz, jobject callback, jint mode, jint lightMode,
        jintArray brightness, jintArray blink, jintArray white, jintArray red, jintArray green, jintArray blue)
{
    jintArray lists[6];
    lists[0] = brightness; lists[1] = blink; lists[2] = white;
    lists[3] = red; lists[4] = green; lists[5] = blue;
    return send_light(env, thiz, T_LIGHT, callback, mode, lightMode, lists);
}

JNIEXPORT jint JNICALL Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspLight_sendDeviceLightSceneModeCommand(JNIEnv *env, jobject thiz, jobject callback, jint mode, jint scene,
        jintArray timer, jintArray red, jintArray green, jintArray colour, jintArray blink, jintArray white)
{
    jintArray lists[6];
    lists[0] = timer; lists[1] = red; lists[2] = green;
    lists[3] = colour; lists[4] = blink; lists[5] = white;
    return send_light(env, thiz, T_SCENE, callback, mode, scene, lists);
}
