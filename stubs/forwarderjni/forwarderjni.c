/*
 * Stand-in for the native forwarder library "forwarderjni" that
 * com.evtera.LinkCForwarder loads. The real library hands the link's bytes
 * to a native C driver; this one carries them over a plain TCP socket to the
 * address the LinkCForwarder was constructed with ("tcp:node:port", where
 * the node "_node" means this host).
 *
 * The socket's file descriptor is kept in the object's "byte[] link" field
 * (4 bytes, native order); the field is null when no socket is open.
 *
 * Built by pom.xml (exec-maven-plugin, compile phase) into
 * target/native/libforwarderjni.so.
 */

#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>

#define CHUNK 8192

static jfieldID linkField;

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

/* The socket of this link, or -1 when none is open. */
static int getFd(JNIEnv *env, jobject self)
{
    jbyteArray link = (*env)->GetObjectField(env, self, linkField);
    int fd = -1;
    if (link != NULL)
        (*env)->GetByteArrayRegion(env, link, 0, sizeof fd, (jbyte *) &fd);
    return fd;
}

JNIEXPORT void JNICALL
Java_com_evtera_LinkCForwarder_initNative(JNIEnv *env, jclass cls)
{
    linkField = (*env)->GetFieldID(env, cls, "link", "[B");
}

/* ctx, user and password are not used: the address says where to connect. */
JNIEXPORT void JNICALL
Java_com_evtera_LinkCForwarder_createNative(JNIEnv *env, jobject self,
    jstring ctx, jstring address, jstring user, jstring password)
{
    char buf[512], host[256], msg[600], orig[512];
    char *save, *proto, *node, *port;
    struct addrinfo hints, *res, *ai;
    int fd = -1, rc;
    const char *a = (*env)->GetStringUTFChars(env, address, NULL);

    if (a == NULL)
        return;
    snprintf(buf, sizeof buf, "%s", a);
    snprintf(orig, sizeof orig, "%s", a);
    (*env)->ReleaseStringUTFChars(env, address, a);

    /* protocol:node:service[?properties], split as LinkFactory.parseAddress does */
    proto = strtok_r(buf, ":?", &save);
    node = strtok_r(NULL, ":?", &save);
    port = strtok_r(NULL, ":?", &save);
    if (port == NULL || strcasecmp(proto, "tcp") != 0) {
        snprintf(msg, sizeof msg, "invalid address %s", orig);
        throwNew(env, "com/evtera/TipcIOException", msg);
        return;
    }
    if (strcasecmp(node, "_node") == 0) {
        gethostname(host, sizeof host);
        host[sizeof host - 1] = '\0';
        node = host;
    }

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    rc = getaddrinfo(node, port, &hints, &res);
    if (rc != 0) {
        snprintf(msg, sizeof msg, "%s:%s: %s", node, port, gai_strerror(rc));
        throwNew(env, "com/evtera/TipcIOException", msg);
        return;
    }
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        rc = errno;
        close(fd);
        errno = rc;
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd < 0) {
        snprintf(msg, sizeof msg, "%s:%s: %s", node, port, strerror(errno));
        throwNew(env, "com/evtera/TipcIOException", msg);
        return;
    }

    jbyteArray link = (*env)->NewByteArray(env, sizeof fd);
    if (link == NULL) {
        close(fd);
        return;
    }
    (*env)->SetByteArrayRegion(env, link, 0, sizeof fd, (jbyte *) &fd);
    (*env)->SetObjectField(env, self, linkField, link);
}

JNIEXPORT void JNICALL
Java_com_evtera_LinkCForwarder_destroyNative(JNIEnv *env, jobject self)
{
    int fd = getFd(env, self);

    if (fd < 0)
        return;
    (*env)->SetObjectField(env, self, linkField, NULL);
    /* shutdown first so that a thread blocked in read sees EOF */
    shutdown(fd, SHUT_RDWR);
    if (close(fd) != 0)
        throwNew(env, "com/evtera/TipcIOException", strerror(errno));
}

JNIEXPORT jint JNICALL
Java_com_evtera_LinkCForwarder_availableNative(JNIEnv *env, jobject self)
{
    int n = 0;

    if (ioctl(getFd(env, self), FIONREAD, &n) != 0)
        throwNew(env, "java/io/IOException", strerror(errno));
    return n;
}

/* Reads what is there (at most CHUNK bytes), blocking until at least one
   byte arrives; -1 at end of stream. */
JNIEXPORT jint JNICALL
Java_com_evtera_LinkCForwarder_readBytesNative(JNIEnv *env, jobject self,
    jbyteArray buffer, jint offset, jint len)
{
    char tmp[CHUNK];
    int fd = getFd(env, self);
    ssize_t n;

    do
        n = recv(fd, tmp, len < CHUNK ? len : CHUNK, 0);
    while (n < 0 && errno == EINTR);
    if (n < 0) {
        throwNew(env, "java/io/IOException", strerror(errno));
        return -1;
    }
    if (n == 0)
        return -1;
    (*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *) tmp);
    return (jint) n;
}

JNIEXPORT void JNICALL
Java_com_evtera_LinkCForwarder_writeBytesNative(JNIEnv *env, jobject self,
    jbyteArray buffer, jint offset, jint len)
{
    char tmp[CHUNK];
    int fd = getFd(env, self);

    while (len > 0) {
        int k = len < CHUNK ? len : CHUNK, done = 0;
        (*env)->GetByteArrayRegion(env, buffer, offset, k, (jbyte *) tmp);
        while (done < k) {
            ssize_t n = send(fd, tmp + done, k - done, MSG_NOSIGNAL);
            if (n < 0 && errno == EINTR)
                continue;
            if (n < 0) {
                throwNew(env, "java/io/IOException", strerror(errno));
                return;
            }
            done += n;
        }
        offset += k;
        len -= k;
    }
}

/* As link.tcp.LinkImpl.ioctl: 0 reports no broadcast in a Properties;
   1 and 2 with "CLOSE" shut the socket down both ways. */
JNIEXPORT jboolean JNICALL
Java_com_evtera_LinkCForwarder_ioctlNative(JNIEnv *env, jobject self,
    jint command, jobject args)
{
    jclass c;
    const char *s;
    int isClose, fd;

    switch (command) {
    case 0:
        c = (*env)->FindClass(env, "java/util/Properties");
        if (c == NULL)
            return JNI_FALSE;
        if (args == NULL || !(*env)->IsInstanceOf(env, args, c)) {
            throwNew(env, "com/evtera/TipcBadArgumentException",
                     "bad argument for IOCTL get property command");
            return JNI_FALSE;
        }
        (*env)->CallObjectMethod(env, args,
            (*env)->GetMethodID(env, c, "setProperty",
                "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;"),
            (*env)->NewStringUTF(env, "ss.link.broadcast"),
            (*env)->NewStringUTF(env, "false"));
        return JNI_TRUE;
    case 1:
    case 2:
        c = (*env)->FindClass(env, "java/lang/String");
        if (c == NULL)
            return JNI_FALSE;
        if (args == NULL || !(*env)->IsInstanceOf(env, args, c)) {
            throwNew(env, "com/evtera/TipcBadArgumentException",
                     "bad argument for IOCTL cmd--not a string");
            return JNI_FALSE;
        }
        s = (*env)->GetStringUTFChars(env, args, NULL);
        if (s == NULL)
            return JNI_FALSE;
        isClose = strcasecmp(s, "CLOSE") == 0;
        (*env)->ReleaseStringUTFChars(env, args, s);
        if (!isClose)
            return JNI_FALSE;
        fd = getFd(env, self);
        shutdown(fd, SHUT_RD);
        shutdown(fd, SHUT_WR);
        return JNI_TRUE;
    default:
        return JNI_FALSE;
    }
}

/* Configuration commands ("setopt ...", "setnopt ...") are accepted and
   ignored: a plain TCP socket has nothing to configure. */
JNIEXPORT void JNICALL
Java_com_evtera_LinkCForwarder_parseCmdNative(JNIEnv *env, jobject self,
    jstring cmd)
{
}
