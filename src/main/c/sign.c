/*
 * libsign: the native methods of torsalor.up.sns.user.User (loaded by Noza and AlarmRunner with
 * System.loadLibrary("sign")). They keep user data and media files keyed to a user:
 *
 *   encode/decode(source, key, length)            a new copy of source whose first `length`
 *                                                  bytes (all of them when length < 0 or too
 *                                                  large) are transformed; byte i is at position i.
 *   sencode/sdecode(source, seed, pos, length, key)  transforms source[pos .. pos+length) in
 *                                                  place and returns source; source[pos] is at
 *                                                  position `seed` of the whole stream, so a file
 *                                                  can be handled chunk by chunk.
 *
 * Each byte is XORed with a mask drawn from the key and its position, so decoding is the same
 * operation as encoding, and the whole-array and streamed forms agree.
 */
#include <jni.h>

static unsigned char mask(const jbyte *key, jsize klen, unsigned long long p)
{
	unsigned long long x = (p + 1) * 0x9E3779B97F4A7C15ULL;
	unsigned char m = (unsigned char) (x >> 56);
	if (klen > 0) m ^= (unsigned char) key[p % (unsigned long long) klen];
	return m;
}

static void transform(JNIEnv *env, jbyteArray data, jsize from, jsize count, jlong seed, jbyteArray key)
{
	jsize size = (*env)->GetArrayLength(env, data);
	jsize klen = key ? (*env)->GetArrayLength(env, key) : 0;
	jbyte *k, *b;
	jsize i;

	if (from < 0) from = 0;
	if (count < 0 || count > size - from) count = size - from;
	if (count <= 0) return;
	k = klen > 0 ? (*env)->GetByteArrayElements(env, key, NULL) : NULL;
	b = (*env)->GetByteArrayElements(env, data, NULL);
	for (i = 0; i < count; i++)
		b[from + i] ^= mask(k, klen, (unsigned long long) seed + i);
	(*env)->ReleaseByteArrayElements(env, data, b, 0);
	if (k) (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
}

static jbyteArray copy(JNIEnv *env, jbyteArray source, jbyteArray key, jint length)
{
	jsize size;
	jbyteArray out;
	jbyte *b;

	if (source == NULL) return NULL;
	size = (*env)->GetArrayLength(env, source);
	out = (*env)->NewByteArray(env, size);
	if (out == NULL) return NULL;
	b = (*env)->GetByteArrayElements(env, source, NULL);
	(*env)->SetByteArrayRegion(env, out, 0, size, b);
	(*env)->ReleaseByteArrayElements(env, source, b, JNI_ABORT);
	transform(env, out, 0, length, 0, key);
	return out;
}

static jbyteArray stream(JNIEnv *env, jbyteArray source, jlong seed, jint pos, jint length, jbyteArray key)
{
	if (source == NULL) return NULL;
	transform(env, source, pos, length < 0 ? 0 : length, seed, key);
	return source;
}

JNIEXPORT jbyteArray JNICALL Java_torsalor_up_sns_user_User_encode(JNIEnv *env, jclass cls, jbyteArray source, jbyteArray key, jint length)
{
	return copy(env, source, key, length);
}

JNIEXPORT jbyteArray JNICALL Java_torsalor_up_sns_user_User_decode(JNIEnv *env, jclass cls, jbyteArray source, jbyteArray key, jint length)
{
	return copy(env, source, key, length);
}

JNIEXPORT jbyteArray JNICALL Java_torsalor_up_sns_user_User_sencode(JNIEnv *env, jclass cls, jbyteArray source, jlong seed, jint pos, jint length, jbyteArray key)
{
	return stream(env, source, seed, pos, length, key);
}

JNIEXPORT jbyteArray JNICALL Java_torsalor_up_sns_user_User_sdecode(JNIEnv *env, jclass cls, jbyteArray source, jlong seed, jint pos, jint length, jbyteArray key)
{
	return stream(env, source, seed, pos, length, key);
}
