/*
 * The native library "lzma" of ResManager: decodes an .lzma (LZMA_alone) asset into a file with
 * xz's liblzma. The asset is read through the AssetManager that ResManager hands in, by calling
 * its open(String) and the stream's read(byte[]) back in Java.
 */
#include <jni.h>
#include <lzma.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#include "com_brimemex_orion_abtest_ResManager.h"

#define CHUNK (64 * 1024)

/* Kept from one file to the next while resources are unpacked; doClear frees them. */
static uint8_t *in_buf;
static uint8_t *out_buf;

static int decode(JNIEnv *env, jobject stream, FILE *out)
{
    jclass stream_class = (*env)->GetObjectClass(env, stream);
    jmethodID read = (*env)->GetMethodID(env, stream_class, "read", "([B)I");
    jbyteArray chunk = (*env)->NewByteArray(env, CHUNK);
    lzma_stream strm = LZMA_STREAM_INIT;
    int eof = 0, ok = 0;

    if (read == NULL || chunk == NULL || lzma_alone_decoder(&strm, UINT64_MAX) != LZMA_OK)
        return 0;
    for (;;) {
        if (strm.avail_in == 0 && !eof) {
            jint n = (*env)->CallIntMethod(env, stream, read, chunk);
            if ((*env)->ExceptionCheck(env))
                break;
            if (n <= 0) {
                eof = 1;
            } else {
                (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) in_buf);
                strm.next_in = in_buf;
                strm.avail_in = (size_t) n;
            }
        }
        strm.next_out = out_buf;
        strm.avail_out = CHUNK;
        lzma_ret ret = lzma_code(&strm, eof ? LZMA_FINISH : LZMA_RUN);
        size_t produced = CHUNK - strm.avail_out;
        if (produced > 0 && fwrite(out_buf, 1, produced, out) != produced)
            break;
        if (ret == LZMA_STREAM_END) {
            ok = 1;
            break;
        }
        if (ret != LZMA_OK)
            break;
    }
    lzma_end(&strm);
    (*env)->DeleteLocalRef(env, chunk);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_brimemex_orion_abtest_ResManager_doExtractLZMAFileFromAssets(
        JNIEnv *env, jobject self, jobject asset_manager, jstring assets_path, jstring output_path)
{
    if (in_buf == NULL)
        in_buf = malloc(CHUNK);
    if (out_buf == NULL)
        out_buf = malloc(CHUNK);
    if (in_buf == NULL || out_buf == NULL)
        return JNI_FALSE;

    jclass manager_class = (*env)->GetObjectClass(env, asset_manager);
    jmethodID open = (*env)->GetMethodID(env, manager_class, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    if (open == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    jobject stream = (*env)->CallObjectMethod(env, asset_manager, open, assets_path);
    if ((*env)->ExceptionCheck(env) || stream == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }

    const char *path = (*env)->GetStringUTFChars(env, output_path, NULL);
    FILE *out = fopen(path, "wb");
    int ok = out != NULL && decode(env, stream, out);
    if (out != NULL && fclose(out) != 0)
        ok = 0;
    if (!ok)
        unlink(path);
    (*env)->ReleaseStringUTFChars(env, output_path, path);
    (*env)->ExceptionClear(env);

    jmethodID close = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "close", "()V");
    if (close != NULL)
        (*env)->CallVoidMethod(env, stream, close);
    (*env)->ExceptionClear(env);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_brimemex_orion_abtest_ResManager_doClear(JNIEnv *env, jobject self)
{
    free(in_buf);
    free(out_buf);
    in_buf = NULL;
    out_buf = NULL;
}
