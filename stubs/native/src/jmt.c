/*
 * Stand-in for the Windows native library "jmt" that ru.ralnerix.launcher.client.Native loads:
 * getHWID answers bytes that stay the same on one machine, the machine id (/etc/machine-id, else
 * /var/lib/dbus/machine-id, else the host name).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static size_t read_id(const char *path, char *buf, size_t size) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return 0;
    size_t n = fread(buf, 1, size, f);
    fclose(f);
    while (n > 0 && (buf[n - 1] == '\n' || buf[n - 1] == '\r')) n--;
    return n;
}

JNIEXPORT jbyteArray JNICALL Java_ru_ralnerix_launcher_client_Native_getHWID(JNIEnv *env, jobject self) {
    char buf[256];
    size_t n = read_id("/etc/machine-id", buf, sizeof buf);
    if (n == 0) n = read_id("/var/lib/dbus/machine-id", buf, sizeof buf);
    if (n == 0 && gethostname(buf, sizeof buf) == 0) n = strnlen(buf, sizeof buf);
    jbyteArray result = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) n, (const jbyte *) buf);
    return result;
}
