/*
 * Stand-in for the missing native library libngspice-33.so: JNI glue for
 * com.taldavan.circuitsafari.partModel.Ngspice, handing on to Debian's ngspice (package ngspice),
 * which it runs as a process. build/native.sh compiles it into target/native; spice3f5.c builds
 * the same glue for partModel.Spice3f5.
 *
 * The Java class keeps no handle, so one engine process at a time lives here:
 *   nativeOpen(cmd)       starts the engine. cmd is its command line, split at blanks ('...' and
 *                         "..." quote); a first word naming the engine (ngspice, spice3f5...) is
 *                         replaced by Debian's ngspice (or $NGSPICE), a first word starting with '-'
 *                         is already an argument. A process still open is ended first.
 *   nativeFputs(s)        writes s to the engine's standard input; nativeFlush flushes it.
 *   nativeClose()         closes the engine's standard input (its end of input).
 *   nativeGetExitCode()   closes the input if still open, waits for the engine to end and gives
 *                         its exit status (128 + signal when killed, -1 when none was started).
 *   nativeGetPid()        the engine's process id, -1 when none was started.
 *   nativeHasNextDouble() / nativeNextDouble()  read its standard output as java.util.Scanner
 *                         does: the next blank-separated token, as a double.
 *   nativeNextLine()      the rest of the current line of its standard output, null at its end.
 *   nativeNextLineFromStderr()  the next line of its standard error, null at its end.
 * Both outputs are read into memory by threads of their own, so the engine never blocks on a
 * full pipe whatever the caller reads first.
 */
#define _GNU_SOURCE /* pipe2 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#ifndef ENGINE_CLASS
#define ENGINE_CLASS Ngspice
/* extra arguments put before the caller's (none: ngspice as it comes) */
#define ENGINE_ARGS NULL
#endif

#define JNI_NAME3(cls, name) Java_com_taldavan_circuitsafari_partModel_##cls##_##name
#define JNI_NAME2(cls, name) JNI_NAME3(cls, name)
#define JNI_NAME(name) JNI_NAME2(ENGINE_CLASS, name)

extern char **environ;

struct stream {
    int fd;
    char *buf;
    size_t start, len, cap;
    int eof;
    int running;
    pthread_t thread;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t more = PTHREAD_COND_INITIALIZER;
static struct stream out_stream = { -1, NULL, 0, 0, 0, 1, 0, 0 };
static struct stream err_stream = { -1, NULL, 0, 0, 0, 1, 0, 0 };
static FILE *engine_in = NULL;
static pid_t engine_pid = -1;
static int engine_waited = 1;
static int exit_code = -1;

static void throw_new(JNIEnv *env, const char *class_name, const char *message)
{
    jclass c = (*env)->FindClass(env, class_name);
    if (c != NULL) (*env)->ThrowNew(env, c, message);
}

static void *drain(void *arg)
{
    struct stream *s = arg;
    char chunk[4096];
    for (;;) {
        ssize_t n = read(s->fd, chunk, sizeof chunk);
        if (n < 0 && errno == EINTR) continue;
        pthread_mutex_lock(&lock);
        if (n <= 0) {
            s->eof = 1;
            pthread_cond_broadcast(&more);
            pthread_mutex_unlock(&lock);
            break;
        }
        if (s->start > 0 && s->start >= s->len / 2) {
            memmove(s->buf, s->buf + s->start, s->len - s->start);
            s->len -= s->start;
            s->start = 0;
        }
        if (s->len + (size_t) n > s->cap) {
            size_t cap = s->cap ? s->cap : 8192;
            while (cap < s->len + (size_t) n) cap *= 2;
            char *buf = realloc(s->buf, cap);
            if (buf == NULL) {
                s->eof = 1;
                pthread_cond_broadcast(&more);
                pthread_mutex_unlock(&lock);
                break;
            }
            s->buf = buf;
            s->cap = cap;
        }
        memcpy(s->buf + s->len, chunk, (size_t) n);
        s->len += (size_t) n;
        pthread_cond_broadcast(&more);
        pthread_mutex_unlock(&lock);
    }
    close(s->fd);
    return NULL;
}

/* Waits for the engine to end and keeps its exit status; call without the lock. */
static void wait_engine(void)
{
    if (engine_in != NULL) {
        fclose(engine_in);
        engine_in = NULL;
    }
    if (engine_pid > 0 && !engine_waited) {
        int status;
        while (waitpid(engine_pid, &status, 0) < 0 && errno == EINTR) {
        }
        exit_code = WIFEXITED(status) ? WEXITSTATUS(status)
                  : WIFSIGNALED(status) ? 128 + WTERMSIG(status) : -1;
        engine_waited = 1;
    }
}

/* Ends the engine still open (if any) and frees its outputs; call without the lock. */
static void end_session(void)
{
    if (engine_in != NULL) {
        fclose(engine_in);
        engine_in = NULL;
    }
    if (engine_pid > 0 && !engine_waited) kill(engine_pid, SIGKILL);
    wait_engine();
    struct stream *streams[2] = { &out_stream, &err_stream };
    for (int i = 0; i < 2; i++) {
        struct stream *s = streams[i];
        if (s->running) pthread_join(s->thread, NULL);
        s->running = 0;
        free(s->buf);
        s->buf = NULL;
        s->start = s->len = s->cap = 0;
        s->eof = 1;
        s->fd = -1;
    }
}

/* Splits the command line at blanks, with '...' and "..." quoting; returns a NULL-ended array. */
static char **split(const char *cmd, int *count)
{
    size_t n = strlen(cmd);
    char **words = calloc(n / 2 + 2, sizeof(char *));
    char *text = malloc(n + 1);
    if (words == NULL || text == NULL) {
        free(words);
        free(text);
        return NULL;
    }
    int w = 0;
    char *p = text;
    const char *c = cmd;
    while (*c) {
        while (*c && isspace((unsigned char) *c)) c++;
        if (!*c) break;
        words[w++] = p;
        char quote = 0;
        while (*c && (quote || !isspace((unsigned char) *c))) {
            if (quote && *c == quote) quote = 0;
            else if (!quote && (*c == '\'' || *c == '"')) quote = *c;
            else *p++ = *c;
            c++;
        }
        *p++ = 0;
    }
    words[w] = NULL;
    if (w == 0) free(text);
    *count = w;
    return words;
}

JNIEXPORT void JNICALL JNI_NAME(nativeOpen)(JNIEnv *env, jobject self, jstring jcmd)
{
    (void) self;
    end_session();
    const char *cmd = jcmd != NULL ? (*env)->GetStringUTFChars(env, jcmd, NULL) : NULL;
    int count = 0;
    char **words = split(cmd != NULL ? cmd : "", &count);
    if (cmd != NULL) (*env)->ReleaseStringUTFChars(env, jcmd, cmd);
    if (words == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "engine command");
        return;
    }
    const char *engine = getenv("NGSPICE");
    if (engine == NULL || !*engine) engine = "ngspice";
    const char *extra[] = { ENGINE_ARGS };
    int extra_count = extra[0] != NULL ? (int) (sizeof extra / sizeof extra[0]) : 0;
    int first = count > 0 && words[0][0] != '-' ? 1 : 0;
    char **argv = calloc((size_t) (count + extra_count + 2), sizeof(char *));
    if (argv == NULL) {
        if (count > 0) free(words[0]);
        free(words);
        throw_new(env, "java/lang/OutOfMemoryError", "engine command");
        return;
    }
    int a = 0;
    argv[a++] = (char *) engine;
    for (int i = 0; i < extra_count; i++) argv[a++] = (char *) extra[i];
    for (int i = first; i < count; i++) argv[a++] = words[i];
    argv[a] = NULL;

    int in[2] = { -1, -1 }, out[2] = { -1, -1 }, err[2] = { -1, -1 };
    int rc = 0;
    if (pipe2(in, O_CLOEXEC) < 0 || pipe2(out, O_CLOEXEC) < 0 || pipe2(err, O_CLOEXEC) < 0) rc = errno;
    pid_t pid = -1;
    if (rc == 0) {
        posix_spawn_file_actions_t actions;
        posix_spawn_file_actions_init(&actions);
        posix_spawn_file_actions_adddup2(&actions, in[0], 0);
        posix_spawn_file_actions_adddup2(&actions, out[1], 1);
        posix_spawn_file_actions_adddup2(&actions, err[1], 2);
        rc = posix_spawnp(&pid, engine, &actions, NULL, argv, environ);
        posix_spawn_file_actions_destroy(&actions);
    }
    int child_ends[3] = { in[0], out[1], err[1] };
    for (int i = 0; i < 3; i++) if (child_ends[i] >= 0) close(child_ends[i]);
    free(argv);
    if (count > 0) free(words[0]);
    free(words);
    if (rc != 0) {
        if (in[1] >= 0) close(in[1]);
        if (out[0] >= 0) close(out[0]);
        if (err[0] >= 0) close(err[0]);
        char message[256];
        snprintf(message, sizeof message, "cannot start %s: %s", engine, strerror(rc));
        throw_new(env, "java/lang/IllegalStateException", message);
        return;
    }

    engine_pid = pid;
    engine_waited = 0;
    exit_code = -1;
    engine_in = fdopen(in[1], "w");
    out_stream.fd = out[0];
    err_stream.fd = err[0];
    struct stream *streams[2] = { &out_stream, &err_stream };
    for (int i = 0; i < 2; i++) {
        streams[i]->eof = 0;
        streams[i]->running = pthread_create(&streams[i]->thread, NULL, drain, streams[i]) == 0;
        if (!streams[i]->running) {
            close(streams[i]->fd);
            streams[i]->eof = 1;
        }
    }
}

JNIEXPORT void JNICALL JNI_NAME(nativeClose)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    if (engine_in != NULL) {
        fclose(engine_in);
        engine_in = NULL;
    }
}

JNIEXPORT void JNICALL JNI_NAME(nativeFputs)(JNIEnv *env, jobject self, jstring jinput)
{
    (void) self;
    if (engine_in == NULL) {
        throw_new(env, "java/lang/IllegalStateException", "the engine's input is not open");
        return;
    }
    if (jinput == NULL) {
        throw_new(env, "java/lang/NullPointerException", "input");
        return;
    }
    const char *input = (*env)->GetStringUTFChars(env, jinput, NULL);
    if (input == NULL) return;
    fputs(input, engine_in);
    (*env)->ReleaseStringUTFChars(env, jinput, input);
}

JNIEXPORT void JNICALL JNI_NAME(nativeFlush)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    if (engine_in != NULL) fflush(engine_in);
}

JNIEXPORT jint JNICALL JNI_NAME(nativeGetExitCode)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    wait_engine();
    return exit_code;
}

JNIEXPORT jint JNICALL JNI_NAME(nativeGetPid)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return engine_pid;
}

/* Finds the next token of s (blocking until it is whole); 0 at the end. Call with the lock. */
static int next_token(struct stream *s, size_t *begin, size_t *end)
{
    for (;;) {
        size_t i = s->start;
        while (i < s->len && isspace((unsigned char) s->buf[i])) i++;
        size_t j = i;
        while (j < s->len && !isspace((unsigned char) s->buf[j])) j++;
        if (j < s->len || (s->eof && j > i)) {
            *begin = i;
            *end = j;
            return 1;
        }
        if (s->eof) return 0;
        pthread_cond_wait(&more, &lock);
    }
}

static int parse_double(const char *text, size_t n, double *value)
{
    char token[128];
    if (n == 0 || n >= sizeof token) return 0;
    memcpy(token, text, n);
    token[n] = 0;
    char *rest;
    *value = strtod(token, &rest);
    return rest == token + n;
}

JNIEXPORT jboolean JNICALL JNI_NAME(nativeHasNextDouble)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    size_t begin, end;
    double value;
    pthread_mutex_lock(&lock);
    int ok = next_token(&out_stream, &begin, &end) && parse_double(out_stream.buf + begin, end - begin, &value);
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jdouble JNICALL JNI_NAME(nativeNextDouble)(JNIEnv *env, jobject self)
{
    (void) self;
    size_t begin, end;
    double value = 0;
    pthread_mutex_lock(&lock);
    int found = next_token(&out_stream, &begin, &end);
    int ok = found && parse_double(out_stream.buf + begin, end - begin, &value);
    if (ok) out_stream.start = end;
    pthread_mutex_unlock(&lock);
    if (!found) throw_new(env, "java/util/NoSuchElementException", "end of the engine's output");
    else if (!ok) throw_new(env, "java/util/InputMismatchException", "not a number in the engine's output");
    return value;
}

/* The next line of s without its line end, as a Java string decoded as UTF-8; null at the end. */
static jstring next_line(JNIEnv *env, struct stream *s)
{
    pthread_mutex_lock(&lock);
    char *newline;
    for (;;) {
        newline = s->len > s->start ? memchr(s->buf + s->start, '\n', s->len - s->start) : NULL;
        if (newline != NULL || s->eof) break;
        pthread_cond_wait(&more, &lock);
    }
    if (newline == NULL && s->start == s->len) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    size_t begin = s->start;
    size_t end = newline != NULL ? (size_t) (newline - s->buf) : s->len;
    s->start = newline != NULL ? end + 1 : end;
    size_t n = end - begin;
    if (n > 0 && s->buf[begin + n - 1] == '\r') n--;
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) n);
    if (bytes != NULL) (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) n, (const jbyte *) (s->buf + begin));
    pthread_mutex_unlock(&lock);
    if (bytes == NULL) return NULL;
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    if (string_class == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    if (init == NULL) return NULL;
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    if (charset == NULL) return NULL;
    return (jstring) (*env)->NewObject(env, string_class, init, bytes, charset);
}

JNIEXPORT jstring JNICALL JNI_NAME(nativeNextLine)(JNIEnv *env, jobject self)
{
    (void) self;
    return next_line(env, &out_stream);
}

JNIEXPORT jstring JNICALL JNI_NAME(nativeNextLineFromStderr)(JNIEnv *env, jobject self)
{
    (void) self;
    return next_line(env, &err_stream);
}
