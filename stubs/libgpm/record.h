/*
 * Call recorder shared by the native stand-ins, libGPM (gpm.c) and libApmBacktrace (backtrace.c).
 * The real libraries hook the game's renderer and unwind native stacks, which cannot run here;
 * the stand-ins record each call instead.
 *
 * Each call appends one line to the file named by the environment variable GPM_NATIVE_LOG
 * (standard error when it is unset or cannot be opened): the method's name, then each argument,
 * tab-separated. The file is opened with O_APPEND for every line and the line goes out in one
 * write(), so lines from both libraries and from many threads never interleave.
 */
#ifndef GPM_RECORD_H
#define GPM_RECORD_H

#include <jni.h>
#include <stddef.h>

/* Keep these helpers out of the libraries' exported symbols: only the JNI entry points show. */
#pragma GCC visibility push(hidden)

/* A growing, NUL-terminated byte buffer. Start it as {0}. */
struct buf {
    char *p;
    size_t len, cap;
};

void buf_add(struct buf *b, const char *s, size_t n);

/* Appends s with a tab written as \t and a newline as \n; NULL is written as "null". */
void buf_text(struct buf *b, const char *s);

/* Ends the buffer with a newline, writes it to the log as one line and frees it. */
void buf_write_line(struct buf *b);

/* Returns a Java string as malloc'd (modified) UTF-8, or NULL for null. */
char *utf8_of(JNIEnv *env, jstring s);

/* Returns a new Java string from (modified) UTF-8 text. */
jstring java_string(JNIEnv *env, const char *s);

/*
 * Records one call: the method name, then one field for each letter of types, taking the next
 * argument as (JNI signature letters, L for String):
 *   L jstring: as is, "null" for null (tab and newline escaped as above)
 *   Z jboolean: true / false
 *   I jint, J jlong: decimal
 *   F jfloat, D jdouble: printf's %g, e.g. 1.5, 160, 0.1, 1e+20
 */
void record(JNIEnv *env, const char *method, const char *types, ...);

#pragma GCC visibility pop

#endif
