/*
 * The app's Gaussian blur (com.jieli.bluetooth.box.framework.JL_ImageBlur): a separable Gaussian
 * (sigma = radius / 2, kernel of 2 * radius + 1 taps, edges clamped) over each of the A, R, G and
 * B channels of packed ARGB pixels. Bitmaps go through their Java getPixels/setPixels methods.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

/* One pass along rows (step 1) or columns (step width): src -> dst with the 16.16 kernel k. */
static void blur_pass(const jint *src, jint *dst, int lines, int length, int lineStep, int step,
                      const int *k, int radius) {
    for (int l = 0; l < lines; l++) {
        const jint *in = src + (long) l * lineStep;
        jint *out = dst + (long) l * lineStep;
        for (int i = 0; i < length; i++) {
            unsigned sum[4] = {32768, 32768, 32768, 32768};
            for (int t = -radius; t <= radius; t++) {
                int j = i + t < 0 ? 0 : (i + t >= length ? length - 1 : i + t);
                unsigned px = (unsigned) in[(long) j * step];
                for (int c = 0; c < 4; c++) sum[c] += ((px >> (c * 8)) & 0xFF) * (unsigned) k[t + radius];
            }
            unsigned v = 0;
            for (int c = 0; c < 4; c++) v |= (sum[c] >> 16) << (c * 8);
            out[(long) i * step] = (jint) v;
        }
    }
}

static void blur(jint *pixels, int width, int height, int radius) {
    if (radius <= 0 || width <= 0 || height <= 0) return;
    int *k = malloc((2 * radius + 1) * sizeof(int));
    jint *tmp = malloc((size_t) width * height * sizeof(jint));
    if (k && tmp) {
        double sigma = radius / 2.0, total = 0;
        for (int t = -radius; t <= radius; t++) total += exp(-(t * t) / (2 * sigma * sigma));
        int sum = 0;
        for (int t = -radius; t <= radius; t++) sum += k[t + radius] = (int) (exp(-(t * t) / (2 * sigma * sigma)) / total * 65536);
        k[radius] += 65536 - sum; /* weights add up to exactly 1.0, so a flat image stays flat */
        blur_pass(pixels, tmp, height, width, width, 1, k, radius);
        blur_pass(tmp, pixels, width, height, 1, width, k, radius);
    }
    free(k);
    free(tmp);
}

JNIEXPORT void JNICALL Java_com_jieli_bluetooth_box_framework_JL_1ImageBlur_blurIntArray(JNIEnv *env, jclass cls,
        jintArray pRgb, jint width, jint height, jint radius) {
    if (pRgb == NULL || (long) width * height > (*env)->GetArrayLength(env, pRgb)) return;
    jint *pixels = (*env)->GetIntArrayElements(env, pRgb, NULL);
    blur(pixels, width, height, radius);
    (*env)->ReleaseIntArrayElements(env, pRgb, pixels, 0);
}

JNIEXPORT void JNICALL Java_com_jieli_bluetooth_box_framework_JL_1ImageBlur_blurBitmap(JNIEnv *env, jclass cls,
        jobject bitmap, jint radius) {
    if (bitmap == NULL) return;
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    if (pixels == NULL) return;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) return;
    Java_com_jieli_bluetooth_box_framework_JL_1ImageBlur_blurIntArray(env, cls, pixels, width, height, radius);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
}
