/*
 * Stand-in for the game's native library (the Cocos2d-x engine and its Lua scripts), which can't
 * be had here. It receives the project's calls into native code and shows each one, with its
 * arguments quoted, through android.util.Log under the tag "cocos2dlua".
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static void show(JNIEnv *env, const char *call, int n, jstring *args) {
    const char *text[4];
    size_t len = strlen(call) + 3;
    for (int i = 0; i < n; i++) {
        text[i] = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : NULL;
        len += (text[i] ? strlen(text[i]) : 4) + 4;
    }
    char *line = malloc(len);
    strcpy(line, call);
    strcat(line, "(");
    for (int i = 0; i < n; i++) {
        if (i > 0) strcat(line, ", ");
        if (text[i]) {
            strcat(line, "\"");
            strcat(line, text[i]);
            strcat(line, "\"");
            (*env)->ReleaseStringUTFChars(env, args[i], text[i]);
        } else {
            strcat(line, "null");
        }
    }
    strcat(line, ")");
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "cocos2dlua"),
                                (*env)->NewStringUTF(env, line));
    free(line);
}

JNIEXPORT void JNICALL Java_cn_elvavex_cocos2dx_AFApplication_OnAppFlyerNotify(
        JNIEnv *env, jclass cls, jstring eventId, jstring code, jstring name, jstring param) {
    jstring args[] = {eventId, code, name, param};
    show(env, "OnAppFlyerNotify", 4, args);
}

JNIEXPORT void JNICALL Java_cn_jalroria_cocos2dx_FbManager_OnNativeLoginNotify(
        JNIEnv *env, jclass cls, jstring code, jstring info) {
    jstring args[] = {code, info};
    show(env, "OnNativeLoginNotify", 2, args);
}

JNIEXPORT jint JNICALL Java_org_cocos2dx_lib_Cocos2dxJavascriptJavaBridge_evalString(
        JNIEnv *env, jclass cls, jstring value) {
    show(env, "evalString", 1, &value);
    return 0;
}
