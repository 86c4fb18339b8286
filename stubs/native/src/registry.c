/*
 * Stand-in for the Windows native library "registry" that ru.ralnerix.launcher.client.Native
 * loads: its registry functions run the `reg` stand-in (stubs/bin/reg, found on PATH), so they work
 * on the same store as ClientCore's `reg add` and WinRegistry's `reg query`. Keys are under HKCU.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

/* Runs reg with the arguments; its stdout goes to out (when given). Returns reg's exit code. */
static int run_reg(char *const argv[], char *out, size_t out_size) {
    int fds[2];
    if (pipe(fds) != 0) return -1;
    pid_t pid = fork();
    if (pid < 0) return -1;
    if (pid == 0) {
        dup2(fds[1], STDOUT_FILENO);
        int null = open("/dev/null", O_WRONLY);
        if (null >= 0) dup2(null, STDERR_FILENO);
        close(fds[0]);
        close(fds[1]);
        execvp("reg", argv);
        _exit(127);
    }
    close(fds[1]);
    size_t used = 0;
    char buf[4096];
    ssize_t n;
    while ((n = read(fds[0], buf, sizeof buf)) > 0) {
        if (out != NULL && used + 1 < out_size) {
            size_t take = (size_t) n < out_size - 1 - used ? (size_t) n : out_size - 1 - used;
            memcpy(out + used, buf, take);
            used += take;
        }
    }
    if (out != NULL) out[used] = '\0';
    close(fds[0]);
    int status;
    if (waitpid(pid, &status, 0) < 0 || !WIFEXITED(status)) return -1;
    return WEXITSTATUS(status);
}

static char *hkcu_key(JNIEnv *env, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    char *full = malloc(strlen(k) + 6);
    sprintf(full, "HKCU\\%s", k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return full;
}

static char *utf(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

JNIEXPORT void JNICALL Java_ru_ralnerix_launcher_client_Native_writeRegString(JNIEnv *env, jclass cls, jstring key, jstring name, jstring value) {
    char *k = hkcu_key(env, key), *n = utf(env, name), *v = utf(env, value);
    /* quoted as Windows passes an argument, so reg keeps the value whole */
    char *quoted = malloc(strlen(v) + 3);
    sprintf(quoted, "\"%s\"", v);
    char *argv[] = {"reg", "add", k, "/v", n, "/t", "REG_SZ", "/f", "/d", quoted, NULL};
    run_reg(argv, NULL, 0);
    free(k); free(n); free(v); free(quoted);
}

JNIEXPORT jstring JNICALL Java_ru_ralnerix_launcher_client_Native_readRegString(JNIEnv *env, jclass cls, jstring key, jstring name) {
    char *k = hkcu_key(env, key), *n = utf(env, name);
    char *argv[] = {"reg", "query", k, "/v", n, NULL};
    static char out[65536];
    jstring result = NULL;
    if (run_reg(argv, out, sizeof out) == 0) {
        /* the value line reads "    <name>    REG_SZ    <value>" */
        char *type = strstr(out, "    REG_SZ    ");
        if (type != NULL) {
            char *value = type + strlen("    REG_SZ    ");
            value[strcspn(value, "\r\n")] = '\0';
            result = (*env)->NewStringUTF(env, value);
        }
    }
    free(k); free(n);
    return result;
}

JNIEXPORT void JNICALL Java_ru_ralnerix_launcher_client_Native_deleteRegKey(JNIEnv *env, jclass cls, jstring key, jstring name) {
    char *k = hkcu_key(env, key), *n = utf(env, name);
    char *argv[] = {"reg", "delete", k, "/v", n, "/f", NULL};
    run_reg(argv, NULL, 0);
    free(k); free(n);
}
