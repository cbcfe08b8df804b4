/*
 * libji.c - STAND-IN for the host operating system's message system (not the real thing).
 *
 * The native methods of DollarReceiveDataProvider (the server's $RECEIVE: opens, writereads,
 * closes and dialog messages arrive, replies go back by message tag) and ProcessDataProvider
 * (the requester: waited opens of named processes, no-wait writereads, server-class sends and
 * dialogs whose replies come back through jniReadAny with the caller's tag). ji.c carries the
 * messages between processes of this machine; one JVM may be requester and server at once.
 *
 * Settings, from the environment:
 *   JI_RENDEZVOUS_DIR  directory of the per-process sockets, shared by all processes that talk
 *                      (default /tmp/ji-rendezvous-<uid>, made when missing).
 *   JI_NODE            the node name, default \LOCAL.
 *   JI_PROCESS_NAME    this process's name, e.g. $JSRV. Unset: the process is unnamed; it can
 *                      still be opened as \NODE.$:<cpu>:<pin>:<pid>.
 *   JI_PARENT          the parent process's name, e.g. $PAR. MyInfo.ancstPhandle[2] and [3] get its
 *                      cpu and pin, so the server tells its opens and closes apart.
 *   JI_SERVERCLASS     the server classes this process serves, comma-separated
 *                      <pathmon-or-domain>.<serverclass>, e.g. $PM.ECHO,%DOM.ECHO (a \NODE. before
 *                      the pathmon is ignored). Sends and dialogs to a class go to a running
 *                      process serving it, taken in turn; all messages of a dialog to the same one.
 *   JI_LARGE_TRANSFER  false, 0 or no: 32 KiB buffers instead of 2 MiB; default true.
 *   JI_TRACE           non-empty: trace every message on stderr.
 *
 * Identity. A named process's cpu (0..15) and pin (1..16383) follow from a hash of its name, so
 * a parent's are known without it running; an unnamed one's from its pid (pin 16384..32767).
 * Its process handle is 2,<node number>,<cpu>,<pin>,<pid/32768>,<pid%32768>,0,0,0,0 (the same
 * ten numbers as jniGetProcessHandle gives). Every request carries the requester's node, node
 * number, name, cpu, pin and process handle; an open also the opener name <node>.<name>:<pid>
 * (e.g. \LOCAL.$ZL01:1234, which the server takes for a link monitor's) and the qualifiers of
 * the opened name [\NODE.]$NAME[.#QUAL1[.QUAL2]].
 *
 * Errors. Opening a process that does not run, or has not opened $RECEIVE, fails with file
 * system error 14; a bad file number or dialog id with 16; an unknown server class throws an
 * IOException saying that no process serves it. When a process ends, its servers see -104 for
 * each file it had open and -121 for each dialog, and its requests to a process that ends
 * complete with error 201. Message numbers on $RECEIVE: -103 open, -104 close, -121 dialog abort.
 * jniReadAny's timeout is in hundredths of a second, -1 waiting forever.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "ji.h"

#define SRV "com/hp/nonstop/net/impl/server/"
#define CLI "com/hp/nonstop/net/impl/client/"
#define DRDP(m) Java_com_hp_nonstop_net_impl_server_DollarReceiveDataProvider_##m
#define PDP(m) Java_com_hp_nonstop_net_impl_client_common_ProcessDataProvider_##m

static jclass c_data, c_dialog, c_open, c_sysmsg, c_resp, c_dbs, c_short;

static void throw(JNIEnv *e, const char *cls, const char *msg)
{
    jclass c = (*e)->FindClass(e, cls);

    if (c)
        (*e)->ThrowNew(e, c, msg);
}

static jclass global(JNIEnv *e, const char *name)
{
    jclass l = (*e)->FindClass(e, name), g = l ? (*e)->NewGlobalRef(e, l) : NULL;

    if (l)
        (*e)->DeleteLocalRef(e, l);
    return g;
}

static int init(JNIEnv *e, const char *exception)
{
    char err[256];

    if (ji_init(err, sizeof err) == 0)
        return 0;
    throw(e, exception, err);
    return -1;
}

static jobject new_obj(JNIEnv *e, jclass c)
{
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
}

static jfieldID fid(JNIEnv *e, jobject o, const char *name, const char *sig)
{
    jclass c = (*e)->GetObjectClass(e, o);
    jfieldID f = (*e)->GetFieldID(e, c, name, sig);

    (*e)->DeleteLocalRef(e, c);
    return f;
}

static void set_short(JNIEnv *e, jobject o, const char *name, int v)
{
    jfieldID f = fid(e, o, name, "S");

    if (f)
        (*e)->SetShortField(e, o, f, (jshort)v);
}

static void set_long(JNIEnv *e, jobject o, const char *name, jlong v)
{
    jfieldID f = fid(e, o, name, "J");

    if (f)
        (*e)->SetLongField(e, o, f, v);
}

static void set_int(JNIEnv *e, jobject o, const char *name, jint v)
{
    jfieldID f = fid(e, o, name, "I");

    if (f)
        (*e)->SetIntField(e, o, f, v);
}

static void set_obj(JNIEnv *e, jobject o, const char *name, const char *sig, jobject v)
{
    jfieldID f = fid(e, o, name, sig);

    if (f)
        (*e)->SetObjectField(e, o, f, v);
    if (v)
        (*e)->DeleteLocalRef(e, v);
}

static void set_str(JNIEnv *e, jobject o, const char *name, const char *s)
{
    set_obj(e, o, name, "Ljava/lang/String;", s ? (*e)->NewStringUTF(e, s) : NULL);
}

static jshortArray shorts(JNIEnv *e, const short *v, int n)
{
    jshortArray a = (*e)->NewShortArray(e, n);

    if (a)
        (*e)->SetShortArrayRegion(e, a, 0, n, v);
    return a;
}

static jbyteArray bytes(JNIEnv *e, const char *p, int n)
{
    jbyteArray a = (*e)->NewByteArray(e, n);

    if (a && n > 0)
        (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)p);
    return a;
}

/* A copy of the first len bytes of a; NULL with an exception pending if they are not there. */
static char *take_bytes(JNIEnv *e, jbyteArray a, jint len)
{
    char *p;

    if (len < 0 || (len > 0 && (!a || (*e)->GetArrayLength(e, a) < len))) {
        throw(e, "java/lang/IllegalArgumentException", "size exceeds the buffer");
        return NULL;
    }
    if (!(p = malloc(len > 0 ? len : 1))) {
        throw(e, "java/lang/OutOfMemoryError", "libji");
        return NULL;
    }
    if (len > 0)
        (*e)->GetByteArrayRegion(e, a, 0, len, (jbyte *)p);
    return p;
}

static jobject box(JNIEnv *e, int v)
{
    jmethodID m = (*e)->GetStaticMethodID(e, c_short, "valueOf", "(S)Ljava/lang/Short;");

    return (*e)->CallStaticObjectMethod(e, c_short, m, (jshort)v);
}

/* ---- DollarReceiveDataProvider: $RECEIVE ---- */

JNIEXPORT jobject JNICALL DRDP(jniInit)(JNIEnv *e, jclass k)
{
    short anc[10] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    jclass c;
    jobject o;

    (void)k;
    if (init(e, "java/lang/Error")
        || !(c_data = global(e, SRV "message/DataMessage"))
        || !(c_dialog = global(e, SRV "message/DialogMessage"))
        || !(c_open = global(e, SRV "message/OpenSystemMessage"))
        || !(c_sysmsg = global(e, SRV "message/RequesterSystemMessage"))
        || !(c = (*e)->FindClass(e, SRV "MyInfo")) || !(o = new_obj(e, c)))
        return NULL;
    if (ji_parent_pin > 0) {
        anc[0] = 2;
        anc[1] = ji_me.nodenum;
        anc[2] = ji_parent_cpu;
        anc[3] = ji_parent_pin;
    }
    set_short(e, o, "cpu", ji_me.cpu);
    set_short(e, o, "pin", ji_me.pin);
    set_str(e, o, "nodeName", ji_me.node);
    set_str(e, o, "processName", ji_me.name[0] ? ji_me.name : NULL);
    set_long(e, o, "seqNum", ji_me.seq);
    set_obj(e, o, "ancstPhandle", "[S", shorts(e, anc, 10));
    return o;
}

JNIEXPORT jobject JNICALL DRDP(jniOpen)(JNIEnv *e, jclass k, jobject options)
{
    (void)e, (void)k, (void)options;
    ji_rcv_open();              /* from now on requests are queued, not refused */
    return NULL;
}

JNIEXPORT jobject JNICALL DRDP(jniRead)(JNIEnv *e, jclass k)
{
    static const short number[] = { [JM_OPEN] = -103, [JM_CLOSE] = -104, [JM_ABORT] = -121 };
    struct ji_msg *m = ji_rcv_read();
    char opener[2 * JI_NAMELEN + 32];
    int data;
    jobject o;

    (void)k;
    if (!m)
        return NULL;
    data = m->kind == JM_DATA || m->kind == JM_DIALOG;
    o = new_obj(e, m->kind == JM_DATA ? c_data : m->kind == JM_DIALOG ? c_dialog
                : m->kind == JM_OPEN ? c_open : c_sysmsg);
    if (o) {
        set_short(e, o, "fileNumber", m->file);
        set_long(e, o, "maxReplyCount", m->maxreply);
        set_short(e, o, "IOtype", data ? 3 : 0);    /* writeread, or system message */
        set_str(e, o, "nodeName", m->who.node);
        set_int(e, o, "nodeNumber", m->who.nodenum);
        set_str(e, o, "procName", m->who.name[0] ? m->who.name : NULL);
        set_obj(e, o, "procHandle", "[S", shorts(e, m->who.ph, 10));
        set_short(e, o, "cpu", m->who.cpu);
        set_short(e, o, "pin", m->who.pin);
        set_short(e, o, "messageTag", m->tag);
        if (data) {
            set_obj(e, o, "data", "[B", bytes(e, m->data, m->len));
            set_long(e, o, "readCount", m->len);
        } else {
            set_short(e, o, "number", number[m->kind]);
        }
        if (m->kind == JM_DIALOG)
            set_short(e, o, "dialogStatus", m->dstatus);
    }
    if (o && m->kind == JM_OPEN) {
        if (m->who.name[0])
            snprintf(opener, sizeof opener, "%s.%s:%d", m->who.node, m->who.name, m->who.seq);
        else
            snprintf(opener, sizeof opener, "%s.$:%d:%d:%d", m->who.node, m->who.cpu,
                     m->who.pin, m->who.seq);
        set_str(e, o, "openerName", opener);
        set_str(e, o, "programFile", m->who.prog);
        set_str(e, o, "qualifier1", m->hasq1 ? m->q1 : NULL);
        set_str(e, o, "qualifier2", m->hasq2 ? m->q2 : NULL);
        (*e)->SetBooleanField(e, o, fid(e, o, "isRemoteProcess", "Z"),
                              strcmp(m->who.node, ji_me.node) != 0);
        set_short(e, o, "exclusion", m->exclusion);
        set_short(e, o, "nowaitDepth", 1);
    }
    ji_msg_free(m);
    return o;
}

JNIEXPORT jobject JNICALL DRDP(jniWrite)(JNIEnv *e, jclass k, jobject out)
{
    jshort tag = (*e)->GetShortField(e, out, fid(e, out, "messageTag", "S"));
    jshort code = (*e)->GetShortField(e, out, fid(e, out, "errorCode", "S"));
    jint n = (*e)->GetIntField(e, out, fid(e, out, "writeCount", "I"));
    jbyteArray a = (*e)->GetObjectField(e, out, fid(e, out, "data", "[B"));
    char *p;

    (void)k;
    if (!a || n < 0)
        n = 0;
    else if (n > (*e)->GetArrayLength(e, a))
        n = (*e)->GetArrayLength(e, a);
    if ((p = take_bytes(e, a, n))) {
        ji_reply(tag, code, p, n);
        free(p);
    }
    return NULL;
}

JNIEXPORT void JNICALL DRDP(jniInterruptRead)(JNIEnv *e, jclass k)
{
    (void)e, (void)k;
    ji_rcv_interrupt();
}

JNIEXPORT void JNICALL DRDP(jniSetLogLevel)(JNIEnv *e, jclass k, jint level)
{
    (void)e, (void)k, (void)level;
}

/* There are no transactions here: nothing to take on. */
JNIEXPORT jint JNICALL DRDP(jniSetTransactionContext)(JNIEnv *e, jclass k, jshortArray ids)
{
    (void)e, (void)k, (void)ids;
    return 0;
}

JNIEXPORT jboolean JNICALL DRDP(jnilargeTransferAvail)(JNIEnv *e, jclass k)
{
    (void)k;
    return init(e, "java/lang/Error") == 0 && ji_large_transfer();
}

/* ---- ProcessDataProvider: the requester ---- */

JNIEXPORT jobject JNICALL PDP(jniInit)(JNIEnv *e, jclass k)
{
    (void)k;
    if (init(e, "java/io/IOException")
        || !(c_resp = global(e, CLI "common/message/ResponseDataMessage"))
        || !(c_dbs = global(e, CLI "pathsend/message/DialogBeginStatusMessage"))
        || !(c_short = global(e, "java/lang/Short")))
        return NULL;
    return box(e, 0);
}

JNIEXPORT jobject JNICALL PDP(jniReadAny)(JNIEnv *e, jclass k, jint timeout)
{
    struct ji_done *d = ji_read_any(timeout < 0 ? -1 : timeout);
    jobject o = NULL;
    jbyteArray a;

    (void)k;
    if (!d) {
        throw(e, "java/util/concurrent/TimeoutException", "no reply came in time");
        return NULL;
    }
    if ((a = bytes(e, d->data, d->len)))
        o = (*e)->NewObject(e, c_resp, (*e)->GetMethodID(e, c_resp, "<init>", "([BIII)V"), a,
                            d->len, d->tag, d->code);
    ji_done_free(d);
    return o;
}

JNIEXPORT jobject JNICALL PDP(jniOpen)(JNIEnv *e, jclass k, jstring name, jint len,
                                       jshort level, jshort exclusion, jshort wait, jboolean txn)
{
    char err[256];
    const char *s;
    short f;
    int rc;

    (void)k, (void)len, (void)level, (void)wait, (void)txn;
    if (!name) {
        throw(e, "java/lang/IllegalArgumentException", "no process name");
        return NULL;
    }
    if (!(s = (*e)->GetStringUTFChars(e, name, NULL)))
        return NULL;
    rc = ji_open(s, exclusion, &f, err);
    (*e)->ReleaseStringUTFChars(e, name, s);
    if (rc) {
        throw(e, "java/io/IOException", err);
        return NULL;
    }
    return box(e, f);
}

JNIEXPORT void JNICALL PDP(jniWrite)(JNIEnv *e, jclass k, jshort file, jint tag, jbyteArray data,
                                     jint size, jint maxreply)
{
    char err[256], *p = take_bytes(e, data, size);

    (void)k;
    if (p && ji_write(file, tag, p, size, maxreply, err))
        throw(e, "java/io/IOException", err);
    free(p);
}

/* A server-class send (status 0) or dialog begin (status 1); -1 with an exception pending. */
static int sc_send(JNIEnv *e, jstring pmon, jstring sclass, int status, jint tag,
                   jbyteArray data, jint size, jint maxreply, int *dialog, short *opnum)
{
    char err[256], *p;
    const char *pm = NULL, *sc = NULL;
    int rc = -1;

    if (!pmon || !sclass) {
        throw(e, "java/lang/IllegalArgumentException", "no pathmon or server class");
        return -1;
    }
    if (!(p = take_bytes(e, data, size)))
        return -1;
    if ((pm = (*e)->GetStringUTFChars(e, pmon, NULL))
        && (sc = (*e)->GetStringUTFChars(e, sclass, NULL))
        && (rc = ji_sc_send(pm, sc, status, tag, p, size, maxreply, dialog, opnum, err)))
        throw(e, "java/io/IOException", err);
    if (sc)
        (*e)->ReleaseStringUTFChars(e, sclass, sc);
    if (pm)
        (*e)->ReleaseStringUTFChars(e, pmon, pm);
    free(p);
    return rc ? -1 : 0;
}

JNIEXPORT jobject JNICALL PDP(jniBeginDialog)(JNIEnv *e, jclass k, jstring pmon, jstring sclass,
                                              jint tag, jbyteArray data, jint size,
                                              jint maxreply, jboolean txn)
{
    int dialog;
    short opnum;

    (void)k, (void)txn;
    if (sc_send(e, pmon, sclass, 1, tag, data, size, maxreply, &dialog, &opnum))
        return NULL;
    return (*e)->NewObject(e, c_dbs, (*e)->GetMethodID(e, c_dbs, "<init>", "(SI)V"), opnum,
                           dialog);
}

JNIEXPORT jobject JNICALL PDP(jniServerclassSend)(JNIEnv *e, jclass k, jstring pmon,
                                                  jstring sclass, jint tag, jbyteArray data,
                                                  jint size, jint maxreply, jboolean txn)
{
    int dialog;
    short opnum;

    (void)k, (void)txn;
    if (sc_send(e, pmon, sclass, 0, tag, data, size, maxreply, &dialog, &opnum))
        return NULL;
    return box(e, opnum);
}

JNIEXPORT jobject JNICALL PDP(jniDialogSend)(JNIEnv *e, jclass k, jint dialog, jint tag,
                                             jbyteArray data, jint size, jint maxreply,
                                             jboolean txn)
{
    char err[256], *p = take_bytes(e, data, size);
    short opnum;
    int rc;

    (void)k, (void)txn;
    if (!p)
        return NULL;
    rc = ji_dialog_send(dialog, tag, p, size, maxreply, &opnum, err);
    free(p);
    if (rc) {
        throw(e, "java/io/IOException", err);
        return NULL;
    }
    return box(e, opnum);
}

JNIEXPORT void JNICALL PDP(jniEndDialog)(JNIEnv *e, jclass k, jint dialog)
{
    char err[256];

    (void)k;
    if (ji_dialog_end(dialog, err))
        throw(e, "java/io/IOException", err);
}

JNIEXPORT void JNICALL PDP(jniAbortDialog)(JNIEnv *e, jclass k, jint dialog, jshort reason,
                                           jint code)
{
    (void)reason, (void)code;
    PDP(jniEndDialog)(e, k, dialog);
}

JNIEXPORT void JNICALL PDP(jniClose)(JNIEnv *e, jclass k, jshort file)
{
    char err[256];

    (void)k;
    if (ji_close(file, err))
        throw(e, "java/io/IOException", err);
}

/* The callers pass a server-class send's operation number, not a file number. */
JNIEXPORT void JNICALL PDP(jniCancelRequest)(JNIEnv *e, jclass k, jshort opnum, jint tag)
{
    (void)e, (void)k;
    ji_cancel(-1, opnum, tag);
}

JNIEXPORT void JNICALL PDP(jniCancel)(JNIEnv *e, jclass k, jshort file, jint tag)
{
    (void)e, (void)k;
    ji_cancel(file, 0, tag);
}

JNIEXPORT jstring JNICALL PDP(jniGetProcessHandle)(JNIEnv *e, jclass k)
{
    const short *h = ji_me.ph;
    char s[80];

    (void)k;
    snprintf(s, sizeof s, "%d,%d,%d,%d,%d,%d,%d,%d,%d,%d", h[0], h[1], h[2], h[3], h[4], h[5],
             h[6], h[7], h[8], h[9]);
    return (*e)->NewStringUTF(e, s);
}

JNIEXPORT void JNICALL PDP(jniSetLogLevel)(JNIEnv *e, jclass k, jshort level)
{
    (void)e, (void)k, (void)level;
}

JNIEXPORT jboolean JNICALL PDP(jnilargeTransferAvail)(JNIEnv *e, jclass k)
{
    (void)k;
    return init(e, "java/io/IOException") == 0 && ji_large_transfer();
}
