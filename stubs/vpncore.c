/*
 * Stand-in for the app's native VPN engine (libvpncore). The real engine runs a tunnel through a
 * device and a VPN server, neither of which can be had here (and under Robolectric
 * VpnService.Builder can't build a tunnel), so this one keeps the engine's status and drives
 * AVVpnService's own Java code the way the engine does: it asks the service for a server, reports
 * RUNNING, waits for a stop request and hands back to the service to reconnect or stop. It builds
 * no tunnel, and moves no data.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

#define STOPPED 0
#define STARTING 1
#define STARTING_STOP_REQUESTED 2
#define RUNNING 4
#define RUNNING_STOP_REQUESTED 5

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static int status = STOPPED;
/* Raised by each init: a connection of an earlier service ends with it. */
static int generation = 0;
static jobject service;
static char *caPath;
static char server[256];

static void callVoid(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...);

static void writeLog(JNIEnv *env, jobject thiz, const char *text) {
    jstring s = (*env)->NewStringUTF(env, text);
    callVoid(env, thiz, "writeLog", "(Ljava/lang/String;)V", s);
    (*env)->DeleteLocalRef(env, s);
}

static void callVoid(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, thiz, m, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
}

static jint startVPN(JNIEnv *env, jobject thiz, jint delayMs) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jint res = (*env)->CallIntMethod(env, thiz, (*env)->GetMethodID(env, cls, "startVPN", "(I)I"), delayMs);
    (*env)->DeleteLocalRef(env, cls);
    return res;
}

JNIEXPORT void JNICALL Java_com_valnotec_vpn_AVVpnService_init(JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    if (service != NULL)
        (*env)->DeleteGlobalRef(env, service);
    service = (*env)->NewGlobalRef(env, thiz);
    free(caPath);
    caPath = strdup(p);
    status = STOPPED;
    generation++;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    writeLog(env, thiz, "vpncore stand-in initialised");
}

/* Sets the status to newStatus only when it is origStatus (-1: whatever it is), and says whether it did. */
JNIEXPORT jboolean JNICALL Java_com_valnotec_vpn_AVVpnService_setVpnStatus(JNIEnv *env, jobject thiz, jint origStatus, jint newStatus) {
    jboolean done = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (origStatus == -1 || status == origStatus) {
        status = newStatus;
        done = JNI_TRUE;
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&lock);
    return done;
}

JNIEXPORT jint JNICALL Java_com_valnotec_vpn_AVVpnService_getVpnStatus(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    int s = status;
    pthread_mutex_unlock(&lock);
    return s;
}

/* STARTING, then the service looks the server up; 0 when that lookup was queued. */
JNIEXPORT jint JNICALL Java_com_valnotec_vpn_AVVpnService_connect(JNIEnv *env, jobject thiz, jstring userId, jstring token) {
    Java_com_valnotec_vpn_AVVpnService_setVpnStatus(env, thiz, -1, STARTING);
    return startVPN(env, thiz, 0);
}

/* Runs on the service's network thread until a stop is requested, then hands back to startVPN. */
JNIEXPORT void JNICALL Java_com_valnotec_vpn_AVVpnService_connectToIpAddress(JNIEnv *env, jobject thiz, jstring serverPath) {
    const char *p = (*env)->GetStringUTFChars(env, serverPath, NULL);
    pthread_mutex_lock(&lock);
    int gen = generation;
    strncpy(server, p, sizeof(server) - 1);
    int running = status != STARTING_STOP_REQUESTED && status != RUNNING_STOP_REQUESTED;
    if (running) {
        status = RUNNING;
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, serverPath, p);

    if (running) {
        writeLog(env, thiz, "connected");
        callVoid(env, thiz, "vpnStatusUpdated", "(I)V", (jint) RUNNING);
        pthread_mutex_lock(&lock);
        while (status == RUNNING && gen == generation)
            pthread_cond_wait(&changed, &lock);
        int ended = gen != generation;
        pthread_mutex_unlock(&lock);
        if (ended)
            return;
    }

    Java_com_valnotec_vpn_AVVpnService_setVpnStatus(env, thiz, -1, STOPPED);
    writeLog(env, thiz, "disconnected");
    startVPN(env, thiz, 2000);
}

/* Reports the server's address and the megabytes sent and received, none without a tunnel. */
JNIEXPORT jint JNICALL Java_com_valnotec_vpn_AVVpnService_getVpnInfo(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, server);
    pthread_mutex_unlock(&lock);
    callVoid(env, thiz, "updateVpnInfo", "(Ljava/lang/String;DD)V", s, (jdouble) 0, (jdouble) 0);
    (*env)->DeleteLocalRef(env, s);
    return 0;
}
