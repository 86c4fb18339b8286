/*
 * Stand-in for the Windows native library "acc_check" that ru.ralnerix.launcher.installer.Native
 * loads: checkAccessible tells whether this user may create a folder in the given one, by creating
 * and removing a probe folder there.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL Java_ru_ralnerix_launcher_installer_Native_checkAccessible(JNIEnv *env, jclass cls, jstring path) {
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    char *probe = malloc(strlen(dir) + 64);
    sprintf(probe, "%s/.acc_check_%d", dir, (int) getpid());
    (*env)->ReleaseStringUTFChars(env, path, dir);
    jboolean accessible = mkdir(probe, 0700) == 0 && rmdir(probe) == 0;
    free(probe);
    return accessible;
}
