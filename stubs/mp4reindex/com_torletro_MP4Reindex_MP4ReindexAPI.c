/*
 * Stand-in for the JNI side of the MP4 reindex native library: binds the native methods of
 * com.torletro.MP4Reindex.MP4ReindexAPI to libCLMP4Reindex (CLMP4Reindex.h).
 */
#include <jni.h>
#include <stdint.h>
#include "CLMP4Reindex.h"

#define API(ret, name) JNIEXPORT ret JNICALL Java_com_torletro_MP4Reindex_MP4ReindexAPI_##name
#define HANDLE(ptr) ((CLMP4Reindex *) (intptr_t) (ptr))

API(jlong, Create)(JNIEnv *env, jobject thiz)
{
	return (jlong) (intptr_t) CLMP4Reindex_Create();
}

API(jboolean, Init)(JNIEnv *env, jobject thiz, jlong ptr, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int ret = p ? CLMP4Reindex_Init(HANDLE(ptr), p) : 0;
	if (p)
		(*env)->ReleaseStringUTFChars(env, path, p);
	return ret ? JNI_TRUE : JNI_FALSE;
}

API(jlong, GetFileSize)(JNIEnv *env, jobject thiz, jlong ptr)
{
	return (jlong) CLMP4Reindex_GetFileSize(HANDLE(ptr));
}

API(jboolean, Seek)(JNIEnv *env, jobject thiz, jlong ptr, jlong pos)
{
	return CLMP4Reindex_Seek(HANDLE(ptr), pos) ? JNI_TRUE : JNI_FALSE;
}

API(jint, Read)(JNIEnv *env, jobject thiz, jlong ptr, jbyteArray data, jint size)
{
	jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
	jint len = (*env)->GetArrayLength(env, data);
	jint n = buf ? CLMP4Reindex_Read(HANDLE(ptr), (unsigned char *) buf, size < len ? size : len) : 0;
	if (buf)
		(*env)->ReleaseByteArrayElements(env, data, buf, 0);
	return n;
}

API(jboolean, Release)(JNIEnv *env, jobject thiz, jlong ptr)
{
	CLMP4Reindex_Release(HANDLE(ptr));
	return JNI_TRUE;
}
