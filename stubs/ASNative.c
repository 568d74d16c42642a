/* Stand-in for ASNative, the Windows library that checks accounts against an Active Directory
 * domain, and for the domain: its accounts are read from the file named by ASNATIVE_ACCOUNTS. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CHARS(s) (s ? (*env)->GetStringUTFChars(env, s, NULL) : "")
#define RELEASE(s, c) if (s) (*env)->ReleaseStringUTFChars(env, s, c)

static int scan(JNIEnv *env, jstring domainName, jstring userName, jstring password, jobject list)
{
	const char *path = getenv("ASNATIVE_ACCOUNTS"), *domain = CHARS(domainName), *user = CHARS(userName), *pass = CHARS(password);
	FILE *file = path ? fopen(path, "r") : NULL;
	char d[256], u[256], p[256];
	int result = 1;
	jclass type = (*env)->FindClass(env, "com/ca/mimenex/edge/webservice/jni/model/DomainUser");
	while (file && fscanf(file, "%255s %255s %255s", d, u, p) == 3) {
		if (*domain && strcasecmp(d, domain))
			continue;
		if (!strcasecmp(u, user) && !strcmp(p, pass))
			result = 0;
		if (list) {
			jobject domainUser = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
			(*env)->CallVoidMethod(env, domainUser, (*env)->GetMethodID(env, type, "setName", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, u));
			(*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z"), domainUser);
		}
	}
	if (file)
		fclose(file);
	RELEASE(domainName, domain);
	RELEASE(userName, user);
	RELEASE(password, pass);
	return result;
}

JNIEXPORT jint JNICALL Java_com_ca_mimenex_edge_app_base_jni_BaseWSJNI_validate(JNIEnv *env, jclass cls,
		jstring userName, jstring domain, jstring password)
{
	return scan(env, domain, userName, password, NULL);
}

JNIEXPORT jlong JNICALL Java_com_ca_mimenex_edge_app_base_jni_BaseWSJNI_getAllDomainUsers(JNIEnv *env, jclass cls,
		jstring domainName, jstring dcName, jstring userName, jstring password, jobject userList)
{
	if (!domainName || !(*env)->GetStringLength(env, domainName) || scan(env, domainName, userName, password, NULL))
		return 1;
	scan(env, domainName, NULL, NULL, userList);
	return 0;
}
