/*
 * jiopen.c - a plain requester process of the host message system STAND-IN (ji.c), for manual
 * runs: to play a parent process or a link monitor, or to send a CONFIG open.
 *
 *   [JI_PROCESS_NAME='$ZL01'] jiopen '[\NODE.]$PROC[.#QUAL1[.QUAL2]]'
 *
 * Opens the process and prints the result, then sends each line of standard input as a
 * writeread and prints the reply, and closes the file at the end of the input. The settings are
 * those of libji.c.
 */
#include <stdio.h>
#include <string.h>
#include "ji.h"

int main(int argc, char **argv)
{
    static char line[32768];
    char err[256];
    struct ji_done *d;
    short file;
    int rc;

    if (argc != 2) {
        fprintf(stderr, "usage: %s '[\\NODE.]$PROC[.#QUAL1[.QUAL2]]'\n", argv[0]);
        return 2;
    }
    if (ji_init(err, sizeof err)) {
        fprintf(stderr, "jiopen: %s\n", err);
        return 1;
    }
    rc = ji_open(argv[1], 0, &file, err);
    printf("open %s: %d%s%s\n", argv[1], rc, rc ? " " : "", rc ? err : "");
    fflush(stdout);
    if (rc)
        return 1;
    while (fgets(line, sizeof line, stdin)) {
        if ((rc = ji_write(file, 1, line, strcspn(line, "\n"), sizeof line, err))) {
            printf("write: %s\n", err);
            break;
        }
        d = ji_read_any(-1);
        printf("reply %d: %.*s\n", d->code, d->len, d->data ? d->data : "");
        fflush(stdout);
        ji_done_free(d);
    }
    rc = ji_close(file, err);
    printf("close: %d\n", rc);
    return 0;
}
