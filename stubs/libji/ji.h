/*
 * ji.h - STAND-IN for the host operating system's message system (not the real thing).
 *
 * The interface between ji.c, which carries the messages between processes of this machine
 * over Unix domain sockets, and its users: libji.c (the JNI methods of the Java providers) and
 * jiopen.c (a plain requester for manual runs). See libji.c for the settings.
 */
#ifndef JI_H
#define JI_H

#define JI_NAMELEN 32           /* node and process names, with their '\' or '$' */
#define JI_QUALLEN 64           /* open qualifiers */
#define JI_MAXTAGS 32768        /* $RECEIVE message tags are 0..32767 */

/* Error numbers, as the host's file system gives them. */
#define JI_ENOTOPEN 16          /* bad file number or dialog id */
#define JI_ENOPROC 14           /* no such process, or it has not opened $RECEIVE */
#define JI_EPATHDOWN 201        /* the other process went away */
#define JI_ECONTINUE 70         /* reply: the dialog (or the exchange) goes on */

struct ji_ident {               /* who a process is; sent once at the start of a connection */
    char node[JI_NAMELEN];      /* "\LOCAL" */
    char name[JI_NAMELEN];      /* "$JSRV", "" when unnamed */
    short cpu, pin, nodenum;
    short ph[10];               /* process handle */
    int seq;                    /* creation sequence number (the pid) */
    char prog[128];             /* program file */
};

extern struct ji_ident ji_me;
extern short ji_parent_cpu, ji_parent_pin;  /* -1 when there is no parent */

int ji_init(char *err, int errlen);         /* once per process; 0 or -1 with err */
int ji_large_transfer(void);
void ji_trace(const char *fmt, ...);

/* Requester side. Calls return 0, or an error number with a text in err[256]. */
struct ji_done {                /* completion of a no-wait request, for ji_read_any */
    struct ji_done *next;
    int tag, code, len, file;
    char *data;
};
int ji_open(const char *name, int exclusion, short *file, char *err);
int ji_write(int file, int tag, const void *buf, int len, int maxreply, char *err);
int ji_close(int file, char *err);
/* status 0: context-free send; 1: dialog begin (*dialog gets its id) */
int ji_sc_send(const char *pmon, const char *sclass, int status, int tag, const void *buf,
               int len, int maxreply, int *dialog, short *opnum, char *err);
int ji_dialog_send(int dialog, int tag, const void *buf, int len, int maxreply, short *opnum,
                   char *err);
int ji_dialog_end(int dialog, char *err);   /* tells the server (-121) if it still holds it */
void ji_cancel(int file, int opnum, int tag);   /* by file, or by opnum when file < 0 */
struct ji_done *ji_read_any(int timeout_cs);    /* NULL on timeout; -1 waits forever */
void ji_done_free(struct ji_done *d);

/* $RECEIVE side */
enum { JM_OPEN = 1, JM_DATA, JM_DIALOG, JM_CLOSE, JM_ABORT };
struct ji_msg {
    struct ji_msg *next;
    int kind, tag, file, dstatus, maxreply, len;
    struct ji_ident who;        /* the requester */
    char q1[JI_QUALLEN], q2[JI_QUALLEN];
    int hasq1, hasq2, exclusion;
    char *data;
};
void ji_rcv_open(void);
struct ji_msg *ji_rcv_read(void);           /* blocks; NULL after ji_rcv_interrupt */
void ji_rcv_interrupt(void);
void ji_reply(int tag, int code, const void *buf, int len);
void ji_msg_free(struct ji_msg *m);

#endif
