/*
 * ji.c - STAND-IN for the host operating system's message system (not the real thing).
 *
 * Carries the host's interprocess messages between processes of this machine: opens of named
 * processes, writereads and their replies, closes, server-class sends and dialogs, and each
 * process's $RECEIVE queue. libji.c puts the Java providers on top; jiopen.c is a plain
 * requester. The settings are described in libji.c.
 *
 * Wire design. Every process listens on one Unix stream socket in the rendezvous directory,
 * named <NODE>.<$NAME>, or <NODE>.:<cpu>:<pin> when unnamed (a named process gets that name too,
 * as a symlink). A process serving server classes publishes a symlink
 * SC=<pathmon-or-domain>=<serverclass>=<its socket name> for each. A requester connects once to
 * each process it talks to and sends a HELLO frame with its identity; its requests (open, data,
 * dialog, close, dialog abort) go down that connection and the replies come back on it, matched
 * by a request id. So everything one requester sends one server arrives in order.
 * One reader thread per connection queues what arrives: requests go on $RECEIVE, each with a
 * message tag, and replies become completions of the requester's operations. When a connection
 * ends, the server side turns the files and dialogs the requester held into close (-104) and
 * dialog abort (-121) messages, and the requester side completes its outstanding requests with
 * error 201, so neither side waits forever.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>
#include "ji.h"

#define MAXFILES 32768          /* file numbers 1..32767; dialogs take one too */
#define MAXFRAME (64u << 20)
#define ANY INT_MIN
#define PATHLEN 108

struct frame {
    uint32_t len;               /* payload bytes that follow */
    int32_t type;               /* F_HELLO, F_REPLY or a JM_ kind */
    uint32_t id;                /* request id; the reply echoes it */
    int32_t file;               /* the requester's file number */
    int32_t arg;                /* dialog status; in a reply the error code */
    int32_t maxreply;           /* reply bytes the requester takes */
};
enum { F_HELLO = 100, F_REPLY };

struct openinfo {               /* payload of an open */
    char q1[JI_QUALLEN], q2[JI_QUALLEN];
    int hasq1, hasq2, exclusion, seq;   /* seq: the target's, or -1 */
};

struct held {                   /* server end: a file or dialog the requester holds */
    struct held *next;
    int file, dialog;
};

struct conn {
    int fd, refs, dead, server; /* server: this end is the $RECEIVE end */
    pthread_mutex_t wmu;        /* one writer at a time */
    struct ji_ident peer;       /* server end: the requester */
    struct held *held;          /* server end */
    char path[PATHLEN];         /* requester end: the target's socket, key of the cache */
    struct conn *next;          /* requester end: in the cache */
};

struct cfile {                  /* requester: an open file or a dialog */
    struct conn *c;             /* NULL once the path is down */
    int dialog, id, ended, oneshot, closing;
};

struct op {                     /* requester: an outstanding request */
    struct op *next;
    uint32_t id;
    int tag, file, opnum, sync, done, code, len;
    struct conn *c;
    char *data;
};

struct ji_ident ji_me;
short ji_parent_cpu = -1, ji_parent_pin = -1;

static char dir[64], sockname[40];      /* dir/sockname fits a socket address */
static char published[16][256];         /* removed at exit */
static int npublished, trace, large = 1, init_rc = -1;
static char init_err[256];
static pthread_once_t once = PTHREAD_ONCE_INIT;

/* One lock for all the state; socket writes happen outside it, under the connection's wmu. */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER, connect_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t rcv_cv = PTHREAD_COND_INITIALIZER, done_cv = PTHREAD_COND_INITIALIZER,
    sync_cv = PTHREAD_COND_INITIALIZER;

/* requester side */
static struct conn *cache;
static struct cfile *files[MAXFILES];
static struct op *ops;
static struct ji_done *done_head, *done_tail;
static int next_file = 1, next_gen, next_opnum;
static uint32_t next_id = 1;

/* $RECEIVE side. Tags are handed out round-robin, so a late second reply to a tag finds it free
 * rather than taken by a newer request. */
static int rcv_opened, rcv_intr, next_tag;
static struct ji_msg *rq_head, *rq_tail;
static struct {
    struct conn *c;             /* NULL: the reply goes nowhere */
    uint32_t id;
    int used, kind, file, dstatus, maxreply;
} tags[JI_MAXTAGS];

void ji_trace(const char *fmt, ...)
{
    va_list ap;

    if (!trace)
        return;
    fprintf(stderr, "ji[%d] ", (int)getpid());
    va_start(ap, fmt);
    vfprintf(stderr, fmt, ap);
    va_end(ap);
    fputc('\n', stderr);
}

static unsigned hash(const char *s)
{
    unsigned h = 2166136261u;

    for (; *s; s++)
        h = (h ^ (unsigned char)toupper((unsigned char)*s)) * 16777619u;
    return h;
}

static void upcase(char *s)
{
    for (; *s; s++)
        *s = toupper((unsigned char)*s);
}

/* dst = src with the prefix character added when missing, in upper case; -1 if not a name. */
static int set_name(char *dst, const char *src, char prefix)
{
    const char *s = src + (*src == prefix);

    if (!*s || strlen(s) > 15)
        return -1;
    for (const char *p = s; *p; p++)
        if (!isalnum((unsigned char)*p))
            return -1;
    snprintf(dst, JI_NAMELEN, "%c%s", prefix, s);
    upcase(dst);
    return 0;
}

static int readn(int fd, void *buf, size_t n)
{
    char *p = buf;

    while (n > 0) {
        ssize_t r = read(fd, p, n);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            return -1;
        p += r;
        n -= r;
    }
    return 0;
}

/* A failed write shuts the connection, so its reader sees the end and cleans up. */
static int send_frame(struct conn *c, int type, uint32_t id, int file, int arg, int maxreply,
                      const void *buf, int len)
{
    struct frame f = { len, type, id, file, arg, maxreply };
    struct iovec v[2] = { { &f, sizeof f }, { (void *)buf, len } };
    struct msghdr m = { .msg_iov = v, .msg_iovlen = len > 0 ? 2 : 1 };
    int rc = 0;

    ji_trace("send %d id %u file %d arg %d max %d len %d", type, id, file, arg, maxreply, len);
    pthread_mutex_lock(&c->wmu);
    while (m.msg_iovlen > 0) {
        ssize_t n = sendmsg(c->fd, &m, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n < 0) {
            rc = -1;
            break;
        }
        for (; m.msg_iovlen > 0 && (size_t)n >= m.msg_iov->iov_len; m.msg_iov++, m.msg_iovlen--)
            n -= m.msg_iov->iov_len;
        if (m.msg_iovlen > 0) {
            m.msg_iov->iov_base = (char *)m.msg_iov->iov_base + n;
            m.msg_iov->iov_len -= n;
        }
    }
    pthread_mutex_unlock(&c->wmu);
    if (rc)
        shutdown(c->fd, SHUT_RDWR);
    return rc;
}

static struct conn *new_conn(int fd, int server)
{
    struct conn *c = calloc(1, sizeof *c);

    if (!c)
        return NULL;
    c->fd = fd;
    c->server = server;
    c->refs = 1;                /* the reader's */
    pthread_mutex_init(&c->wmu, NULL);
    return c;
}

static void conn_put(struct conn *c)
{
    int last;

    pthread_mutex_lock(&mu);
    last = --c->refs == 0;
    pthread_mutex_unlock(&mu);
    if (!last)
        return;
    close(c->fd);
    while (c->held) {
        struct held *h = c->held;
        c->held = h->next;
        free(h);
    }
    pthread_mutex_destroy(&c->wmu);
    free(c);
}

/* ---- $RECEIVE side ---- */

/* Queues a message for $RECEIVE with a new tag (under mu); takes data. */
static int rcv_put(struct conn *c, const struct frame *f, const struct ji_ident *who, char *data)
{
    struct ji_msg *m = calloc(1, sizeof *m);
    int t, i;

    for (t = -1, i = 0; m && t < 0 && i < JI_MAXTAGS; i++)
        if (!tags[(next_tag + i) % JI_MAXTAGS].used)
            t = (next_tag + i) % JI_MAXTAGS;
    if (t < 0) {
        free(m);
        free(data);
        return -1;
    }
    next_tag = t + 1;
    tags[t].used = 1;
    tags[t].c = c;
    tags[t].id = f->id;
    tags[t].kind = f->type;
    tags[t].file = f->file;
    tags[t].dstatus = f->arg;
    tags[t].maxreply = f->maxreply;
    m->kind = f->type;
    m->tag = t;
    m->file = f->file;
    m->dstatus = f->arg;
    m->maxreply = f->maxreply;
    m->who = *who;
    if (f->type == JM_OPEN) {
        struct openinfo *oi = (struct openinfo *)data;
        memcpy(m->q1, oi->q1, JI_QUALLEN);
        memcpy(m->q2, oi->q2, JI_QUALLEN);
        m->q1[JI_QUALLEN - 1] = m->q2[JI_QUALLEN - 1] = 0;
        m->hasq1 = oi->hasq1;
        m->hasq2 = oi->hasq2;
        m->exclusion = oi->exclusion;
        free(data);
    } else {
        m->data = data;
        m->len = f->len;
    }
    if (rq_tail)
        rq_tail->next = m;
    else
        rq_head = m;
    rq_tail = m;
    pthread_cond_signal(&rcv_cv);
    return 0;
}

static void hold(struct conn *c, int file, int dialog)
{
    struct held *h = malloc(sizeof *h);

    if (h) {
        h->file = file;
        h->dialog = dialog;
        h->next = c->held;
        c->held = h;
    }
}

static int unhold(struct conn *c, int file, int dialog)
{
    for (struct held **pp = &c->held; *pp; pp = &(*pp)->next)
        if ((*pp)->file == file && (*pp)->dialog == dialog) {
            struct held *h = *pp;
            *pp = h->next;
            free(h);
            return 1;
        }
    return 0;
}

/* A frame from a requester, on its reader thread; takes p. */
static void serve_frame(struct conn *c, struct frame *f, char *p)
{
    struct openinfo *oi = (struct openinfo *)p;
    int err = 0;

    if (f->type == F_HELLO) {
        if (f->len == sizeof c->peer) {
            memcpy(&c->peer, p, sizeof c->peer);
            c->peer.node[JI_NAMELEN - 1] = c->peer.name[JI_NAMELEN - 1] = 0;
            c->peer.prog[sizeof c->peer.prog - 1] = 0;
        }
        free(p);
        return;
    }
    pthread_mutex_lock(&mu);
    switch (f->type) {
    case JM_CLOSE:
    case JM_ABORT:
        /* -104 and -121 only for what the requester holds */
        if (rcv_opened && unhold(c, f->file, f->type == JM_ABORT)) {
            rcv_put(NULL, f, &c->peer, p);
            p = NULL;
        }
        break;
    case JM_OPEN:
        if (f->len != sizeof *oi || (oi->seq >= 0 && oi->seq != ji_me.seq)) {
            err = JI_ENOPROC;
            break;
        }
        /* fall through */
    case JM_DATA:
    case JM_DIALOG:
        if (!rcv_opened) {
            err = JI_ENOPROC;
            break;
        }
        if (rcv_put(c, f, &c->peer, p))
            err = 30;           /* no room for more messages */
        else if (f->type == JM_OPEN || (f->type == JM_DIALOG && f->arg == 1))
            hold(c, f->file, f->type == JM_DIALOG);
        p = NULL;
        break;
    }
    pthread_mutex_unlock(&mu);
    free(p);
    if (err)
        send_frame(c, F_REPLY, f->id, f->file, err, 0, NULL, 0);
}

/* The requester went away (under mu): pending replies go nowhere, held files and dialogs close. */
static void server_lost(struct conn *c)
{
    for (int t = 0; t < JI_MAXTAGS; t++)
        if (tags[t].c == c)
            tags[t].c = NULL;
    while (c->held) {
        struct held *h = c->held;
        struct frame f = { 0, h->dialog ? JM_ABORT : JM_CLOSE, 0, h->file, 0, 0 };
        c->held = h->next;
        free(h);
        if (rcv_opened)
            rcv_put(NULL, &f, &c->peer, NULL);
    }
}

void ji_rcv_open(void)
{
    pthread_mutex_lock(&mu);
    rcv_opened = 1;
    pthread_mutex_unlock(&mu);
}

struct ji_msg *ji_rcv_read(void)
{
    struct ji_msg *m;

    pthread_mutex_lock(&mu);
    while (!rq_head && !rcv_intr)
        pthread_cond_wait(&rcv_cv, &mu);
    if ((m = rq_head)) {
        if (!(rq_head = m->next))
            rq_tail = NULL;
    } else {
        rcv_intr = 0;
    }
    pthread_mutex_unlock(&mu);
    return m;
}

void ji_rcv_interrupt(void)
{
    pthread_mutex_lock(&mu);
    rcv_intr = 1;
    pthread_cond_broadcast(&rcv_cv);
    pthread_mutex_unlock(&mu);
}

void ji_msg_free(struct ji_msg *m)
{
    free(m->data);
    free(m);
}

/* Routed by tag alone; a reply to a tag not outstanding (already answered) is ignored. */
void ji_reply(int tag, int code, const void *buf, int len)
{
    struct conn *c;
    uint32_t id;
    int file;

    pthread_mutex_lock(&mu);
    if (tag < 0 || tag >= JI_MAXTAGS || !tags[tag].used) {
        pthread_mutex_unlock(&mu);
        return;
    }
    tags[tag].used = 0;
    c = tags[tag].c;
    id = tags[tag].id;
    file = tags[tag].file;
    if (c) {
        /* a refused open is not held; a dialog reply other than 70 ends the dialog */
        if (tags[tag].kind == JM_OPEN && code != 0)
            unhold(c, file, 0);
        if (tags[tag].kind == JM_DIALOG && tags[tag].dstatus != 0 && code != JI_ECONTINUE)
            unhold(c, file, 1);
        if (len > tags[tag].maxreply)
            len = tags[tag].maxreply;
        c->refs++;
    }
    pthread_mutex_unlock(&mu);
    if (!c)
        return;
    send_frame(c, F_REPLY, id, file, code, 0, buf, len < 0 ? 0 : len);
    conn_put(c);
}

/* ---- requester side ---- */

static int file_new(struct conn *c, int dialog)     /* under mu; 0 when none is free */
{
    for (int i = 0; i < MAXFILES - 1; i++) {
        int f = 1 + (next_file - 1 + i) % (MAXFILES - 1);
        if (files[f])
            continue;
        if (!(files[f] = calloc(1, sizeof *files[f])))
            return 0;
        files[f]->c = c;
        files[f]->dialog = dialog;
        /* a dialog id: the file number and a generation, so stale ids do not match */
        next_gen = next_gen % 32767 + 1;
        files[f]->id = next_gen << 15 | f;
        next_file = f + 1;
        return f;
    }
    return 0;
}

static void file_free(int f)
{
    free(files[f]);
    files[f] = NULL;
}

static struct op *op_new(struct conn *c, int file, int tag, int sync)   /* under mu */
{
    struct op *o = calloc(1, sizeof *o);

    if (!o)
        return NULL;
    o->id = next_id++;
    o->c = c;
    o->file = file;
    o->tag = tag;
    o->sync = sync;
    o->opnum = next_opnum = next_opnum % 32767 + 1;
    o->next = ops;
    ops = o;
    return o;
}

/* Completes o (under mu): wakes its waiter, or queues a completion for ji_read_any. */
static void complete(struct op *o, int code, char *data, int len)
{
    struct ji_done *d;

    if (o->sync) {
        o->done = 1;
        o->code = code;
        o->data = data;
        o->len = len;
        pthread_cond_broadcast(&sync_cv);
        return;
    }
    if ((d = calloc(1, sizeof *d))) {
        d->tag = o->tag;
        d->code = code;
        d->data = data;
        d->len = len;
        d->file = o->file;
        if (done_tail)
            done_tail->next = d;
        else
            done_head = d;
        done_tail = d;
        pthread_cond_signal(&done_cv);
    } else {
        free(data);
    }
    free(o);
}

/* Forgets requests and undelivered completions (under mu), so that none of them reaches the
 * caller once it has closed, ended or cancelled them: tags are reused. ANY matches all.
 * Returns the file of a forgotten request, or 0. */
static int drop(int file, int opnum, int tag)
{
    struct op **op = &ops, *o;
    struct ji_done **dp = &done_head, *d;
    int found = 0;

    while ((o = *op))
        if (!o->sync && (file == ANY || o->file == file) && (opnum == ANY || o->opnum == opnum)
            && (tag == ANY || o->tag == tag)) {
            *op = o->next;
            found = o->file;
            free(o);
        } else {
            op = &o->next;
        }
    /* completions carry no opnum: a cancel by opnum drops the caller's tag */
    done_tail = NULL;
    while ((d = *dp))
        if ((file == ANY || d->file == file) && (tag == ANY || d->tag == tag)) {
            *dp = d->next;
            ji_done_free(d);
        } else {
            done_tail = d;
            dp = &d->next;
        }
    return found;
}

/* A reply from a server, on the reader thread; takes p. */
static void take_reply(struct frame *f, char *p)
{
    struct op **op, *o = NULL;
    struct cfile *cf;
    int file;

    pthread_mutex_lock(&mu);
    for (op = &ops; f->type == F_REPLY && *op; op = &(*op)->next)
        if ((*op)->id == f->id) {
            o = *op;
            *op = o->next;
            break;
        }
    if (!o) {                   /* cancelled */
        pthread_mutex_unlock(&mu);
        free(p);
        return;
    }
    file = o->file;
    cf = files[file];
    if (cf && cf->dialog && f->arg != JI_ECONTINUE)
        cf->ended = 1;          /* the server has ended the dialog */
    complete(o, f->arg, p, f->len);
    if (cf && cf->oneshot)
        file_free(file);
    pthread_mutex_unlock(&mu);
}

/* The server went away (under mu): its requests fail with 201, its files are down. */
static void requester_lost(struct conn *c)
{
    struct conn **cp;
    struct op **op, *o;

    for (cp = &cache; *cp; cp = &(*cp)->next)
        if (*cp == c) {
            *cp = c->next;
            break;
        }
    for (int f = 1; f < MAXFILES; f++)
        if (files[f] && files[f]->c == c) {
            files[f]->c = NULL;
            files[f]->ended = 1;
        }
    for (op = &ops; (o = *op);) {
        if (o->c != c) {
            op = &o->next;
            continue;
        }
        int f = o->file;
        *op = o->next;
        complete(o, JI_EPATHDOWN, NULL, 0);
        if (files[f] && files[f]->oneshot)
            file_free(f);
    }
}

static void *reader(void *arg)
{
    struct conn *c = arg;
    struct frame f;
    char *p;

    while (readn(c->fd, &f, sizeof f) == 0 && f.len <= MAXFRAME) {
        p = NULL;
        if (f.len > 0 && (!(p = malloc(f.len)) || readn(c->fd, p, f.len))) {
            free(p);
            break;
        }
        ji_trace("recv %d id %u file %d arg %d max %d len %u", f.type, f.id, f.file, f.arg,
                 f.maxreply, f.len);
        if (c->server)
            serve_frame(c, &f, p);
        else
            take_reply(&f, p);
    }
    ji_trace("connection %s ends", c->server ? c->peer.name : c->path);
    shutdown(c->fd, SHUT_RDWR);
    pthread_mutex_lock(&mu);
    c->dead = 1;
    if (c->server)
        server_lost(c);
    else
        requester_lost(c);
    pthread_mutex_unlock(&mu);
    conn_put(c);
    return NULL;
}

static int start_reader(struct conn *c)
{
    pthread_t t;
    pthread_attr_t a;
    int rc;

    pthread_attr_init(&a);
    pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
    rc = pthread_create(&t, &a, reader, c);
    pthread_attr_destroy(&a);
    return rc;
}

/* The connection to the process listening at path, made once and shared; NULL if it does not
 * listen. Returned with a reference the caller puts back. */
static struct conn *connect_to(const char *path)
{
    struct sockaddr_un a = { .sun_family = AF_UNIX };
    struct conn *c;
    int fd;

    pthread_mutex_lock(&connect_mu);
    pthread_mutex_lock(&mu);
    for (c = cache; c && strcmp(c->path, path); c = c->next)
        ;
    if (c)
        c->refs++;
    pthread_mutex_unlock(&mu);
    if (c)
        goto out;
    snprintf(a.sun_path, sizeof a.sun_path, "%s", path);
    fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0 || connect(fd, (struct sockaddr *)&a, sizeof a) || !(c = new_conn(fd, 0))) {
        if (fd >= 0)
            close(fd);
        goto out;
    }
    snprintf(c->path, sizeof c->path, "%s", path);
    c->refs = 2;                /* the reader's and the caller's */
    if (send_frame(c, F_HELLO, 0, 0, 0, 0, &ji_me, sizeof ji_me) || start_reader(c)) {
        c->refs = 1;
        conn_put(c);
        c = NULL;
        goto out;
    }
    pthread_mutex_lock(&mu);
    if (!c->dead) {
        c->next = cache;
        cache = c;
    }
    pthread_mutex_unlock(&mu);
out:
    pthread_mutex_unlock(&connect_mu);
    return c;
}

/* "[\NODE.]$NAME[.#Q1[.Q2]]" or "[\NODE.]$:cpu:pin[:seq]" -> socket path and open payload */
static int parse_name(const char *name, char *path, struct openinfo *oi)
{
    char node[JI_NAMELEN], proc[JI_NAMELEN], part[JI_NAMELEN];
    const char *s = name, *e;
    char *q;
    size_t n;

    memset(oi, 0, sizeof *oi);
    oi->seq = -1;
    strcpy(node, ji_me.node);
    if (*s == '\\') {
        if (!(e = strchr(s, '.')) || e - s >= JI_NAMELEN)
            return -1;
        memcpy(part, s, e - s);
        part[e - s] = 0;
        if (set_name(node, part, '\\'))
            return -1;
        s = e + 1;
    }
    if (s[0] == '$' && s[1] == ':') {
        long cpu = strtol(s + 2, &q, 10), pin;
        if (*q != ':')
            return -1;
        pin = strtol(q + 1, &q, 10);
        if (*q == ':')
            oi->seq = strtol(q + 1, &q, 10);
        if (*q || cpu < 0 || cpu > 15 || pin < 0 || pin > 32767)
            return -1;
        snprintf(proc, sizeof proc, ":%ld:%ld", cpu, pin);
    } else {
        if (*s != '$' || (n = strcspn(s, ".")) >= JI_NAMELEN)
            return -1;
        memcpy(part, s, n);
        part[n] = 0;
        if (set_name(proc, part, '$'))
            return -1;
        if (*(s += n)) {
            if (strncmp(s, ".#", 2) || (n = strcspn(s += 2, ".")) >= JI_QUALLEN)
                return -1;
            memcpy(oi->q1, s, n);
            oi->hasq1 = 1;
            if (*(s += n)) {
                if (strlen(++s) >= JI_QUALLEN || strchr(s, '.'))
                    return -1;
                strcpy(oi->q2, s);
                oi->hasq2 = 1;
            }
        }
    }
    return snprintf(path, PATHLEN, "%s/%.15s.%s", dir, node + 1, proc) >= PATHLEN ? -1 : 0;
}

int ji_open(const char *name, int exclusion, short *file, char *err)
{
    struct openinfo oi;
    char path[PATHLEN];
    struct conn *c;
    struct op *o = NULL;
    int f = 0, code;

    if (parse_name(name, path, &oi)) {
        snprintf(err, 256, "open of %s: not a process file name (file system error 13)", name);
        return 13;
    }
    oi.exclusion = exclusion;
    if (!(c = connect_to(path))) {
        snprintf(err, 256, "open of %s: no such process (file system error %d)", name, JI_ENOPROC);
        return JI_ENOPROC;
    }
    pthread_mutex_lock(&mu);
    if (!c->dead && (f = file_new(c, 0)) && !(o = op_new(c, f, -1, 1)))
        file_free(f);
    pthread_mutex_unlock(&mu);
    if (o) {
        /* should the send fail, the reader completes o with 201 */
        send_frame(c, JM_OPEN, o->id, f, 0, 0, &oi, sizeof oi);
        pthread_mutex_lock(&mu);
        while (!o->done)
            pthread_cond_wait(&sync_cv, &mu);
        if ((code = o->code))
            file_free(f);
        pthread_mutex_unlock(&mu);
        free(o->data);
        free(o);
    } else {
        code = JI_EPATHDOWN;
    }
    conn_put(c);
    if (code) {
        snprintf(err, 256, "open of %s: file system error %d", name, code);
        return code;
    }
    *file = f;
    return 0;
}

/* Sends a request on an open file (dialog 0) or dialog; its reply comes through ji_read_any. */
static int request(int file, int dialog, int type, int status, int tag, const void *buf, int len,
                   int maxreply, short *opnum, char *err)
{
    struct cfile *cf;
    struct conn *c = NULL;
    struct op *o;
    uint32_t id = 0;
    int code = 0;

    pthread_mutex_lock(&mu);
    cf = file > 0 && file < MAXFILES ? files[file] : NULL;
    if (!cf || cf->closing || cf->dialog != (dialog != 0) || (dialog && cf->id != dialog)
        || (dialog && cf->ended))
        code = JI_ENOTOPEN;
    else if (!(c = cf->c) || !(o = op_new(c, file, tag, 0)))
        code = JI_EPATHDOWN;
    else {
        c->refs++;
        id = o->id;
        if (opnum)
            *opnum = o->opnum;
    }
    pthread_mutex_unlock(&mu);
    if (code) {
        snprintf(err, 256, "%s %d: file system error %d", dialog ? "dialog" : "file",
                 dialog ? dialog : file, code);
        return code;
    }
    send_frame(c, type, id, file, status, maxreply, buf, len);
    conn_put(c);
    return 0;
}

int ji_write(int file, int tag, const void *buf, int len, int maxreply, char *err)
{
    return request(file, 0, JM_DATA, 0, tag, buf, len, maxreply, NULL, err);
}

int ji_dialog_send(int dialog, int tag, const void *buf, int len, int maxreply, short *opnum,
                   char *err)
{
    return request(dialog & 0x7fff, dialog, JM_DIALOG, 2, tag, buf, len, maxreply, opnum, err);
}

/* "SC=<pathmon-or-domain>=<serverclass>=" with no node, in upper case */
static int sc_key(const char *pm, const char *sc, char *out, int n)
{
    if (*pm == '\\' && strchr(pm, '.'))
        pm = strchr(pm, '.') + 1;
    if (!*pm || !*sc || strchr(pm, '/') || strchr(sc, '/')
        || snprintf(out, n, "SC=%s%s=%s=", *pm == '$' || *pm == '%' ? "" : "$", pm, sc) >= n)
        return -1;
    upcase(out);
    return 0;
}

/* A connection to a running process serving the class, taken round-robin; NULL if none runs. */
static struct conn *sc_connect(const char *pmon, const char *sclass)
{
    static unsigned rr;
    char key[128], names[32][sizeof sockname], path[PATHLEN];
    struct conn *c = NULL;
    struct dirent *e;
    unsigned start;
    DIR *d;
    int n = 0;

    if (sc_key(pmon, sclass, key, sizeof key) || !(d = opendir(dir)))
        return NULL;
    while ((e = readdir(d)) && n < 32)
        if (!strncmp(e->d_name, key, strlen(key)) && strlen(e->d_name) - strlen(key) < sizeof sockname)
            strcpy(names[n++], e->d_name + strlen(key));
    closedir(d);
    start = __atomic_fetch_add(&rr, 1, __ATOMIC_RELAXED);
    for (int i = 0; i < n && !c; i++) {
        snprintf(path, sizeof path, "%s/%s", dir, names[(start + i) % n]);
        c = connect_to(path);
    }
    return c;
}

int ji_sc_send(const char *pmon, const char *sclass, int status, int tag, const void *buf,
               int len, int maxreply, int *dialog, short *opnum, char *err)
{
    struct conn *c = sc_connect(pmon, sclass);
    struct op *o = NULL;
    uint32_t id = 0;
    int f = 0;

    if (!c) {
        snprintf(err, 256, "no running process serves server class %s of %s", sclass, pmon);
        return JI_ENOPROC;
    }
    pthread_mutex_lock(&mu);
    if (!c->dead && (f = file_new(c, 1)) && !(o = op_new(c, f, tag, 0)))
        file_free(f);
    if (o) {
        files[f]->oneshot = status == 0;    /* a context-free send: a dialog of one message */
        *dialog = files[f]->id;
        *opnum = o->opnum;
        id = o->id;
    }
    pthread_mutex_unlock(&mu);
    if (o)
        send_frame(c, JM_DIALOG, id, f, status, maxreply, buf, len);
    conn_put(c);
    if (!o) {
        snprintf(err, 256, "server class %s of %s: file system error %d", sclass, pmon,
                 JI_EPATHDOWN);
        return JI_EPATHDOWN;
    }
    return 0;
}

/* Closes a file or ends a dialog. Its requests are forgotten, and the server hears of it:
 * -104 for a file, -121 for a dialog it has not ended itself. */
static int finish(int file, int dialog, char *err)
{
    struct cfile *cf;
    struct conn *c = NULL;

    pthread_mutex_lock(&mu);
    cf = file > 0 && file < MAXFILES ? files[file] : NULL;
    if (!cf || cf->closing || cf->dialog != (dialog != 0) || (dialog && cf->id != dialog)) {
        pthread_mutex_unlock(&mu);
        snprintf(err, 256, "%s %d is not open (file system error %d)",
                 dialog ? "dialog" : "file", dialog ? dialog : file, JI_ENOTOPEN);
        return JI_ENOTOPEN;
    }
    /* the number stays taken until the server has been told, so that a new open of the same
     * number cannot overtake the close */
    cf->closing = 1;
    drop(file, ANY, ANY);
    if ((c = cf->c) && !(dialog && cf->ended))
        c->refs++;
    else
        c = NULL;
    pthread_mutex_unlock(&mu);
    if (c) {
        send_frame(c, dialog ? JM_ABORT : JM_CLOSE, 0, file, 0, 0, NULL, 0);
        conn_put(c);
    }
    pthread_mutex_lock(&mu);
    file_free(file);
    pthread_mutex_unlock(&mu);
    return 0;
}

int ji_close(int file, char *err)
{
    return finish(file, 0, err);
}

int ji_dialog_end(int dialog, char *err)
{
    return finish(dialog & 0x7fff, dialog, err);
}

void ji_cancel(int file, int opnum, int tag)
{
    int f;

    pthread_mutex_lock(&mu);
    f = drop(file < 0 ? ANY : file, file < 0 ? opnum : ANY, tag);
    if (f && files[f] && files[f]->oneshot)
        file_free(f);
    pthread_mutex_unlock(&mu);
}

struct ji_done *ji_read_any(int timeout_cs)
{
    struct timespec ts;
    struct ji_done *d;

    long ns;

    clock_gettime(CLOCK_REALTIME, &ts);
    if (timeout_cs >= 0) {      /* in hundredths of a second, as the host counts */
        ns = ts.tv_nsec + timeout_cs % 100 * 10000000L;
        ts.tv_sec += timeout_cs / 100 + ns / 1000000000L;
        ts.tv_nsec = ns % 1000000000L;
    }
    pthread_mutex_lock(&mu);
    while (!done_head) {
        if (timeout_cs < 0)
            pthread_cond_wait(&done_cv, &mu);
        else if (pthread_cond_timedwait(&done_cv, &mu, &ts) == ETIMEDOUT)
            break;
    }
    if ((d = done_head) && !(done_head = d->next))
        done_tail = NULL;
    pthread_mutex_unlock(&mu);
    return d;
}

void ji_done_free(struct ji_done *d)
{
    free(d->data);
    free(d);
}

/* ---- identity, listening, publishing ---- */

int ji_large_transfer(void)
{
    return large;
}

static void *acceptor(void *arg)
{
    int lfd = (int)(intptr_t)arg, fd;
    struct conn *c;

    for (;;) {
        if ((fd = accept4(lfd, NULL, NULL, SOCK_CLOEXEC)) < 0) {
            if (errno != EINTR && errno != ECONNABORTED)
                usleep(100000);
            continue;
        }
        if (!(c = new_conn(fd, 1)))
            close(fd);
        else if (start_reader(c))
            conn_put(c);
    }
    return NULL;
}

/* A listening socket at path; -2 when a live process already listens there. */
static int listen_on(const char *path)
{
    struct sockaddr_un a = { .sun_family = AF_UNIX };
    int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0), t;

    snprintf(a.sun_path, sizeof a.sun_path, "%s", path);
    if (fd < 0)
        return -1;
    if (bind(fd, (struct sockaddr *)&a, sizeof a) && errno == EADDRINUSE) {
        /* left over by a process that died, unless someone answers there */
        if ((t = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0)) >= 0
            && connect(t, (struct sockaddr *)&a, sizeof a) == 0) {
            close(t);
            close(fd);
            return -2;
        }
        if (t >= 0)
            close(t);
        unlink(path);
        if (bind(fd, (struct sockaddr *)&a, sizeof a)) {
            close(fd);
            return -1;
        }
    }
    if (listen(fd, 128)) {
        close(fd);
        return -1;
    }
    return fd;
}

static void publish(const char *link_name)
{
    char *p = published[npublished];

    if (npublished < 16 && snprintf(p, sizeof published[0], "%s/%s", dir, link_name) < 256) {
        unlink(p);
        if (symlink(sockname, p) == 0)
            npublished++;
    }
}

static void unpublish(void)
{
    while (npublished > 0)
        unlink(published[--npublished]);
}

static int fail(const char *fmt, ...)
{
    va_list ap;

    va_start(ap, fmt);
    vsnprintf(init_err, sizeof init_err, fmt, ap);
    va_end(ap);
    return -1;
}

static int setup(void)
{
    const char *v = getenv("JI_LARGE_TRANSFER");
    char path[PATHLEN], name[JI_NAMELEN], key[128], *list, *tok, *save, *dot;
    pthread_t t;
    int fd = -2, seq = getpid();
    unsigned h;

    trace = getenv("JI_TRACE") && *getenv("JI_TRACE");
    large = !v || !(!strcasecmp(v, "false") || !strcmp(v, "0") || !strcasecmp(v, "no"));
    v = getenv("JI_RENDEZVOUS_DIR");
    if (v && *v)
        snprintf(dir, sizeof dir, "%s", v);
    else
        snprintf(dir, sizeof dir, "/tmp/ji-rendezvous-%u", (unsigned)getuid());
    if (strlen(dir) >= sizeof dir - 1)
        return fail("JI_RENDEZVOUS_DIR %s is too long", v);
    if (mkdir(dir, 0700) && errno != EEXIST)
        return fail("cannot make %s: %s", dir, strerror(errno));
    v = getenv("JI_NODE");
    if (set_name(ji_me.node, v && *v ? v : "\\LOCAL", '\\'))
        return fail("JI_NODE %s is not a node name", v);
    v = getenv("JI_PROCESS_NAME");
    if (v && *v && set_name(ji_me.name, v, '$'))
        return fail("JI_PROCESS_NAME %s is not a process name", v);
    ji_me.nodenum = hash(ji_me.node + 1) % 254 + 1;
    ji_me.seq = seq;
    if (readlink("/proc/self/exe", ji_me.prog, sizeof ji_me.prog - 1) < 0)
        strcpy(ji_me.prog, "?");
    if (ji_me.name[0]) {
        /* cpu and pin follow from the name, so that others can compute them */
        h = hash(ji_me.name + 1);
        ji_me.cpu = h % 16;
        ji_me.pin = 1 + h / 16 % 16383;
        snprintf(sockname, sizeof sockname, "%.15s.%.16s", ji_me.node + 1, ji_me.name);
        snprintf(path, sizeof path, "%s/%s", dir, sockname);
        if ((fd = listen_on(path)) == -2)
            return fail("process %s is already running", ji_me.name);
    } else {
        ji_me.cpu = seq % 16;
        for (int i = 0; fd == -2 && i < 16384; i++) {
            ji_me.pin = 16384 + (seq / 16 + i) % 16384;
            snprintf(sockname, sizeof sockname, "%.15s.:%d:%d", ji_me.node + 1, ji_me.cpu,
                     ji_me.pin);
            snprintf(path, sizeof path, "%s/%s", dir, sockname);
            fd = listen_on(path);
        }
    }
    if (fd < 0)
        return fail("cannot listen on %s: %s", path, strerror(errno));
    snprintf(published[npublished++], sizeof published[0], "%s", path);
    short ph[10] = { 2, ji_me.nodenum, ji_me.cpu, ji_me.pin, seq >> 15 & 0x7fff, seq & 0x7fff };
    memcpy(ji_me.ph, ph, sizeof ph);
    if (ji_me.name[0]) {
        snprintf(key, sizeof key, "%.15s.:%d:%d", ji_me.node + 1, ji_me.cpu, ji_me.pin);
        publish(key);
    }
    if ((v = getenv("JI_PARENT")) && *v) {
        if (*v == '\\' && strchr(v, '.'))
            v = strchr(v, '.') + 1;
        if (set_name(name, v, '$'))
            return fail("JI_PARENT %s is not a process name", v);
        h = hash(name + 1);
        ji_parent_cpu = h % 16;
        ji_parent_pin = 1 + h / 16 % 16383;
    }
    if ((v = getenv("JI_SERVERCLASS")) && (list = strdup(v))) {
        for (tok = strtok_r(list, ", ", &save); tok; tok = strtok_r(NULL, ", ", &save)) {
            if (!(dot = strrchr(tok, '.')))
                continue;
            *dot = 0;
            if (!sc_key(tok, dot + 1, key, sizeof key - sizeof sockname)) {
                strcat(key, sockname);
                publish(key);
            }
        }
        free(list);
    }
    atexit(unpublish);
    if (pthread_create(&t, NULL, acceptor, (void *)(intptr_t)fd))
        return fail("cannot start a thread");
    pthread_detach(t);
    ji_trace("%s%s cpu %d pin %d listens on %s", ji_me.node, ji_me.name, ji_me.cpu, ji_me.pin,
             path);
    return 0;
}

static void setup_once(void)
{
    init_rc = setup();
}

int ji_init(char *err, int errlen)
{
    pthread_once(&once, setup_once);
    if (init_rc)
        snprintf(err, errlen, "%s", init_err);
    return init_rc;
}
