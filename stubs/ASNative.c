/* Stand-in for ASNative, the Windows library that checks accounts against an
 * Active Directory domain, and for the domain itself. The domain's accounts are
 * read from the file named by ASNATIVE_ACCOUNTS: one "DOMAIN USER PASSWORD" a line. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* Returns 0 when user/password is an account of domain (of any domain when domain
 * is empty), else 1; adds a DomainUser to list for each account of domain. */
static int scan(JNIEnv *env, const char *domain, const char *user, const char *password, jobject list)
{
	const char *path = getenv("ASNATIVE_ACCOUNTS");
	FILE *file = path ? fopen(path, "r") : NULL;
	char line[1024], d[256], u[256], p[256];
	int result = 1;
	if (!file)
		return 1;
	while (fgets(line, sizeof line, file)) {
		if (sscanf(line, "%255s %255s %255s", d, u, p) != 3 || (*domain && strcasecmp(d, domain)))
			continue;
		if (!strcasecmp(u, user) && !strcmp(p, password))
			result = 0;
		if (list) {
			jclass type = (*env)->FindClass(env, "com/ca/mimenex/edge/webservice/jni/model/DomainUser");
			jobject domainUser = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
			jstring name = (*env)->NewStringUTF(env, u);
			(*env)->CallVoidMethod(env, domainUser, (*env)->GetMethodID(env, type, "setName", "(Ljava/lang/String;)V"), name);
			jclass listType = (*env)->FindClass(env, "java/util/List");
			(*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, listType, "add", "(Ljava/lang/Object;)Z"), domainUser);
			(*env)->DeleteLocalRef(env, name);
			(*env)->DeleteLocalRef(env, domainUser);
			(*env)->DeleteLocalRef(env, type);
			(*env)->DeleteLocalRef(env, listType);
		}
	}
	fclose(file);
	return result;
}

static const char *chars(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
}

static void release(JNIEnv *env, jstring s, const char *c)
{
	if (s)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_com_ca_mimenex_edge_app_base_jni_BaseWSJNI_validate(JNIEnv *env, jclass cls,
		jstring userName, jstring domain, jstring password)
{
	const char *u = chars(env, userName), *d = chars(env, domain), *p = chars(env, password);
	int result = userName && password ? scan(env, d, u, p, NULL) : 1;
	release(env, userName, u);
	release(env, domain, d);
	release(env, password, p);
	return result;
}

JNIEXPORT jlong JNICALL Java_com_ca_mimenex_edge_app_base_jni_BaseWSJNI_getAllDomainUsers(JNIEnv *env, jclass cls,
		jstring domainName, jstring dcName, jstring userName, jstring password, jobject userList)
{
	const char *d = chars(env, domainName), *u = chars(env, userName), *p = chars(env, password);
	int result = *d && userName && password && userList ? scan(env, d, u, p, NULL) : 1;
	if (!result)
		scan(env, d, "", "", userList);
	release(env, domainName, d);
	release(env, userName, u);
	release(env, password, p);
	return result;
}
