/*
 * Stand-in for the native library "unrar_jni" that com.renvirix.compress.jnirar loads. The
 * original unrar library can't be had here; this one hands the real work to libarchive: it lists
 * the entries of a RAR archive in archive order and extracts one entry into a file. One archive
 * is open at a time.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <archive.h>
#include <archive_entry.h>

typedef struct {
    char *name;
    int is_dir;
    la_int64_t size;
    la_int64_t offset;
} rar_item;

static char *g_path = NULL;
static rar_item *g_items = NULL;
static int g_count = 0;

static struct archive *open_archive(const char *path)
{
    struct archive *a = archive_read_new();
    archive_read_support_format_rar(a);
    archive_read_support_format_rar5(a);
    if (archive_read_open_filename(a, path, 16384) != ARCHIVE_OK) {
        archive_read_free(a);
        return NULL;
    }
    return a;
}

static void release(void)
{
    int i;
    for (i = 0; i < g_count; i++) {
        free(g_items[i].name);
    }
    free(g_items);
    free(g_path);
    g_items = NULL;
    g_path = NULL;
    g_count = 0;
}

JNIEXPORT void JNICALL Java_com_renvirix_compress_jnirar_rar_1close(JNIEnv *env, jobject obj)
{
    release();
}

/* Reads every header of the archive; >= 0 when it is a readable RAR archive. */
JNIEXPORT jint JNICALL Java_com_renvirix_compress_jnirar_rar_1open(JNIEnv *env, jobject obj, jstring filename)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    struct archive *a;
    struct archive_entry *entry;
    int r;

    release();
    a = open_archive(path);
    if (a == NULL) {
        (*env)->ReleaseStringUTFChars(env, filename, path);
        return -1;
    }
    while ((r = archive_read_next_header(a, &entry)) == ARCHIVE_OK) {
        const char *name = archive_entry_pathname_utf8(entry);
        if (name == NULL) {
            name = archive_entry_pathname(entry);
        }
        g_items = realloc(g_items, sizeof(rar_item) * (g_count + 1));
        g_items[g_count].name = strdup(name != NULL ? name : "");
        g_items[g_count].is_dir = (archive_entry_filetype(entry) == AE_IFDIR);
        g_items[g_count].size = archive_entry_size(entry);
        g_items[g_count].offset = archive_read_header_position(a);
        g_count++;
        archive_read_data_skip(a);
    }
    archive_read_free(a);
    if (r != ARCHIVE_EOF || g_count == 0) {
        release();
        (*env)->ReleaseStringUTFChars(env, filename, path);
        return -1;
    }
    g_path = strdup(path);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_renvirix_compress_jnirar_rar_1getcount(JNIEnv *env, jobject obj)
{
    return g_count;
}

static void call_int(JNIEnv *env, jobject target, const char *method, jint value)
{
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID id = (*env)->GetMethodID(env, cls, method, "(I)V");
    (*env)->CallVoidMethod(env, target, id, value);
}

/* Fills the rarEntry through its setters, in the order its setName needs; 0 when there is no such entry. */
JNIEXPORT jint JNICALL Java_com_renvirix_compress_jnirar_rar_1getentry(JNIEnv *env, jobject obj, jint index, jobject target)
{
    jclass cls;
    jmethodID setName;
    jstring name;
    la_int64_t next;
    struct stat st;

    if (index < 0 || index >= g_count || target == NULL) {
        return 0;
    }
    call_int(env, target, "setIndex", index);
    call_int(env, target, "setAttrb", g_items[index].is_dir ? 0x10 : 0x20);
    cls = (*env)->GetObjectClass(env, target);
    setName = (*env)->GetMethodID(env, cls, "setName", "(Ljava/lang/String;)V");
    name = (*env)->NewStringUTF(env, g_items[index].name);
    (*env)->CallVoidMethod(env, target, setName, name);
    call_int(env, target, "setSize", (jint)g_items[index].size);
    /* The bytes the entry takes in the archive, from its header to the next one (or the end). */
    if (index + 1 < g_count) {
        next = g_items[index + 1].offset;
    } else {
        next = (stat(g_path, &st) == 0) ? st.st_size : g_items[index].offset;
    }
    call_int(env, target, "setCompressedSize", (jint)(next - g_items[index].offset));
    return 1;
}

/* Writes entry index into targetfile; 1 on success. */
JNIEXPORT jint JNICALL Java_com_renvirix_compress_jnirar_rar_1extractfile(JNIEnv *env, jobject obj, jint index,
                                                                        jstring sourcefile, jstring targetfile)
{
    struct archive *a;
    struct archive_entry *entry;
    const char *target;
    FILE *out;
    char buffer[16384];
    la_ssize_t len;
    int i = 0;
    int result = 0;

    if (g_path == NULL || index < 0 || index >= g_count || targetfile == NULL) {
        return 0;
    }
    a = open_archive(g_path);
    if (a == NULL) {
        return 0;
    }
    while (archive_read_next_header(a, &entry) == ARCHIVE_OK) {
        if (i++ != index) {
            archive_read_data_skip(a);
            continue;
        }
        target = (*env)->GetStringUTFChars(env, targetfile, NULL);
        out = fopen(target, "wb");
        (*env)->ReleaseStringUTFChars(env, targetfile, target);
        if (out == NULL) {
            break;
        }
        result = 1;
        while ((len = archive_read_data(a, buffer, sizeof(buffer))) > 0) {
            if (fwrite(buffer, 1, (size_t)len, out) != (size_t)len) {
                result = 0;
                break;
            }
        }
        if (len < 0) {
            result = 0;
        }
        fclose(out);
        break;
    }
    archive_read_free(a);
    return result;
}
