/*
 * Stand-in for the native `apl` executable, the host of the APL plug-in (its own code is not
 * here). It starts a JVM, provides APLJNI0's native methods with POSIX calls and hands its
 * command line to com.sydalia.javaperf.apl.APLPlugIn.getInstance().launch(command, environment,
 * properties).
 *
 *   apl [-JVM-OPTION...] COMMAND [ARGUMENT...]
 *
 * Leading arguments that start with '-' go to the JVM (-Djava.class.path=..., -D...). The home is
 * the apl.home property that the install tool stamps into this file, unless -Dindepth.j2ee.home
 * is given. The properties are the name=value lines of apl.properties beside this file.
 * Build: gcc apl.c -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -L$JAVA_HOME/lib/server -ljvm
 *   -Wl,-rpath,$JAVA_HOME/lib/server -o apl
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

extern char **environ;

static char home[PATH_MAX];

static void throwIO(JNIEnv *env, const char *what)
{
	char message[PATH_MAX + 100];
	snprintf(message, sizeof message, "%s: %s", what, strerror(errno));
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

static char *utf(JNIEnv *env, jstring s)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *result = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return result;
}

static char **strings(JNIEnv *env, jobjectArray array)
{
	jsize n = array ? (*env)->GetArrayLength(env, array) : 0;
	char **result = calloc(n + 1, sizeof(char *));
	for (jsize i = 0; i < n; i++) {
		result[i] = utf(env, (*env)->GetObjectArrayElement(env, array, i));
	}
	return result;
}

static jint JNICALL open0(JNIEnv *env, jclass c, jstring name, jint mode, jint permissions)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	int fd = open(path, mode, permissions);
	if (fd < 0) throwIO(env, path);
	(*env)->ReleaseStringUTFChars(env, name, path);
	return fd;
}

static jlong JNICALL openLong0(JNIEnv *env, jclass c, jstring name, jint oflag)
{
	return open0(env, c, name, oflag, 0);
}

static jlong JNICALL create0(JNIEnv *env, jclass c, jstring name, jint mode)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	int fd = creat(path, mode);
	if (fd < 0) throwIO(env, path);
	(*env)->ReleaseStringUTFChars(env, name, path);
	return fd;
}

static jboolean JNICALL lock0(JNIEnv *env, jclass c, jlong fd, jlong offset, jlong size)
{
	struct flock lock = { .l_type = F_WRLCK, .l_whence = SEEK_SET, .l_start = offset, .l_len = size };
	return fcntl((int) fd, F_SETLK, &lock) == 0;
}

static void JNICALL close0(JNIEnv *env, jclass c, jlong fd)
{
	close((int) fd);
}

/* Replaces this process by the program of the Execute object; returns only when exec fails. */
static void JNICALL execute0(JNIEnv *env, jclass c, jobject execute)
{
	jclass type = (*env)->GetObjectClass(env, execute);
	jobjectArray arguments = (*env)->CallObjectMethod(env, execute,
		(*env)->GetMethodID(env, type, "getArguments", "()[Ljava/lang/String;"));
	jobjectArray environment = (*env)->CallObjectMethod(env, execute,
		(*env)->GetMethodID(env, type, "getEnvironment", "()[Ljava/lang/String;"));
	char **argv = strings(env, arguments);
	sigset_t none;
	sigemptyset(&none);
	sigprocmask(SIG_SETMASK, &none, NULL);
	fflush(NULL);
	execve(argv[0], argv, environment ? strings(env, environment) : environ);
	throwIO(env, argv[0]);
}

/* The generic call by name: chmod(String, int) and getLogFile(); other names are not here. */
static jobject JNICALL call0(JNIEnv *env, jclass c, jstring method, jstring signature, jobjectArray arguments)
{
	const char *name = (*env)->GetStringUTFChars(env, method, NULL);
	jobject result = NULL;
	if (strcmp(name, "chmod") == 0) {
		char *path = utf(env, (*env)->GetObjectArrayElement(env, arguments, 0));
		jobject permissions = (*env)->GetObjectArrayElement(env, arguments, 1);
		jint mode = (*env)->CallIntMethod(env, permissions, (*env)->GetMethodID(env,
			(*env)->GetObjectClass(env, permissions), "intValue", "()I"));
		chmod(path, mode); /* a missing file is no error: the callers set it on files that may be absent */
		free(path);
	} else if (strcmp(name, "getLogFile") == 0) {
		char file[PATH_MAX + 16];
		snprintf(file, sizeof file, "%s%slogs/apl.log", home, *home ? "/" : "");
		result = (*env)->NewStringUTF(env, file);
	} else {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsupportedOperationException"), name);
	}
	(*env)->ReleaseStringUTFChars(env, method, name);
	return result;
}

static JNINativeMethod natives[] = {
	{ "open0", "(Ljava/lang/String;II)I", (void *) open0 },
	{ "open0", "(Ljava/lang/String;I)J", (void *) openLong0 },
	{ "create0", "(Ljava/lang/String;I)J", (void *) create0 },
	{ "lock0", "(JJJ)Z", (void *) lock0 },
	{ "close0", "(J)V", (void *) close0 },
	{ "execute0", "(Lcom/sydalia/javaperf/apl/plugin/Execute;)V", (void *) execute0 },
	{ "call0", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;", (void *) call0 },
};

/* Reads the apl.home property from the attributes after this file's content (see AttributedFile:
 * entries of type, length and data, then the attributes' length and a magic number). */
static void readHome(const char *self)
{
	FILE *in = fopen(self, "rb");
	unsigned char trailer[16], *bytes, *p, *end;
	uint64_t length = 0, magic = 0;
	if (!in || fseek(in, -16, SEEK_END) != 0 || fread(trailer, 1, 16, in) != 16) goto done;
	for (int i = 0; i < 8; i++) {
		length = length << 8 | trailer[i];
		magic = magic << 8 | trailer[8 + i];
	}
	if (magic != 0x41504c4154545253ULL || length > 1 << 20 || fseek(in, -16 - (long) length, SEEK_END) != 0) goto done;
	p = bytes = malloc(length);
	end = bytes + fread(bytes, 1, length, in);
	while (p + 2 <= end) {
		unsigned type = p[0] << 8 | p[1];
		unsigned char *data = p + 2 + type + 4;
		if (data > end) break;
		uint32_t size = (uint32_t) data[-4] << 24 | data[-3] << 16 | data[-2] << 8 | data[-1];
		unsigned nameLength = data[0] << 8 | data[1];
		if (type == 8 && memcmp(p + 2, "property", 8) == 0 && nameLength == 8 && memcmp(data + 2, "apl.home", 8) == 0) {
			unsigned valueLength = data[10] << 8 | data[11];
			snprintf(home, sizeof home, "%.*s", (int) valueLength, (char *) data + 12);
		}
		p = data + size;
	}
done:
	if (in) fclose(in);
}

int main(int argc, char **argv)
{
	char self[PATH_MAX], file[PATH_MAX + 32], line[4096], option[PATH_MAX + 32];
	JavaVMOption options[argc + 1];
	JavaVMInitArgs initArgs = { .version = JNI_VERSION_1_8, .options = options };
	JavaVM *vm;
	JNIEnv *env;
	int first = 1;
	ssize_t n = readlink("/proc/self/exe", self, sizeof self - 1);
	self[n > 0 ? n : 0] = 0;
	readHome(self);
	if (*home) {
		snprintf(option, sizeof option, "-Dindepth.j2ee.home=%s", home);
		options[initArgs.nOptions++].optionString = option;
	}
	for (; first < argc && argv[first][0] == '-'; first++) {
		if (strncmp(argv[first], "-Dindepth.j2ee.home=", 20) == 0) snprintf(home, sizeof home, "%s", argv[first] + 20);
		options[initArgs.nOptions++].optionString = argv[first];
	}
	if (first == argc) {
		fprintf(stderr, "usage: apl [-JVM-OPTION...] COMMAND [ARGUMENT...]\n");
		return 2;
	}
	if (JNI_CreateJavaVM(&vm, (void **) &env, &initArgs) != JNI_OK) {
		fprintf(stderr, "apl: cannot create the JVM\n");
		return 1;
	}
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jobjectArray command = (*env)->NewObjectArray(env, argc - first, string, NULL);
	for (int i = first; i < argc; i++) {
		(*env)->SetObjectArrayElement(env, command, i - first, (*env)->NewStringUTF(env, argv[i]));
	}
	int count = 0;
	while (environ[count]) count++;
	jobjectArray environment = (*env)->NewObjectArray(env, count, string, NULL);
	for (int i = 0; i < count; i++) {
		(*env)->SetObjectArrayElement(env, environment, i, (*env)->NewStringUTF(env, environ[i]));
	}
	snprintf(file, sizeof file, "%s.properties", self);
	FILE *in = fopen(file, "r");
	jobjectArray properties = (*env)->NewObjectArray(env, 64, string, NULL);
	for (int i = 0; in && i < 64 && fgets(line, sizeof line, in);) {
		char *equals = strchr(line, '=');
		if (line[0] == '#' || !equals) continue;
		*equals = 0;
		equals[strcspn(equals + 1, "\r\n") + 1] = 0;
		(*env)->SetObjectArrayElement(env, properties, i++, (*env)->NewStringUTF(env, line));
		(*env)->SetObjectArrayElement(env, properties, i++, (*env)->NewStringUTF(env, equals + 1));
	}
	if (in) fclose(in);

	jclass aplPlugInType = (*env)->FindClass(env, "com/sydalia/javaperf/apl/APLPlugIn");
	jobject aplPlugIn = aplPlugInType ? (*env)->CallStaticObjectMethod(env, aplPlugInType, (*env)->GetStaticMethodID(env,
		aplPlugInType, "getInstance", "()Lcom/sydalia/javaperf/apl/APLPlugIn;")) : NULL;
	if (aplPlugIn) {
		/* The natives go to the APLJNI0 that the plug-in's own class loader sees. */
		jobject loader = (*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, aplPlugIn), (*env)->GetMethodID(env,
			(*env)->FindClass(env, "java/lang/Class"), "getClassLoader", "()Ljava/lang/ClassLoader;"));
		jclass jni = (*env)->CallObjectMethod(env, loader, (*env)->GetMethodID(env, (*env)->FindClass(env,
			"java/lang/ClassLoader"), "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
			(*env)->NewStringUTF(env, "com.sydalia.javaperf.apl.plugin.APLJNI0"));
		if (jni && (*env)->RegisterNatives(env, jni, natives, sizeof natives / sizeof natives[0]) == 0) {
			(*env)->CallVoidMethod(env, aplPlugIn, (*env)->GetMethodID(env, aplPlugInType, "launch",
				"([Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;)V"), command, environment, properties);
		}
	} else if (!(*env)->ExceptionCheck(env)) {
		fprintf(stderr, "apl: the plug-in com.sydalia.javaperf.apl is not installed\n");
	}
	int failed = (*env)->ExceptionCheck(env) || !aplPlugIn;
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	(*vm)->DestroyJavaVM(vm);
	return failed;
}
