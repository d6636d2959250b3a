/*
 * Stand-in for libRSIOSNet.so, the network video recorder's (DVR's) native client SDK behind
 * com.dallatia.rxcam.MobileAPI. Neither the device nor its SDK can be had here, so this is a plain
 * stand-in device that computes every answer from what it is asked.
 *
 * The stand-in device:
 * - one model answers at every address (ip + port): NCH = 8 channels (0-based), device type 2;
 * - one user, "admin", whose first password is "000000" (ApplicationAttr.DefaultPassword); login
 *   answers 101 success, 103 no such user, 104 wrong password, 105 failure (port not 1..65535);
 * - the password and channel parameters it is given are kept per address for the life of the
 *   process;
 * - its recordings follow one fixed daily schedule (SCHEDULE, cut at every full hour as a recorder
 *   cuts its files) on every day before today, on every channel; the recorder's clock is this
 *   machine's local time; month and day searches are computed from it;
 * - a stream is 10 frames a second of one solid colour per channel, its sound a tone per channel
 *   (PCM mono 16-bit 8 kHz), handed out in chunks of 800 bytes while the stream is not muted;
 * - its recording file (.264) is its own format: a 24-byte header ("RXCAMREC", version 1, colour,
 *   frames a second, PCM bytes a frame; little-endian) and one record a frame (recorder time in
 *   microseconds as UTC since 1970, 8 bytes, then the frame's PCM), which its local player reads;
 * - its snapshots are 176x144 PNGs of the channel's colour.
 *
 * Java fields set or read by name (JNI GetFieldID):
 * - network.SearchChannelObject (built with its ()V constructor): int type (1 normal, 2 alarm,
 *   4 motion, 8 I/O), int startHour, int startMin, int startSec, int endHour, int endMin, int endSec
 * - network.ChannelParam: byte[] channelName, byte channelResolution, int channelBitrate,
 *   byte channelfps, byte channelaudio (list indices)
 * - network.UserRightParam: int UserPreview, UserPlayBack, UserPtzControl, UserBackup;
 *   long PreviewChannel, PlayBackChannel, PtzControlChannel, BackupChannel (bit n = channel n),
 *   long UserSetRight
 * - network.DeviceProperty: no caller reads a field; int channelNum and int deviceType are set
 *   when the class declares them.
 * Callbacks go to the static MobileAPI.update(IIIII)V, requestRender(II)V, initAudio(III)V and
 * write([BII)V from one native worker thread, DELAY_US after the call that caused them:
 * update(kind, code, 0, dvrId, channel) (0 login, 1 live, 2 playback, 1001/1002 searches, 9999 end
 * of a local file), requestRender(dvrId, channel) per frame ((0, 0) for the local player).
 * A speed change (playFF, localPlayFF) also ends a pause, as both players expect.
 * ptzControl's arguments after the channel are (command, preset, speed, flag), as PTZController
 * sends them; the last command of each channel is kept (with a count of the commands taken).
 * One function is not an SDK call: LiveActivityTest.device(dvrId, channel) reads back what the
 * device holds for a channel (its live stream, stream type, sound, recording, PTZ), for tests.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/time.h>

#define NCH 8
#define DEVICE_TYPE 2
#define FPS 10
#define TICK_US (1000000 / FPS)
#define DELAY_US 50000
#define PCM_RATE 8000
#define FRAME_PCM (PCM_RATE * 2 / FPS)
#define CHUNK 800
#define REC_HDR 24
#define REC_SIZE (8 + FRAME_PCM)
#define SNAP_W 176
#define SNAP_H 144
#define MAXDEV 64
#define MAXSES 256
#define MAXSTREAM 64

enum { EV_UPDATE, EV_RENDER, EV_AINIT, EV_WRITE };
enum { LIVE = 1, PLAY = 2 };

typedef struct { int from, to, type; } Span;	/* seconds of the day, inclusive */

static const Span SCHEDULE[] = {
	{ 0, 6 * 3600 - 1, 1 },
	{ 6 * 3600, 6 * 3600 + 15 * 60 - 1, 4 },
	{ 6 * 3600 + 15 * 60, 8 * 3600 - 1, 1 },
	{ 8 * 3600, 8 * 3600 + 10 * 60 - 1, 8 },
	{ 8 * 3600 + 10 * 60, 12 * 3600 - 1, 1 },
	{ 12 * 3600, 12 * 3600 + 5 * 60 - 1, 2 },
	{ 12 * 3600 + 5 * 60, 18 * 3600 - 1, 1 },
	{ 18 * 3600, 18 * 3600 + 30 * 60 - 1, 4 },
	{ 18 * 3600 + 30 * 60, 22 * 3600 - 1, 1 },
};

static const uint32_t COLOUR[NCH] = {
	0x3060C0, 0xC03030, 0x30A040, 0xC0A020, 0x8040C0, 0x20A0B0, 0xD06020, 0x607080
};

typedef struct { char name[33]; int len; jbyte res, fps, audio; jint bitrate; } Chan;
typedef struct { int cmd, preset, speed, flag, n; } Ptz;
typedef struct { char addr[330]; char password[64]; Chan ch[NCH]; Ptz ptz[NCH]; } Device;
typedef struct {
	int used, id, logged;
	Device *dev;
	int searched, sch, sy, sm, sd, smask;	/* last searchDay */
} Session;
typedef struct {
	int used, kind, id, ch, type, paused, muted, ainit, speed, slow, ended, end, fresh, drawn;
	int64_t base, off, t;	/* PLAY: day start and position (us); t: time of the last frame */
	unsigned phase;
	FILE *rec;
} Stream;
typedef struct Event {
	struct Event *next;
	int64_t due;
	int kind, id, ch, a[5], len;
	unsigned char *data;
} Event;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jclass cls;
static jmethodID midUpdate, midRender, midInitAudio, midWrite;
static Device devices[MAXDEV];
static int ndevices;
static Session sessions[MAXSES];
static Stream streams[MAXSTREAM];
static Event *queue, **qtail = &queue;
static int initCount, mediaMode, glReady, capturing, focusView;
static char p2pDir[512];
static struct {
	FILE *f;
	long n, idx;
	int paused, muted, ainit, speed, slow, ended;
	uint32_t rgb;
	int64_t first, last, t;
} lp;

/* ---- time ---- */

static int64_t mono_us(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (int64_t)ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

/* The recorder's clock (local time here) read as UTC, in microseconds. */
static int64_t wall_us(void)
{
	struct timeval tv;
	struct tm tm;
	gettimeofday(&tv, NULL);
	localtime_r(&tv.tv_sec, &tm);
	return (int64_t)timegm(&tm) * 1000000 + tv.tv_usec;
}

static int64_t day_us(int y, int m, int d)
{
	struct tm tm = { 0 };
	tm.tm_year = y - 1900;
	tm.tm_mon = m - 1;
	tm.tm_mday = d;
	return (int64_t)timegm(&tm) * 1000000;
}

static int month_days(int y, int m)
{
	static const int n[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	if (m == 2 && ((y % 4 == 0 && y % 100 != 0) || y % 400 == 0))
		return 29;
	return n[m - 1];
}

/* Days that have recordings: valid dates before today. */
static int recorded_day(int y, int m, int d)
{
	time_t now = time(NULL);
	struct tm tm;
	localtime_r(&now, &tm);
	if (m < 1 || m > 12 || d < 1 || d > month_days(y, m))
		return 0;
	return y * 10000 + m * 100 + d < (tm.tm_year + 1900) * 10000 + (tm.tm_mon + 1) * 100 + tm.tm_mday;
}

/* The day's recorded spans of the types in mask, cut at every full hour, sorted by start. */
static int day_spans(int mask, Span *out)
{
	int n = 0;
	for (size_t i = 0; i < sizeof SCHEDULE / sizeof SCHEDULE[0]; i++) {
		if (!(SCHEDULE[i].type & mask))
			continue;
		for (int s = SCHEDULE[i].from; s <= SCHEDULE[i].to; s = (s / 3600 + 1) * 3600) {
			int e = (s / 3600 + 1) * 3600 - 1;
			out[n].from = s;
			out[n].to = e < SCHEDULE[i].to ? e : SCHEDULE[i].to;
			out[n++].type = SCHEDULE[i].type;
		}
	}
	return n;
}

/* Moves *off (us into the day) out of a gap to the next recorded second; 0 past end or data. */
static int play_locate(int64_t *off, int end)
{
	Span sp[64];
	int n = day_spans(15, sp), sec = (int)(*off / 1000000);
	for (int i = 0; i < n; i++) {
		if (sp[i].to < sec)
			continue;
		if (sp[i].from > sec) {
			sec = sp[i].from;
			*off = (int64_t)sec * 1000000;
		}
		return sec <= end;
	}
	return 0;
}

/* ---- events, delivered by the worker thread ---- */

static Event *push(int kind, int id, int ch, int a0, int a1, int a2, int a3, int a4)
{
	Event *e = calloc(1, sizeof *e);
	e->due = mono_us() + DELAY_US;
	e->kind = kind;
	e->id = id;
	e->ch = ch;
	e->a[0] = a0; e->a[1] = a1; e->a[2] = a2; e->a[3] = a3; e->a[4] = a4;
	*qtail = e;
	qtail = &e->next;
	return e;
}

/* Drops the queued sound (and frames unless soundOnly) of a stream; of all when id < 0. */
static void purge(int id, int ch, int soundOnly)
{
	Event **p = &queue;
	while (*p) {
		Event *e = *p;
		if ((e->kind == EV_WRITE || (!soundOnly && e->kind == EV_RENDER))
				&& (id < 0 || (e->id == id && e->ch == ch))) {
			*p = e->next;
			free(e->data);
			free(e);
		} else
			p = &e->next;
	}
	qtail = p;
}

static void sound(int id, int ch, int *ainit, const unsigned char *pcm)
{
	if (!*ainit) {
		/* AudioPlayer.init reads its first argument as the sample rate: 8000 Hz, mono, 16 bit. */
		push(EV_AINIT, id, ch, PCM_RATE, 1, 16, 0, 0);
		*ainit = 1;
	}
	for (int o = 0; o < FRAME_PCM; o += CHUNK) {
		Event *e = push(EV_WRITE, id, ch, 0, 0, 0, 0, 0);
		e->data = malloc(CHUNK);
		memcpy(e->data, pcm + o, CHUNK);
		e->len = CHUNK;
	}
}

static void deliver(JNIEnv *env, Event *e)
{
	jbyteArray b;
	switch (e->kind) {
	case EV_UPDATE:
		(*env)->CallStaticVoidMethod(env, cls, midUpdate, e->a[0], e->a[1], e->a[2], e->a[3], e->a[4]);
		break;
	case EV_RENDER:
		(*env)->CallStaticVoidMethod(env, cls, midRender, e->a[0], e->a[1]);
		break;
	case EV_AINIT:
		(*env)->CallStaticVoidMethod(env, cls, midInitAudio, e->a[0], e->a[1], e->a[2]);
		break;
	case EV_WRITE:
		b = (*env)->NewByteArray(env, e->len);
		(*env)->SetByteArrayRegion(env, b, 0, e->len, (jbyte *)e->data);
		(*env)->CallStaticVoidMethod(env, cls, midWrite, b, 0, e->len);
		(*env)->DeleteLocalRef(env, b);
		break;
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* ---- streams ---- */

static void put32(unsigned char *b, uint32_t v) { for (int i = 0; i < 4; i++) b[i] = v >> (8 * i); }
static void put64(unsigned char *b, uint64_t v) { for (int i = 0; i < 8; i++) b[i] = v >> (8 * i); }
static uint32_t get32(const unsigned char *b) { uint32_t v = 0; for (int i = 3; i >= 0; i--) v = v << 8 | b[i]; return v; }
static uint64_t get64(const unsigned char *b) { uint64_t v = 0; for (int i = 7; i >= 0; i--) v = v << 8 | b[i]; return v; }

/* One frame's sound: a triangle tone whose pitch tells the channel. */
static void tone(unsigned char *pcm, unsigned *phase, int ch)
{
	int period = PCM_RATE / (300 + 100 * ch);
	for (int i = 0; i < FRAME_PCM / 2; i++, (*phase)++) {
		int p = *phase % period;
		int v = (p < period / 2 ? p : period - p) * 12000 / period - 3000;
		pcm[2 * i] = v & 0xff;
		pcm[2 * i + 1] = (v >> 8) & 0xff;
	}
}

/* Frames due this tick at a speed: 2..16 fast, -2..-16 slow, else normal. */
static int frames_due(int speed, int *slow)
{
	if (speed >= 2)
		return speed;
	if (speed <= -2) {
		if (++*slow < -speed)
			return 0;
		*slow = 0;
	}
	return 1;
}

static void frame(Stream *s)
{
	unsigned char pcm[FRAME_PCM], t[8];
	tone(pcm, &s->phase, s->ch);
	if (s->rec) {
		put64(t, (uint64_t)s->t);
		fwrite(t, 1, 8, s->rec);
		fwrite(pcm, 1, FRAME_PCM, s->rec);
	}
	push(EV_RENDER, s->id, s->ch, s->id, s->ch, 0, 0, 0);
	if (!s->muted)
		sound(s->id, s->ch, &s->ainit, pcm);
}

static Stream *find_stream(int kind, int id, int ch)
{
	for (int i = 0; i < MAXSTREAM; i++)
		if (streams[i].used && (!kind || streams[i].kind == kind) && streams[i].id == id && streams[i].ch == ch)
			return &streams[i];
	return NULL;
}

static void end_stream(Stream *s)
{
	if (s->rec)
		fclose(s->rec);
	purge(s->id, s->ch, 0);
	memset(s, 0, sizeof *s);
}

static Stream *new_stream(int kind, int id, int ch)
{
	Stream *s = find_stream(kind, id, ch);
	if (s)
		end_stream(s);
	for (int i = 0; i < MAXSTREAM && !s; i++)
		if (!streams[i].used)
			s = &streams[i];
	if (!s)
		return NULL;
	s->used = 1;
	s->kind = kind;
	s->id = id;
	s->ch = ch;
	s->muted = 1;
	s->speed = 1;
	return s;
}

static FILE *open_rec(const char *path, int ch)
{
	unsigned char h[REC_HDR];
	FILE *f = fopen(path, "wb");
	if (!f)
		return NULL;
	memcpy(h, "RXCAMREC", 8);
	put32(h + 8, 1);
	put32(h + 12, COLOUR[ch]);
	put32(h + 16, FPS);
	put32(h + 20, FRAME_PCM);
	fwrite(h, 1, REC_HDR, f);
	return f;
}

static int64_t rec_time(long i)
{
	unsigned char b[8];
	fseek(lp.f, REC_HDR + i * (long)REC_SIZE, SEEK_SET);
	return fread(b, 1, 8, lp.f) == 8 ? (int64_t)get64(b) : 0;
}

static void local_close(void)
{
	if (lp.f)
		fclose(lp.f);
	purge(0, 0, 0);
	memset(&lp, 0, sizeof lp);
}

/* Shows record i of the local file, or reports the end of the file once. */
static void local_show(long i)
{
	unsigned char rec[REC_SIZE];
	if (i >= lp.n) {
		if (!lp.ended)
			push(EV_UPDATE, 0, -1, 9999, 0, 0, 0, 0);
		lp.ended = 1;
		lp.idx = lp.n;
		return;
	}
	fseek(lp.f, REC_HDR + i * (long)REC_SIZE, SEEK_SET);
	if (fread(rec, 1, REC_SIZE, lp.f) != REC_SIZE)
		return;
	lp.t = (int64_t)get64(rec);
	lp.idx = i + 1;
	push(EV_RENDER, 0, 0, 0, 0, 0, 0, 0);
	if (!lp.muted)
		sound(0, 0, &lp.ainit, rec + 8);
}

static void tick(void)
{
	for (int i = 0; i < MAXSTREAM; i++) {
		Stream *s = &streams[i];
		int n;
		if (!s->used || s->paused || s->ended || !(n = frames_due(s->speed, &s->slow)))
			continue;
		if (s->kind == LIVE)
			s->t = wall_us();
		else {
			if (!s->fresh)
				s->off += (int64_t)n * TICK_US;
			s->fresh = 0;
			if (!play_locate(&s->off, s->end)) {
				s->ended = 1;
				push(EV_UPDATE, s->id, s->ch, 2, 300, 0, s->id, s->ch);
				continue;
			}
			s->t = s->base + s->off;
		}
		frame(s);
	}
	if (lp.f && !lp.paused && !lp.ended) {
		int n = frames_due(lp.speed, &lp.slow);
		if (n)
			local_show(lp.idx + n - 1);
	}
}

static void *work(void *arg)
{
	JNIEnv *env;
	int64_t next = mono_us();
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
	for (;;) {
		Event *due = NULL, **tail = &due;
		pthread_mutex_lock(&mu);
		int64_t now = mono_us();
		if (now >= next) {
			tick();
			next += TICK_US;
			if (next <= now)
				next = now + TICK_US;
		}
		while (queue && queue->due <= now) {
			*tail = queue;
			tail = &queue->next;
			queue = queue->next;
			*tail = NULL;
		}
		if (!queue)
			qtail = &queue;
		pthread_mutex_unlock(&mu);
		while (due) {
			Event *e = due;
			due = e->next;
			deliver(env, e);
			free(e->data);
			free(e);
		}
		usleep(5000);
	}
	return NULL;
}

/* Every entry point: takes the class and starts the worker on first use; returns locked. */
static void enter(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&mu);
	if (!cls) {
		pthread_t t;
		(*env)->GetJavaVM(env, &vm);
		cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
		midUpdate = (*env)->GetStaticMethodID(env, cls, "update", "(IIIII)V");
		midRender = (*env)->GetStaticMethodID(env, cls, "requestRender", "(II)V");
		midInitAudio = (*env)->GetStaticMethodID(env, cls, "initAudio", "(III)V");
		midWrite = (*env)->GetStaticMethodID(env, cls, "write", "([BII)V");
		pthread_create(&t, NULL, work, NULL);
		pthread_detach(t);
	}
}

#define leave() pthread_mutex_unlock(&mu)
#define FN(type, name) JNIEXPORT type JNICALL Java_com_dallatia_rxcam_MobileAPI_##name

/* ---- sessions and devices ---- */

static Session *session(int id)
{
	for (int i = 0; i < MAXSES; i++)
		if (sessions[i].used && sessions[i].id == id)
			return &sessions[i];
	return NULL;
}

static Session *logged(int id)
{
	Session *s = session(id);
	return s && s->logged ? s : NULL;
}

static Device *device(const char *addr)
{
	Device *d;
	for (int i = 0; i < ndevices; i++)
		if (!strcmp(devices[i].addr, addr))
			return &devices[i];
	if (ndevices == MAXDEV)
		return NULL;
	d = &devices[ndevices++];
	snprintf(d->addr, sizeof d->addr, "%s", addr);
	strcpy(d->password, "000000");
	for (int c = 0; c < NCH; c++) {
		d->ch[c].len = snprintf(d->ch[c].name, sizeof d->ch[c].name, "CH%d", c + 1);
		d->ch[c].res = 0;
		d->ch[c].bitrate = 8;
		d->ch[c].fps = 24;
		d->ch[c].audio = 1;
	}
	return d;
}

static void jstr(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *c;
	buf[0] = 0;
	if (!s || !(c = (*env)->GetStringUTFChars(env, s, NULL)))
		return;
	snprintf(buf, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void set_int(JNIEnv *env, jobject o, const char *name, jint v)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I");
	if (f)
		(*env)->SetIntField(env, o, f, v);
}

static void set_long(JNIEnv *env, jobject o, const char *name, jlong v)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J");
	if (f)
		(*env)->SetLongField(env, o, f, v);
}

/* ---- MobileAPI natives ---- */

static int set(JNIEnv *env, jobject thiz, int *var, int v)
{
	enter(env, thiz);
	*var = v;
	leave();
	return 0;
}

FN(jint, init)(JNIEnv *env, jobject thiz) { return set(env, thiz, &initCount, initCount + 1); }
FN(void, setNativeMediaMode)(JNIEnv *env, jobject thiz, jint mode) { set(env, thiz, &mediaMode, mode); }
FN(void, opengl2Init)(JNIEnv *env, jobject thiz) { set(env, thiz, &glReady, 1); }
FN(void, setFocusedView)(JNIEnv *env, jobject thiz, jint id, jint view) { set(env, thiz, &focusView, view); }
FN(void, snapshotCapture)(JNIEnv *env, jobject thiz) { set(env, thiz, &capturing, 1); }
FN(void, releaseSnapshotCapture)(JNIEnv *env, jobject thiz) { set(env, thiz, &capturing, 0); }

/* The renderer: draws the stream's current frame, one solid colour with nothing to decode. */
FN(void, render)(JNIEnv *env, jobject thiz, jint id, jint ch)
{
	Stream *s;
	enter(env, thiz);
	if (glReady && (s = find_stream(0, id, ch)))
		s->drawn++;
	leave();
}

FN(jint, login)(JNIEnv *env, jobject thiz, jobjectArray info, jint id, jint reserved)
{
	char f[4][160], addr[330], *end;
	Session *s = NULL;
	Device *d;
	long port;
	int code;
	enter(env, thiz);
	for (int i = 0; i < 4; i++) {
		jobject o = info && i < (*env)->GetArrayLength(env, info) ? (*env)->GetObjectArrayElement(env, info, i) : NULL;
		jstr(env, o, f[i], sizeof f[i]);
	}
	if (f[0][0] && !(s = session(id)))
		for (int i = 0; i < MAXSES && !s; i++)
			if (!sessions[i].used)
				s = &sessions[i];
	snprintf(addr, sizeof addr, "%s:%s", f[0], f[1]);
	if (!f[0][0] || !s || !(d = device(addr))) {
		leave();
		return -1;
	}
	port = strtol(f[1], &end, 10);
	if (!f[1][0] || *end || port < 1 || port > 65535)
		code = 105;
	else if (strcmp(f[2], "admin"))
		code = 103;
	else if (strcmp(f[3], d->password))
		code = 104;
	else
		code = 101;
	s->used = 1;
	s->id = id;
	s->dev = d;
	s->logged = code == 101;
	push(EV_UPDATE, id, -1, 0, code, 0, id, 0);
	leave();
	return id;
}

/* A logged-in session's answer, else -1. */
static int ask(JNIEnv *env, jobject thiz, int id, int answer)
{
	int r;
	enter(env, thiz);
	r = logged(id) ? answer : -1;
	leave();
	return r;
}

/* admin is the device's only user */
FN(jint, isAdmin)(JNIEnv *env, jobject thiz, jint id) { return ask(env, thiz, id, 1) > 0; }
FN(jint, getDeviceType)(JNIEnv *env, jobject thiz, jint id) { return ask(env, thiz, id, DEVICE_TYPE); }
FN(jint, getChannelNum)(JNIEnv *env, jobject thiz, jint id) { return ask(env, thiz, id, NCH); }

static void logout(Session *s)
{
	for (int i = 0; i < MAXSTREAM; i++)
		if (streams[i].used && streams[i].id == s->id)
			end_stream(&streams[i]);
	memset(s, 0, sizeof *s);
}

FN(jint, loginOut)(JNIEnv *env, jobject thiz, jint id)
{
	Session *s;
	enter(env, thiz);
	if ((s = session(id)))
		logout(s);
	leave();
	return s ? 0 : -1;
}

/* The name of the device's first channel. */
FN(jbyteArray, getChannelName)(JNIEnv *env, jobject thiz, jint id)
{
	Session *s;
	jbyteArray b = NULL;
	enter(env, thiz);
	if ((s = logged(id)) && (b = (*env)->NewByteArray(env, s->dev->ch[0].len)))
		(*env)->SetByteArrayRegion(env, b, 0, s->dev->ch[0].len, (jbyte *)s->dev->ch[0].name);
	leave();
	return b;
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

FN(jint, setParam)(JNIEnv *env, jobject thiz, jint id, jint ch, jobject cp)
{
	Session *s;
	jbyteArray name;
	int len, r = -1;
	enter(env, thiz);
	if ((s = logged(id)) && ch >= 0 && ch < NCH && cp
			&& (name = (*env)->GetObjectField(env, cp, field(env, cp, "channelName", "[B")))
			&& (len = (*env)->GetArrayLength(env, name)) < (int)sizeof s->dev->ch[ch].name) {
		Chan *c = &s->dev->ch[ch];
		(*env)->GetByteArrayRegion(env, name, 0, len, (jbyte *)c->name);
		c->len = len;
		c->res = (*env)->GetByteField(env, cp, field(env, cp, "channelResolution", "B"));
		c->bitrate = (*env)->GetIntField(env, cp, field(env, cp, "channelBitrate", "I"));
		c->fps = (*env)->GetByteField(env, cp, field(env, cp, "channelfps", "B"));
		c->audio = (*env)->GetByteField(env, cp, field(env, cp, "channelaudio", "B"));
		r = 0;
	}
	leave();
	return r;
}

FN(jint, getParam)(JNIEnv *env, jobject thiz, jint id, jint ch, jobject cp)
{
	Session *s;
	int r = -1;
	enter(env, thiz);
	if ((s = logged(id)) && ch >= 0 && ch < NCH && cp) {
		Chan *c = &s->dev->ch[ch];
		jbyteArray name = (*env)->NewByteArray(env, c->len);
		(*env)->SetByteArrayRegion(env, name, 0, c->len, (jbyte *)c->name);
		(*env)->SetObjectField(env, cp, field(env, cp, "channelName", "[B"), name);
		(*env)->SetByteField(env, cp, field(env, cp, "channelResolution", "B"), c->res);
		(*env)->SetIntField(env, cp, field(env, cp, "channelBitrate", "I"), c->bitrate);
		(*env)->SetByteField(env, cp, field(env, cp, "channelfps", "B"), c->fps);
		(*env)->SetByteField(env, cp, field(env, cp, "channelaudio", "B"), c->audio);
		r = 0;
	}
	leave();
	return r;
}

FN(jint, getUserRight)(JNIEnv *env, jobject thiz, jint id, jobject ur)
{
	static const char *flags[] = { "UserPreview", "UserPlayBack", "UserPtzControl", "UserBackup" };
	static const char *masks[] = { "PreviewChannel", "PlayBackChannel", "PtzControlChannel", "BackupChannel" };
	int r = -1;
	enter(env, thiz);
	if (logged(id) && ur) {
		/* admin, the device's only user, has every right on every channel */
		for (int i = 0; i < 4; i++) {
			set_int(env, ur, flags[i], 1);
			set_long(env, ur, masks[i], (1L << NCH) - 1);
		}
		set_long(env, ur, "UserSetRight", 0xFFFFFFFFL);
		r = 0;
	}
	leave();
	return r;
}

FN(jint, resetUserPassword)(JNIEnv *env, jobject thiz, jint id, jstring password)
{
	Session *s;
	char pw[64];
	int r = -1;
	enter(env, thiz);
	jstr(env, password, pw, sizeof pw);
	if ((s = logged(id)) && pw[0]) {
		strcpy(s->dev->password, pw);
		r = 1;
	}
	leave();
	return r;
}

FN(jint, getDeviceProperty)(JNIEnv *env, jobject thiz, jint id, jobject dp)
{
	int r = -1;
	enter(env, thiz);
	if (logged(id) && dp) {
		set_int(env, dp, "channelNum", NCH);
		(*env)->ExceptionClear(env);
		set_int(env, dp, "deviceType", DEVICE_TYPE);
		(*env)->ExceptionClear(env);
		r = 0;
	}
	leave();
	return r;
}

FN(jint, initP2P)(JNIEnv *env, jobject thiz, jstring dir)
{
	int r;
	enter(env, thiz);
	jstr(env, dir, p2pDir, sizeof p2pDir);
	r = p2pDir[0] && access(p2pDir, W_OK) == 0 ? 0 : -1;
	leave();
	return r;
}

FN(jint, liveStart)(JNIEnv *env, jobject thiz, jint id, jint ch, jint type)
{
	Stream *s = NULL;
	enter(env, thiz);
	if (logged(id) && ch >= 0 && ch < NCH && (s = new_stream(LIVE, id, ch))) {
		s->t = wall_us();
		s->type = type;
	}
	push(EV_UPDATE, id, -1, 1, s ? 202 : 203, 0, id, ch);
	leave();
	return s ? 0 : -1;
}

/* What the stream controls do to a running stream of a kind; -1 when there is none. */
enum { STOP, MUTE, FF, PAUSE, RECORD, RECORD_STOP };

static int control(JNIEnv *env, jobject thiz, int kind, int id, int ch, int what, int v, jstring path)
{
	Stream *s;
	char p[1024];
	int r = -1;
	enter(env, thiz);
	jstr(env, path, p, sizeof p);
	if ((s = find_stream(kind, id, ch))) {
		r = 0;
		if (what == STOP)
			end_stream(s);
		else if (what == MUTE && (s->muted = v != 0))
			purge(id, ch, 1);
		else if (what == FF) {
			s->speed = v;
			s->slow = 0;
			s->paused = 0;
		} else if (what == PAUSE)
			s->paused = v;
		else if (what == RECORD && (s->rec || !p[0] || !(s->rec = open_rec(p, ch))))
			r = -1;
		else if (what == RECORD_STOP && s->rec) {
			fclose(s->rec);
			s->rec = NULL;
		} else if (what == RECORD_STOP)
			r = -1;
	}
	leave();
	return r;
}

FN(jint, liveStop)(JNIEnv *env, jobject thiz, jint id, jint ch) { return control(env, thiz, LIVE, id, ch, STOP, 0, NULL); }
FN(jint, liveMute)(JNIEnv *env, jobject thiz, jint id, jint ch, jint mute) { return control(env, thiz, LIVE, id, ch, MUTE, mute, NULL); }
FN(jint, liveStartRecord)(JNIEnv *env, jobject thiz, jint id, jint ch, jstring path) { return control(env, thiz, LIVE, id, ch, RECORD, 0, path); }
FN(jint, liveStopRecord)(JNIEnv *env, jobject thiz, jint id, jint ch) { return control(env, thiz, LIVE, id, ch, RECORD_STOP, 0, NULL); }
FN(jint, playStop)(JNIEnv *env, jobject thiz, jint id, jint ch) { return control(env, thiz, PLAY, id, ch, STOP, 0, NULL); }
FN(void, playMute)(JNIEnv *env, jobject thiz, jint id, jint ch, jint mute) { control(env, thiz, PLAY, id, ch, MUTE, mute, NULL); }
FN(void, playFF)(JNIEnv *env, jobject thiz, jint id, jint ch, jint speed) { control(env, thiz, PLAY, id, ch, FF, speed, NULL); }
FN(jint, playPause)(JNIEnv *env, jobject thiz, jint id, jint ch) { return control(env, thiz, PLAY, id, ch, PAUSE, 1, NULL); }
FN(jint, playResume)(JNIEnv *env, jobject thiz, jint id, jint ch) { return control(env, thiz, PLAY, id, ch, PAUSE, 0, NULL); }
FN(jint, playRecordStart)(JNIEnv *env, jobject thiz, jint id, jint ch, jstring path) { return control(env, thiz, PLAY, id, ch, RECORD, 0, path); }
FN(jint, playRecordStop)(JNIEnv *env, jobject thiz, jint id, jint ch) { return control(env, thiz, PLAY, id, ch, RECORD_STOP, 0, NULL); }

/* ---- snapshot: a solid-colour PNG, stored (uncompressed) deflate blocks ---- */

static uint32_t crc(uint32_t c, const unsigned char *p, size_t n)
{
	while (n--) {
		c ^= *p++;
		for (int k = 0; k < 8; k++)
			c = (c >> 1) ^ (0xEDB88320u & -(c & 1));
	}
	return c;
}

static void be32(unsigned char *b, uint32_t v) { b[0] = v >> 24; b[1] = v >> 16; b[2] = v >> 8; b[3] = v; }

static void png_chunk(FILE *f, const char *type, const unsigned char *d, uint32_t n)
{
	unsigned char b[4];
	be32(b, n);
	fwrite(b, 1, 4, f);
	fwrite(type, 1, 4, f);
	fwrite(d, 1, n, f);
	be32(b, crc(crc(0xFFFFFFFFu, (const unsigned char *)type, 4), d, n) ^ 0xFFFFFFFFu);
	fwrite(b, 1, 4, f);
}

static long write_png(const char *path, uint32_t rgb)
{
	size_t raw = SNAP_H * (1 + SNAP_W * 3), blocks = (raw + 65534) / 65535, p = 2;
	unsigned char *r = malloc(raw), *z = malloc(2 + raw + 5 * blocks + 4), hdr[13];
	uint32_t a = 1, b = 0;
	long size = -1;
	FILE *f;
	for (size_t i = 0; i < raw; i++) {
		size_t x = i % (1 + SNAP_W * 3);
		r[i] = x == 0 ? 0 : rgb >> (8 * (2 - (x - 1) % 3));
		a = (a + r[i]) % 65521;
		b = (b + a) % 65521;
	}
	z[0] = 0x78;
	z[1] = 0x01;
	for (size_t o = 0; o < raw; o += 65535) {
		unsigned n = raw - o < 65535 ? raw - o : 65535;
		z[p++] = o + n == raw;
		z[p++] = n & 0xff;
		z[p++] = n >> 8;
		z[p++] = ~n & 0xff;
		z[p++] = (~n >> 8) & 0xff;
		memcpy(z + p, r + o, n);
		p += n;
	}
	be32(z + p, b << 16 | a);
	p += 4;
	be32(hdr, SNAP_W);
	be32(hdr + 4, SNAP_H);
	memcpy(hdr + 8, "\x08\x02\x00\x00\x00", 5);
	if ((f = fopen(path, "wb"))) {
		fwrite("\x89PNG\r\n\x1a\n", 1, 8, f);
		png_chunk(f, "IHDR", hdr, 13);
		png_chunk(f, "IDAT", z, p);
		png_chunk(f, "IEND", NULL, 0);
		size = ftell(f);
		fclose(f);
	}
	free(r);
	free(z);
	return size;
}

/* Snapshot of a running stream's frame; handle 0 is the local player. */
FN(jint, snapshot)(JNIEnv *env, jobject thiz, jint id, jint ch, jstring path, jint flag)
{
	char p[1024];
	long r = -1;
	enter(env, thiz);
	jstr(env, path, p, sizeof p);
	if (p[0] && id == 0 && lp.f)
		r = write_png(p, lp.rgb);
	else if (p[0] && find_stream(0, id, ch))
		r = write_png(p, COLOUR[ch]);
	leave();
	return (jint)r;
}

FN(jint, ptzControl)(JNIEnv *env, jobject thiz, jint id, jint ch, jint cmd, jint preset, jint speed, jint flag)
{
	Session *s;
	int r = -1;
	enter(env, thiz);
	if ((s = logged(id)) && ch >= 0 && ch < NCH) {
		Ptz *z = &s->dev->ptz[ch];
		z->cmd = cmd;
		z->preset = preset;
		z->speed = speed;
		z->flag = flag;
		z->n++;
		fprintf(stderr, "RSIOSNet stand-in: PTZ %s ch %d cmd %d preset %d speed %d flag %d\n",
				s->dev->addr, ch, cmd, preset, speed, flag);
		r = 0;
	}
	leave();
	return r;
}

/* Not an SDK call: what the device holds for a channel of a session, read by the live view's tests
 * (com.dallatia.rxcam.activity.LiveActivityTest.device): { live stream open, its stream type, muted,
 * recording, PTZ commands taken, last command, preset, speed, flag }. */
JNIEXPORT jintArray JNICALL Java_com_dallatia_rxcam_activity_LiveActivityTest_device(JNIEnv *env, jclass c, jint id, jint ch)
{
	jint v[9] = { 0 };
	jintArray a = (*env)->NewIntArray(env, 9);
	Session *s;
	Stream *st;
	pthread_mutex_lock(&mu);
	if ((st = find_stream(LIVE, id, ch))) {
		v[0] = 1;
		v[1] = st->type;
		v[2] = st->muted;
		v[3] = st->rec != NULL;
	}
	if ((s = session(id)) && s->dev && ch >= 0 && ch < NCH) {
		Ptz *z = &s->dev->ptz[ch];
		v[4] = z->n;
		v[5] = z->cmd;
		v[6] = z->preset;
		v[7] = z->speed;
		v[8] = z->flag;
	}
	leave();
	if (a)
		(*env)->SetIntArrayRegion(env, a, 0, 9, v);
	return a;
}

FN(void, destroy)(JNIEnv *env, jobject thiz)
{
	enter(env, thiz);
	for (int i = 0; i < MAXSES; i++)
		if (sessions[i].used)
			logout(&sessions[i]);
	for (int i = 0; i < MAXSTREAM; i++)
		if (streams[i].used)
			end_stream(&streams[i]);
	local_close();
	purge(-1, 0, 0);
	leave();
}

/* ---- remote search and playback ---- */

FN(jint, searchMonth)(JNIEnv *env, jobject thiz, jint id, jint year, jint month)
{
	int mask = 0;
	enter(env, thiz);
	if (!logged(id)) {
		leave();
		return -1;
	}
	for (int d = 1; month >= 1 && month <= 12 && d <= month_days(year, month); d++)
		if (recorded_day(year, month, d))
			mask |= 1 << (d - 1);
	push(EV_UPDATE, id, -1, 1001, mask, 0, id, 0);
	leave();
	return 0;
}

FN(jint, searchDay)(JNIEnv *env, jobject thiz, jint id, jint ch, jint y, jint m, jint d, jint type)
{
	Session *s;
	Span sp[64];
	int n;
	enter(env, thiz);
	if (!(s = logged(id)) || ch < 0 || ch >= NCH) {
		leave();
		return -1;
	}
	s->searched = 1;
	s->sch = ch;
	s->sy = y;
	s->sm = m;
	s->sd = d;
	s->smask = type;
	n = recorded_day(y, m, d) ? day_spans(type, sp) : 0;
	push(EV_UPDATE, id, -1, 1002, n, 0, id, ch);
	leave();
	return 0;
}

FN(jobjectArray, searchDayDetail)(JNIEnv *env, jobject thiz, jint id, jint ch)
{
	static const char *names[] = { "type", "startHour", "startMin", "startSec", "endHour", "endMin", "endSec" };
	Session *s;
	Span sp[64];
	int n = 0;
	jobjectArray arr = NULL;
	enter(env, thiz);
	if ((s = logged(id)) && s->searched && s->sch == ch && recorded_day(s->sy, s->sm, s->sd))
		n = day_spans(s->smask, sp);
	if (n) {
		jclass c = (*env)->FindClass(env, "com/dallatia/rxcam/network/SearchChannelObject");
		jmethodID ctor = c ? (*env)->GetMethodID(env, c, "<init>", "()V") : NULL;
		jfieldID f[7];
		for (int k = 0; ctor && k < 7; k++)
			if (!(f[k] = (*env)->GetFieldID(env, c, names[k], "I")))
				ctor = NULL;
		if (ctor)
			arr = (*env)->NewObjectArray(env, n, c, NULL);
		for (int i = 0; arr && i < n; i++) {
			int v[7] = { sp[i].type, sp[i].from / 3600, sp[i].from / 60 % 60, sp[i].from % 60,
					sp[i].to / 3600, sp[i].to / 60 % 60, sp[i].to % 60 };
			jobject o = (*env)->NewObject(env, c, ctor);
			for (int k = 0; k < 7; k++)
				(*env)->SetIntField(env, o, f[k], v[k]);
			(*env)->SetObjectArrayElement(env, arr, i, o);
			(*env)->DeleteLocalRef(env, o);
		}
	}
	leave();
	return arr;
}

/* Places a playback stream at y-m-d h:mi:sec, playing up to eh:em:es; 0 when nothing is there. */
static int play_place(Stream *s, int y, int m, int d, int h, int mi, int sec, int eh, int em, int es)
{
	int64_t off = (int64_t)(h * 3600 + mi * 60 + sec) * 1000000;
	int end = eh * 3600 + em * 60 + es;
	if (!recorded_day(y, m, d) || !play_locate(&off, end))
		return 0;
	s->base = day_us(y, m, d);
	s->off = off;
	s->end = end;
	s->t = s->base + off;
	s->ended = 0;
	s->fresh = 1;
	return 1;
}

FN(jint, playStart)(JNIEnv *env, jobject thiz, jint id, jint ch, jint y, jint m, jint d, jint h, jint mi, jint sec,
		jint eh, jint em, jint es)
{
	Stream *s = NULL;
	enter(env, thiz);
	if (logged(id) && ch >= 0 && ch < NCH && (s = new_stream(PLAY, id, ch))
			&& !play_place(s, y, m, d, h, mi, sec, eh, em, es)) {
		end_stream(s);
		s = NULL;
	}
	push(EV_UPDATE, id, -1, 2, s ? 304 : 305, 0, id, ch);
	leave();
	return s ? 0 : -1;
}

FN(jint, playSeek)(JNIEnv *env, jobject thiz, jint id, jint ch, jint y, jint m, jint d, jint h, jint mi, jint sec,
		jint eh, jint em, jint es)
{
	Stream *s;
	int r = -1;
	enter(env, thiz);
	if ((s = find_stream(PLAY, id, ch)) && play_place(s, y, m, d, h, mi, sec, eh, em, es)) {
		purge(id, ch, 0);
		r = 0;
	}
	leave();
	return r;
}

/* Recorder time of the frame shown, us as UTC since 1970; 0 when the channel shows nothing. */
FN(jlong, getPlayTime)(JNIEnv *env, jobject thiz, jint id, jint ch)
{
	Stream *s;
	jlong t;
	enter(env, thiz);
	t = (s = find_stream(PLAY, id, ch)) || (s = find_stream(LIVE, id, ch)) ? s->t : 0;
	leave();
	return t;
}

/* ---- local player of the recording files ---- */

FN(jint, localStart)(JNIEnv *env, jobject thiz, jstring path)
{
	unsigned char h[REC_HDR];
	char p[1024];
	long size;
	enter(env, thiz);
	local_close();
	jstr(env, path, p, sizeof p);
	if (p[0] && (lp.f = fopen(p, "rb")) && fread(h, 1, REC_HDR, lp.f) == REC_HDR && !memcmp(h, "RXCAMREC", 8)
			&& get32(h + 8) == 1 && get32(h + 20) == FRAME_PCM && !fseek(lp.f, 0, SEEK_END)
			&& (size = ftell(lp.f)) >= REC_HDR + REC_SIZE) {
		lp.n = (size - REC_HDR) / REC_SIZE;
		lp.rgb = get32(h + 12);
		lp.first = rec_time(0);
		lp.last = rec_time(lp.n - 1);
		lp.muted = 1;
		lp.speed = 1;
		leave();
		return 1;
	}
	local_close();
	leave();
	return -1;
}

FN(jint, localStop)(JNIEnv *env, jobject thiz)
{
	enter(env, thiz);
	local_close();
	leave();
	return 0;
}

FN(jint, getLocalRange)(JNIEnv *env, jobject thiz, jlongArray range)
{
	int r = -1;
	enter(env, thiz);
	if (lp.f && range && (*env)->GetArrayLength(env, range) >= 2) {
		jlong v[2] = { lp.first, lp.last };
		(*env)->SetLongArrayRegion(env, range, 0, 2, v);
		r = 0;
	}
	leave();
	return r;
}

FN(jlong, getLocalTime)(JNIEnv *env, jobject thiz)
{
	jlong t;
	enter(env, thiz);
	t = lp.f ? lp.t : 0;
	leave();
	return t;
}

static int local_set(JNIEnv *env, jobject thiz, int what, jlong v)
{
	int r = -1;
	enter(env, thiz);
	if (lp.f) {
		r = 0;
		if (what == 0)
			lp.paused = (int)v;
		else if (what == 1) {	/* step: pause and show the next frame */
			lp.paused = 1;
			local_show(lp.idx);
		} else if (what == 2) {	/* seek to the first frame at or after v */
			long lo = 0, hi = lp.n - 1;
			while (lo < hi) {
				long mid = (lo + hi) / 2;
				if (rec_time(mid) < v)
					lo = mid + 1;
				else
					hi = mid;
			}
			purge(0, 0, 0);
			lp.idx = lo;
			lp.ended = 0;
		} else if (what == 3) {
			lp.speed = (int)v;
			lp.slow = 0;
			lp.paused = 0;
		} else if ((lp.muted = v != 0))
			purge(0, 0, 1);
	}
	leave();
	return r;
}

FN(jint, localPause)(JNIEnv *env, jobject thiz) { return local_set(env, thiz, 0, 1); }
FN(jint, localResume)(JNIEnv *env, jobject thiz) { return local_set(env, thiz, 0, 0); }
FN(jint, localStep)(JNIEnv *env, jobject thiz) { return local_set(env, thiz, 1, 0); }
FN(jint, localSeek)(JNIEnv *env, jobject thiz, jlong t) { return local_set(env, thiz, 2, t); }
FN(jint, localPlayFF)(JNIEnv *env, jobject thiz, jint speed) { return local_set(env, thiz, 3, speed); }
FN(void, localPlayMute)(JNIEnv *env, jobject thiz, jint mute) { local_set(env, thiz, 4, mute); }
