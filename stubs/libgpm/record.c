/*
 * Call recorder shared by the native stand-ins for libGPM and libApmBacktrace; see record.h.
 */
#define _POSIX_C_SOURCE 200809L

#include "record.h"

#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

void buf_add(struct buf *b, const char *s, size_t n)
{
    if (b->len + n + 1 > b->cap) {
        size_t cap = (b->len + n + 1) * 2;
        char *p = realloc(b->p, cap);

        if (!p)
            return;
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->len, s, n);
    b->len += n;
    b->p[b->len] = '\0';
}

void buf_text(struct buf *b, const char *s)
{
    if (!s) {
        buf_add(b, "null", 4);
        return;
    }
    for (; *s; s++) {
        if (*s == '\t')
            buf_add(b, "\\t", 2);
        else if (*s == '\n')
            buf_add(b, "\\n", 2);
        else
            buf_add(b, s, 1);
    }
}

void buf_write_line(struct buf *b)
{
    const char *path = getenv("GPM_NATIVE_LOG");
    size_t done = 0;
    int fd;

    buf_add(b, "\n", 1);
    pthread_mutex_lock(&log_lock);
    fd = path && *path ? open(path, O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0644) : -1;
    while (b->p && done < b->len) {
        ssize_t n = write(fd >= 0 ? fd : STDERR_FILENO, b->p + done, b->len - done);

        if (n <= 0)
            break;
        done += (size_t)n;
    }
    if (fd >= 0)
        close(fd);
    pthread_mutex_unlock(&log_lock);
    free(b->p);
    *b = (struct buf){0};
}

char *utf8_of(JNIEnv *env, jstring s)
{
    const char *chars;
    char *out;

    if (!s)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (!chars)
        return NULL;
    out = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return out;
}

jstring java_string(JNIEnv *env, const char *s)
{
    return (*env)->NewStringUTF(env, s);
}

void record(JNIEnv *env, const char *method, const char *types, ...)
{
    struct buf b = {0};
    char num[40];
    char *s;
    va_list ap;

    buf_text(&b, method);
    va_start(ap, types);
    for (const char *t = types; *t; t++) {
        buf_add(&b, "\t", 1);
        switch (*t) {
        case 'L':
            s = utf8_of(env, va_arg(ap, jstring));
            buf_text(&b, s);
            free(s);
            break;
        case 'Z':
            buf_text(&b, va_arg(ap, int) ? "true" : "false");
            break;
        case 'I':
            snprintf(num, sizeof num, "%d", (int)va_arg(ap, jint));
            buf_text(&b, num);
            break;
        case 'J':
            snprintf(num, sizeof num, "%lld", (long long)va_arg(ap, jlong));
            buf_text(&b, num);
            break;
        case 'F':
        case 'D':
            snprintf(num, sizeof num, "%g", va_arg(ap, double));
            buf_text(&b, num);
            break;
        }
    }
    va_end(ap);
    buf_write_line(&b);
}
