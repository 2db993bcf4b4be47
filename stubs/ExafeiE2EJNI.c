/*
 * Stand-in for the vendor's native library libExafeiE2EJNI, which can't be had here, written from
 * its Java callers (kr.co.zalvara.exafe.ie2e.ExafeiE2EJNI) on OpenSSL's libcrypto. It holds a PEM
 * private key that belongs to a PEM certificate, and decrypts Base64 text of RSA PKCS#1 v1.5
 * ciphertext made with that certificate. Failures throw java.lang.Exception.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

static EVP_PKEY *heldKey = NULL;

static void throwException(JNIEnv *env, const char *message, const char *detail)
{
	char text[1024];

	snprintf(text, sizeof(text), "%s%s", message, detail);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), text);
}

JNIEXPORT jint JNICALL Java_kr_co_zalvara_exafe_ie2e_ExafeiE2EJNI_InitCertEnv(JNIEnv *env, jobject self,
	jstring jKeyFile, jstring jCertFile, jstring jKeyCode)
{
	const char *keyFile = (*env)->GetStringUTFChars(env, jKeyFile, NULL);
	const char *certFile = (*env)->GetStringUTFChars(env, jCertFile, NULL);
	const char *keyCode = (*env)->GetStringUTFChars(env, jKeyCode, NULL);
	const char *error = NULL, *path = keyFile;
	EVP_PKEY *key = NULL;
	X509 *cert = NULL;
	FILE *fp;

	if ((fp = fopen(keyFile, "r")) == NULL)
		error = "Cannot read key file: ";
	else
	{
		key = PEM_read_PrivateKey(fp, NULL, NULL, (void *) keyCode);
		fclose(fp);
		if (key == NULL)
			error = "Wrong key code, or no PEM private key in: ";
	}

	if (error == NULL)
	{
		path = certFile;
		if ((fp = fopen(certFile, "r")) == NULL)
			error = "Cannot read certificate file: ";
		else
		{
			cert = PEM_read_X509(fp, NULL, NULL, NULL);
			fclose(fp);
			if (cert == NULL)
				error = "No PEM certificate in: ";
			else if (X509_check_private_key(cert, key) != 1)
				error = "The key does not belong to the certificate: ";
		}
	}

	if (error != NULL)
	{
		throwException(env, error, path);
		EVP_PKEY_free(key);
	}
	else
	{
		EVP_PKEY_free(heldKey);
		heldKey = key;
	}

	X509_free(cert);
	(*env)->ReleaseStringUTFChars(env, jKeyFile, keyFile);
	(*env)->ReleaseStringUTFChars(env, jCertFile, certFile);
	(*env)->ReleaseStringUTFChars(env, jKeyCode, keyCode);

	return error == NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_kr_co_zalvara_exafe_ie2e_ExafeiE2EJNI_TermCertEnv(JNIEnv *env, jobject self)
{
	EVP_PKEY_free(heldKey);
	heldKey = NULL;

	return 0;
}

JNIEXPORT jstring JNICALL Java_kr_co_zalvara_exafe_ie2e_ExafeiE2EJNI_DecryptionRequestData(JNIEnv *env, jobject self,
	jstring jCipherText)
{
	const char *cipherText;
	size_t cipherLen;
	unsigned char *data, *plain;
	int dataLen, tailLen;
	size_t plainLen;
	EVP_ENCODE_CTX *decoder;
	EVP_PKEY_CTX *ctx;
	jstring result = NULL;

	if (heldKey == NULL)
	{
		throwException(env, "No key is held: InitCert has not succeeded", "");
		return NULL;
	}

	cipherText = (*env)->GetStringUTFChars(env, jCipherText, NULL);
	cipherLen = strlen(cipherText);
	data = malloc(cipherLen + 1);
	plainLen = EVP_PKEY_get_size(heldKey);
	plain = malloc(plainLen);
	decoder = EVP_ENCODE_CTX_new();
	ctx = EVP_PKEY_CTX_new(heldKey, NULL);
	EVP_DecodeInit(decoder);

	if (EVP_DecodeUpdate(decoder, data, &dataLen, (const unsigned char *) cipherText, cipherLen) < 0
		|| EVP_DecodeFinal(decoder, data + dataLen, &tailLen) < 0)
	{
		throwException(env, "CipherText is not Base64", "");
	}
	else
	{
		EVP_PKEY_decrypt_init(ctx);
		EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING);
		// OpenSSL 3.2 and later hand back random bytes for a bad padding unless this is off.
		EVP_PKEY_CTX_ctrl_str(ctx, "rsa_pkcs1_implicit_rejection", "0");

		if (EVP_PKEY_decrypt(ctx, plain, &plainLen, data, dataLen + tailLen) <= 0)
		{
			throwException(env, "Decryption failed", "");
		}
		else
		{
			jclass stringClass = (*env)->FindClass(env, "java/lang/String");
			jbyteArray bytes = (*env)->NewByteArray(env, plainLen);

			(*env)->SetByteArrayRegion(env, bytes, 0, plainLen, (const jbyte *) plain);
			result = (*env)->NewObject(env, stringClass,
				(*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V"),
				bytes, (*env)->NewStringUTF(env, "UTF-8"));
		}
	}

	EVP_PKEY_CTX_free(ctx);
	EVP_ENCODE_CTX_free(decoder);
	free(plain);
	free(data);
	(*env)->ReleaseStringUTFChars(env, jCipherText, cipherText);

	return result;
}

JNIEXPORT jstring JNICALL Java_kr_co_zalvara_exafe_ie2e_ExafeiE2EJNI_E2EGetVersion(JNIEnv *env, jobject self)
{
	char version[256];

	snprintf(version, sizeof(version), "ExafeiE2EJNI stand-in on %s", OpenSSL_version(OPENSSL_VERSION));

	return (*env)->NewStringUTF(env, version);
}
