/*
 * Stand-in for the card reader and its native driver libNonCardReader_zz. It opens no serial port
 * and speaks no reader protocol: the port name is a folder that stands for the reader, and the
 * files in it (sam, text, photo, finger, uid, cpu, mifare) are what the reader holds. What the
 * reader keeps between calls (a powered CPU card, the Mifare sector opened by a key) is kept here
 * for each port while the process runs. It does not decode WLT photos.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define SW3_OK 0x00
#define SW3_WRONG 0x01
#define FIND_CARD_TIMEOUT 0x03
#define PARAM_INVALID (-100)
#define PORT_OPEN_FAIL (-101)

#define MAX_FILE 4096
#define READERS 16

/* what each reader keeps between calls */
static struct reader {
	char port[256];
	int powered;
	int sector;
} readers[READERS];
static int nextReader;

static struct reader *state(const char *port) {
	int i;
	for (i = 0; i < READERS; i++)
		if (strcmp(readers[i].port, port) == 0)
			return &readers[i];
	i = nextReader++ % READERS;
	snprintf(readers[i].port, sizeof readers[i].port, "%s", port);
	readers[i].powered = 0;
	readers[i].sector = -1;
	return &readers[i];
}

/* writes msg, ending in NUL, into the caller's error buffer and returns code */
static int fail(JNIEnv *env, jbyteArray err, int code, const char *msg) {
	if (err != NULL) {
		jsize cap = (*env)->GetArrayLength(env, err);
		jsize n = (jsize) strlen(msg) + 1;
		if (n > cap)
			n = cap;
		if (n > 0) {
			(*env)->SetByteArrayRegion(env, err, 0, n - 1, (const jbyte *) msg);
			(*env)->SetByteArrayRegion(env, err, n - 1, 1, (const jbyte *) "");
		}
	}
	return code;
}

/* checks the port name and opens the reader's folder: 0, or the code to return */
static int openPort(JNIEnv *env, jstring port, jbyteArray err, char *path) {
	struct stat st;
	const char *s;
	if (port == NULL)
		return fail(env, err, PARAM_INVALID, "invalid parameter");
	s = (*env)->GetStringUTFChars(env, port, NULL);
	snprintf(path, 256, "%s", s);
	(*env)->ReleaseStringUTFChars(env, port, s);
	if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode))
		return fail(env, err, PORT_OPEN_FAIL, "port open failed");
	return 0;
}

/* reads a file of the reader's folder into buf: its length, or -1 when it is absent */
static int load(const char *path, const char *name, unsigned char *buf) {
	char file[300];
	FILE *f;
	int n;
	snprintf(file, sizeof file, "%s/%s", path, name);
	if ((f = fopen(file, "rb")) == NULL)
		return -1;
	n = (int) fread(buf, 1, MAX_FILE, f);
	fclose(f);
	return n;
}

static void save(const char *path, const char *name, const unsigned char *buf, int len) {
	char file[300];
	FILE *f;
	snprintf(file, sizeof file, "%s/%s", path, name);
	if ((f = fopen(file, "wb")) != NULL) {
		fwrite(buf, 1, len, f);
		fclose(f);
	}
}

/* copies len bytes into a caller's buffer; 0, or ERR_PARAM_INVALID when it is null or too short */
static int give(JNIEnv *env, jbyteArray dst, const unsigned char *src, int len, jbyteArray err) {
	if (dst == NULL || (*env)->GetArrayLength(env, dst) < len)
		return fail(env, err, PARAM_INVALID, "buffer too short");
	(*env)->SetByteArrayRegion(env, dst, 0, len, (const jbyte *) src);
	return 0;
}

/* opens the port and loads one of its files: 0, or the code to return (absent when it is missing) */
static int openFile(JNIEnv *env, jstring port, jbyteArray err, char *path, const char *name, int absent,
		unsigned char *buf, int *len) {
	int ret = openPort(env, port, err, path);
	if (ret != 0)
		return ret;
	if ((*len = load(path, name, buf)) < 0)
		return fail(env, err, absent, absent == SW3_WRONG ? "no SAM module" : "no card found");
	return 0;
}

static int sam(JNIEnv *env, jstring port, jbyteArray err, char *path, unsigned char *buf, int *len) {
	return openFile(env, port, err, path, "sam", SW3_WRONG, buf, len);
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_GetSAMVersion(JNIEnv *env, jclass c, jstring port,
		jint baud, jbyteArray version, jbyteArray err) {
	static const char text[] = "SAM stand-in 1.0";
	char path[256];
	unsigned char buf[MAX_FILE];
	int len, ret = sam(env, port, err, path, buf, &len);
	return ret != 0 ? ret : give(env, version, (const unsigned char *) text, sizeof text, err);
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_ResetSAM(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyteArray err) {
	char path[256];
	unsigned char buf[MAX_FILE];
	int len;
	return sam(env, port, err, path, buf, &len);
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_GetSAMStatus(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyteArray err) {
	return Java_com_zz_api_CardDriverAPI_ResetSAM(env, c, port, baud, err);
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_GetSAMID(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyteArray id, jbyteArray err) {
	char path[256];
	unsigned char buf[MAX_FILE];
	int len, ret = sam(env, port, err, path, buf, &len);
	return ret != 0 ? ret : give(env, id, buf, len, err);
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_GetSAMIDToStr(JNIEnv *env, jclass c, jstring port,
		jint baud, jbyteArray str, jbyteArray err) {
	char path[256], hex[2 * MAX_FILE + 1];
	unsigned char buf[MAX_FILE];
	int i, len, ret = sam(env, port, err, path, buf, &len);
	if (ret != 0)
		return ret;
	for (i = 0; i < len; i++)
		sprintf(hex + 2 * i, "%02X", buf[i]);
	hex[2 * len] = '\0';
	return give(env, str, (const unsigned char *) hex, 2 * len + 1, err);
}

/* copies len bytes into a buffer and sets its int length */
static int hand(JNIEnv *env, jbyteArray dst, jintArray dstLen, const unsigned char *src, jint len, jbyteArray err) {
	int ret;
	if (dstLen == NULL)
		return fail(env, err, PARAM_INVALID, "invalid parameter");
	if ((ret = give(env, dst, src, len, err)) != 0)
		return ret;
	(*env)->SetIntArrayRegion(env, dstLen, 0, 1, &len);
	return 0;
}

/* copies a file of the card into a buffer and sets its length; an absent file gives length 0 */
static int readPart(JNIEnv *env, const char *path, const char *name, jbyteArray dst, jintArray dstLen,
		jbyteArray err) {
	unsigned char buf[MAX_FILE];
	jint len = load(path, name, buf);
	return hand(env, dst, dstLen, buf, len < 0 ? 0 : len, err);
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_ReadBaseFPMsg(JNIEnv *env, jclass c, jstring port,
		jint baud, jboolean withFP, jint timeOut, jbyteArray text, jintArray textLen, jbyteArray photo,
		jintArray photoLen, jbyteArray fp, jintArray fpLen, jbyteArray err) {
	char path[256];
	unsigned char buf[MAX_FILE];
	jint zero = 0;
	int len, ret = openFile(env, port, err, path, "text", FIND_CARD_TIMEOUT, buf, &len);
	if (ret != 0 || (ret = hand(env, text, textLen, buf, len, err)) != 0
			|| (ret = readPart(env, path, "photo", photo, photoLen, err)) != 0)
		return ret;
	if (withFP)
		return readPart(env, path, "finger", fp, fpLen, err);
	if (fpLen != NULL)
		(*env)->SetIntArrayRegion(env, fpLen, 0, 1, &zero);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_GetIDCardUid(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyteArray uid, jbyteArray err) {
	char path[256];
	unsigned char buf[MAX_FILE];
	int len, ret = openFile(env, port, err, path, "uid", FIND_CARD_TIMEOUT, buf, &len);
	return ret != 0 ? ret : give(env, uid, buf, len, err);
}

/* copies len bytes into a buffer and sets its short length */
static int answer(JNIEnv *env, jbyteArray dst, jshortArray dstLen, const unsigned char *src, jshort len,
		jbyteArray err) {
	int ret;
	if (dstLen == NULL)
		return fail(env, err, PARAM_INVALID, "invalid parameter");
	if ((ret = give(env, dst, src, len, err)) != 0)
		return ret;
	(*env)->SetShortArrayRegion(env, dstLen, 0, 1, &len);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_PowerOn(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyteArray atr, jshortArray atrLen, jbyteArray err) {
	char path[256];
	unsigned char buf[MAX_FILE];
	int len, ret = openFile(env, port, err, path, "cpu", FIND_CARD_TIMEOUT, buf, &len);
	if (ret == 0 && (ret = answer(env, atr, atrLen, buf, (jshort) len, err)) == 0)
		state(path)->powered = 1;
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_PowerOff(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyteArray err) {
	char path[256];
	int ret = openPort(env, port, err, path);
	if (ret == 0)
		state(path)->powered = 0;
	return ret;
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_ExecApduCmd(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyteArray cmd, jshort cmdLen, jbyteArray rep, jshortArray repLen, jbyteArray err) {
	char path[256];
	unsigned char apdu[5] = { 0 }, out[258];
	int n = 0, ret = openPort(env, port, err, path);
	if (ret != 0)
		return ret;
	if (cmd == NULL || cmdLen < 4 || cmdLen > (*env)->GetArrayLength(env, cmd))
		return fail(env, err, PARAM_INVALID, "invalid command");
	if (!state(path)->powered)
		return fail(env, err, SW3_WRONG, "card not powered");
	(*env)->GetByteArrayRegion(env, cmd, 0, cmdLen < 5 ? cmdLen : 5, (jbyte *) apdu);
	if (apdu[1] == 0x84) {
		static int seeded;
		int want = cmdLen >= 5 ? apdu[4] : 8;
		if (!seeded++)
			srand((unsigned int) time(NULL));
		for (; n < want; n++)
			out[n] = (unsigned char) rand();
	}
	out[n++] = apdu[1] == 0x84 || apdu[1] == 0xA4 ? 0x90 : 0x6D;
	out[n++] = 0x00;
	return answer(env, rep, repLen, out, (jshort) n, err);
}

/* opens the Mifare card of the port: 0, or the code to return */
static int mifare(JNIEnv *env, jstring port, jbyteArray err, char *path, unsigned char *card) {
	int len, ret = openFile(env, port, err, path, "mifare", FIND_CARD_TIMEOUT, card, &len);
	return ret == 0 && len < 1024 ? fail(env, err, FIND_CARD_TIMEOUT, "no card found") : ret;
}

/* also checks the block number and that its sector is open */
static int block(JNIEnv *env, jstring port, jbyte blockNo, jbyteArray err, char *path, unsigned char *card) {
	int ret, no = blockNo & 0xFF;
	if (no > 63)
		return fail(env, err, PARAM_INVALID, "invalid block");
	if ((ret = mifare(env, port, err, path, card)) != 0)
		return ret;
	if (state(path)->sector != no / 4)
		return fail(env, err, SW3_WRONG, "sector not authenticated");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_CardActive(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyteArray uid, jshortArray uidLen, jbyteArray err) {
	char path[256];
	unsigned char card[MAX_FILE];
	int ret = mifare(env, port, err, path, card);
	if (ret != 0)
		return ret;
	state(path)->sector = -1;
	return answer(env, uid, uidLen, card, 4, err);
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_AuthSecretKey(JNIEnv *env, jclass c, jstring port,
		jint baud, jbyte keyType, jbyte blockNo, jbyteArray key, jbyteArray err) {
	char path[256];
	unsigned char card[MAX_FILE], given[6];
	int ret, no = blockNo & 0xFF;
	if (no > 63 || key == NULL || (*env)->GetArrayLength(env, key) < 6)
		return fail(env, err, PARAM_INVALID, "invalid parameter");
	if ((ret = mifare(env, port, err, path, card)) != 0)
		return ret;
	(*env)->GetByteArrayRegion(env, key, 0, 6, (jbyte *) given);
	state(path)->sector = -1;
	if (memcmp(given, card + (no / 4 * 4 + 3) * 16 + (keyType == 0 ? 0 : 10), 6) != 0)
		return fail(env, err, SW3_WRONG, "wrong key");
	state(path)->sector = no / 4;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_ReadBlock(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyte blockNo, jbyteArray data, jbyteArray err) {
	char path[256];
	unsigned char card[MAX_FILE];
	int ret = block(env, port, blockNo, err, path, card);
	return ret != 0 ? ret : give(env, data, card + (blockNo & 0xFF) * 16, 16, err);
}

/* writes 16 bytes to a block of the card */
static int store(JNIEnv *env, jstring port, jbyte blockNo, const unsigned char *data, jbyteArray err) {
	char path[256];
	unsigned char card[MAX_FILE];
	int ret = block(env, port, blockNo, err, path, card);
	if (ret != 0)
		return ret;
	memcpy(card + (blockNo & 0xFF) * 16, data, 16);
	save(path, "mifare", card, 1024);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_WriteBlock(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyte blockNo, jbyteArray data, jbyteArray err) {
	unsigned char buf[16];
	if (data == NULL || (*env)->GetArrayLength(env, data) < 16)
		return fail(env, err, PARAM_INVALID, "invalid parameter");
	(*env)->GetByteArrayRegion(env, data, 0, 16, (jbyte *) buf);
	return store(env, port, blockNo, buf, err);
}

/* writes a value block: the value, its inverse, the value, then the address four times */
static int putValue(JNIEnv *env, jstring port, jbyte blockNo, unsigned int value, jbyteArray err) {
	unsigned char buf[16];
	int i;
	for (i = 0; i < 4; i++) {
		buf[i] = buf[i + 8] = (unsigned char) (value >> (8 * i));
		buf[i + 4] = (unsigned char) ~buf[i];
	}
	buf[12] = buf[14] = (unsigned char) blockNo;
	buf[13] = buf[15] = (unsigned char) ~blockNo;
	return store(env, port, blockNo, buf, err);
}

/* the 4 bytes at b as a value, low byte first */
static unsigned int le32(const unsigned char *b) {
	return b[0] | b[1] << 8 | b[2] << 16 | (unsigned int) b[3] << 24;
}

/* reads a value block: 0 and the value, or the code to return */
static int getValue(JNIEnv *env, jstring port, jbyte blockNo, unsigned int *value, jbyteArray err) {
	char path[256];
	unsigned char card[MAX_FILE], *b;
	int i, ret = block(env, port, blockNo, err, path, card);
	if (ret != 0)
		return ret;
	b = card + (blockNo & 0xFF) * 16;
	for (i = 0; i < 4; i++)
		if (b[i] != b[i + 8] || (unsigned char) ~b[i] != b[i + 4])
			return fail(env, err, SW3_WRONG, "not a value block");
	if (b[12] != b[14] || b[13] != b[15] || (unsigned char) ~b[12] != b[13])
		return fail(env, err, SW3_WRONG, "not a value block");
	*value = le32(b);
	return 0;
}

/* reads the caller's 4 value bytes */
static int takeValue(JNIEnv *env, jbyteArray val, unsigned int *value, jbyteArray err) {
	unsigned char b[4];
	if (val == NULL || (*env)->GetArrayLength(env, val) < 4)
		return fail(env, err, PARAM_INVALID, "invalid parameter");
	(*env)->GetByteArrayRegion(env, val, 0, 4, (jbyte *) b);
	*value = le32(b);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_InitWallet(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyte blockNo, jbyteArray val, jbyteArray err) {
	unsigned int value;
	int ret = takeValue(env, val, &value, err);
	return ret != 0 ? ret : putValue(env, port, blockNo, value, err);
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_ReadWallet(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyte blockNo, jbyteArray val, jbyteArray err) {
	unsigned int value;
	unsigned char b[4];
	int i, ret = getValue(env, port, blockNo, &value, err);
	if (ret != 0)
		return ret;
	for (i = 0; i < 4; i++)
		b[i] = (unsigned char) (value >> (8 * i));
	return give(env, val, b, 4, err);
}

/* adds sign times the caller's value to the wallet */
static int change(JNIEnv *env, jstring port, jbyte blockNo, jbyteArray val, int sign, jbyteArray err) {
	unsigned int value, by;
	int ret = takeValue(env, val, &by, err);
	if (ret == 0)
		ret = getValue(env, port, blockNo, &value, err);
	return ret != 0 ? ret : putValue(env, port, blockNo, sign > 0 ? value + by : value - by, err);
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_AddWallet(JNIEnv *env, jclass c, jstring port, jint baud,
		jbyte blockNo, jbyteArray val, jbyteArray err) {
	return change(env, port, blockNo, val, 1, err);
}

JNIEXPORT jint JNICALL Java_com_zz_api_CardDriverAPI_MinusWallet(JNIEnv *env, jclass c, jstring port,
		jint baud, jbyte blockNo, jbyteArray val, jbyteArray err) {
	return change(env, port, blockNo, val, -1, err);
}

/* fills the whole BGR buffer by repeating the WLT bytes; -1 when they are all zero (no photo) */
JNIEXPORT jint JNICALL Java_com_zz_photo_Wlt2BmpAPI_wlt2bmp(JNIEnv *env, jclass c, jbyteArray wlt,
		jbyteArray bgr) {
	jsize n, size, i;
	jbyte *in, *out;
	int any = 0;
	if (wlt == NULL || bgr == NULL || (n = (*env)->GetArrayLength(env, wlt)) == 0)
		return -1;
	size = (*env)->GetArrayLength(env, bgr);
	in = (*env)->GetByteArrayElements(env, wlt, NULL);
	for (i = 0; i < n; i++)
		any |= in[i];
	if (any) {
		out = (*env)->GetByteArrayElements(env, bgr, NULL);
		for (i = 0; i < size; i++)
			out[i] = in[i % n];
		(*env)->ReleaseByteArrayElements(env, bgr, out, 0);
	}
	(*env)->ReleaseByteArrayElements(env, wlt, in, JNI_ABORT);
	return any ? 0 : -1;
}
