/* Stands in for the app's native signing-key library (libppm): WebService.ppmStr() returns the key
 * given by the PPM_KEY environment variable, or "" when it is unset. */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_com_obdarex_perkprizemob_custom_WebService_ppmStr(JNIEnv *env, jclass cls)
{
	const char *key = getenv("PPM_KEY");
	return (*env)->NewStringUTF(env, key ? key : "");
}
