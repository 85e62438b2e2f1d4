/*
 * Stand-in for libDP, the game's native engine, which is not part of this project.
 * It is no game: each native method of the Java layer logs one line through
 * android.util.Log under tag "DP" (the method's name, then its arguments, a space
 * between each) and onIsIAPConsumeable answers false.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

typedef struct
{
    char text[2048];
    size_t length;
} Line;

static void add(Line *line, const char *word)
{
    size_t size = strlen(word);
    if (line->length + size + 2 > sizeof line->text) return;
    if (line->length) line->text[line->length++] = ' ';
    memcpy(line->text + line->length, word, size + 1);
    line->length += size;
}

static void addObject(JNIEnv *env, Line *line, jobject object)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, object);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    add(line, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

static void addNumber(Line *line, const char *format, double value)
{
    char word[64];
    snprintf(word, sizeof word, format, value);
    add(line, word);
}

static void addInt(Line *line, jint value)
{
    addNumber(line, "%.0f", value);
}

static void send(JNIEnv *env, Line *line)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "DP"), (*env)->NewStringUTF(env, line->text));
}

#define NATIVE(cls, name, ...) JNIEXPORT void JNICALL Java_com_melneno_sem_##cls##_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define BEGIN(name) Line line = {"", 0}; add(&line, #name)
#define END send(env, &line)
#define CALL(cls, name) NATIVE(cls, name) { BEGIN(name); END; }

CALL(SEMEngine, activityCreated)
CALL(SEMEngine, createGame)
CALL(SEMEngine, nativeInitialise)
CALL(SEMEngine, onGainFocus)
CALL(SEMEngine, onLoseFocus)
CALL(SEMEngine, onPause)
CALL(SEMEngine, onResume)
CALL(SEMEngine, onRewardVideoAdClosed)
CALL(SEMRenderer, nativeOnSurfaceCreated)
CALL(SEMRenderer, nativeOnDrawFrame)
CALL(SEMIAPHandler, onUpdateIAPsCompleted)
CALL(SEMIAPHandler, onDeactivateAllIAPData)
CALL(SEMIAPHandler, onIAPInitialised)

NATIVE(SEMActivity, requestAppReivewResponse, jint response)
{
    BEGIN(requestAppReivewResponse); addInt(&line, response); END;
}

NATIVE(SEMActivity, onPermissionsResponse, jint requestCode, jobjectArray granted)
{
    BEGIN(onPermissionsResponse); addInt(&line, requestCode);
    for (jsize i = 0; i < (*env)->GetArrayLength(env, granted); i++)
        addObject(env, &line, (*env)->GetObjectArrayElement(env, granted, i));
    END;
}

NATIVE(SEMEngine, onRewardVideoAdLoadFinished, jboolean success)
{
    BEGIN(onRewardVideoAdLoadFinished); add(&line, success ? "true" : "false"); END;
}

NATIVE(SEMEngine, onRewardVideoAdRewarded, jstring type, jint amount)
{
    BEGIN(onRewardVideoAdRewarded); addObject(env, &line, type); addInt(&line, amount); END;
}

NATIVE(SEMEngine, onTouchEvent, jint id, jint action, jfloat x, jfloat y)
{
    BEGIN(onTouchEvent); addInt(&line, id); addInt(&line, action);
    addNumber(&line, "%g", x); addNumber(&line, "%g", y); END;
}

NATIVE(SEMEngine, setAssetManager, jobject assets)
{
    BEGIN(setAssetManager); addObject(env, &line, assets); END;
}

NATIVE(SEMEngine, setExternalRoot, jstring root)
{
    BEGIN(setExternalRoot); addObject(env, &line, root); END;
}

NATIVE(SEMEngine, setInternalRoot, jstring root)
{
    BEGIN(setInternalRoot); addObject(env, &line, root); END;
}

NATIVE(SEMRenderer, nativeOnSurfaceChanged, jint width, jint height)
{
    BEGIN(nativeOnSurfaceChanged); addInt(&line, width); addInt(&line, height); END;
}

NATIVE(SEMRenderer, nativeSetScreenScale, jfloat scale)
{
    BEGIN(nativeSetScreenScale); addNumber(&line, "%g", scale); END;
}

NATIVE(SEMIAPHandler, onPurchaseIAPResult, jstring sku, jint result, jstring message)
{
    BEGIN(onPurchaseIAPResult); addObject(env, &line, sku); addInt(&line, result); addObject(env, &line, message); END;
}

NATIVE(SEMIAPHandler, onUpdateIAPData, jstring sku, jstring title, jstring description, jstring price)
{
    BEGIN(onUpdateIAPData); addObject(env, &line, sku); addObject(env, &line, title);
    addObject(env, &line, description); addObject(env, &line, price); END;
}

JNIEXPORT jboolean JNICALL Java_com_melneno_sem_SEMIAPHandler_onIsIAPConsumeable(JNIEnv *env, jclass cls, jstring sku)
{
    BEGIN(onIsIAPConsumeable); addObject(env, &line, sku); END;
    return JNI_FALSE;
}
