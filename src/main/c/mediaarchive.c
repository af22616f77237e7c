/* The native side of net.dordevio.mediaarchive.MediaArchiveModule, on libarchive. */
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define FN(name) JNICALL Java_net_dordevio_mediaarchive_MediaArchiveModule_##name
#define CANCELLED(h) (*(volatile int *)h)

JNIEXPORT jlong FN(nativeCreate)(JNIEnv *env, jobject self) { return (jlong)calloc(1, sizeof(int)); }
JNIEXPORT void FN(nativeCancel)(JNIEnv *env, jobject self, jlong h) { CANCELLED(h) = 1; }
JNIEXPORT void FN(nativeDestroy)(JNIEnv *env, jobject self, jlong h) { free((void *)h); }

static void json(FILE *o, const char *s) {
	fputc('"', o);
	for (; *s; s++)
		if (*s == '"' || *s == '\\') fprintf(o, "\\%c", *s);
		else if ((unsigned char)*s < 32) fprintf(o, "\\u%04x", *s);
		else fputc(*s, o);
	fputc('"', o);
}

static const char *copy(struct archive *a, const char *path, jlong h) {
	char buf[65536];
	la_ssize_t n;
	FILE *f = fopen(path, "wb");
	if (!f) return "cannot write";
	while ((n = archive_read_data(a, buf, sizeof buf)) > 0 && !CANCELLED(h)) fwrite(buf, 1, n, f);
	if (fclose(f) || n < 0) return n < 0 ? archive_error_string(a) : "cannot write";
	return CANCELLED(h) ? "cancelled" : NULL;
}

JNIEXPORT jstring FN(nativeRun)(JNIEnv *env, jobject self, jlong h, jstring source, jint index, jstring destination) {
	const char *src = (*env)->GetStringUTFChars(env, source, NULL), *error = NULL;
	const char *dst = destination ? (*env)->GetStringUTFChars(env, destination, NULL) : NULL;
	char *text, path[4096];
	size_t size;
	int n = 0, r;
	FILE *o = open_memstream(&text, &size);
	struct archive_entry *e;
	struct archive *a = archive_read_new();
	archive_read_support_filter_all(a);
	archive_read_support_format_all(a);
	if (index == -2) mkdir(dst, 0777);
	fputs(index < 0 ? "[" : "", o);
	r = archive_read_open_filename(a, src, 65536);
	while (!error && r == ARCHIVE_OK && (r = archive_read_next_header(a, &e)) == ARCHIVE_OK) {
		const char *name = archive_entry_pathname_utf8(e) ?: archive_entry_pathname(e), *base = strrchr(name, '/');
		if (CANCELLED(h)) error = "cancelled";
		else if (index == -1) {
			fputs(n++ ? ",{\"name\":" : "{\"name\":", o);
			json(o, name);
			fprintf(o, ",\"size\":%lld}", (long long)archive_entry_size(e));
		} else if (index >= 0 && n++ == index) {
			if (!(error = copy(a, dst, h))) fputs(dst, o);
			break;
		} else if (index == -2 && archive_entry_filetype(e) == AE_IFREG) {
			snprintf(path, sizeof path, "%s/%s", dst, base ? base + 1 : name);
			if (!(error = copy(a, path, h))) {
				fputs(n++ ? "," : "", o);
				json(o, path);
			}
		}
	}
	if (!error && r != ARCHIVE_OK && r != ARCHIVE_EOF) error = archive_error_string(a) ?: "unreadable archive";
	if (!error && index >= 0 && n <= index) error = "no such entry";
	fputs(index < 0 ? "]" : "", o);
	fclose(o);
	jstring result = error ? NULL : (*env)->NewStringUTF(env, text);
	if (error) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), error);
	archive_read_free(a);
	free(text);
	(*env)->ReleaseStringUTFChars(env, source, src);
	if (dst) (*env)->ReleaseStringUTFChars(env, destination, dst);
	return result;
}
