/*
 * The effects library of EffectsActivity and SaveActivity. It renders the recording through one of
 * the 24 effects of R.array.effectsName (effect i is effectsName[i]) with SoX's library, plays it
 * for EffectsActivity and saves it as a 16-bit PCM WAV file for SaveActivity. Each activity has a
 * player of its own, so that the lifecycle calls of one leave the others alone.
 */
#include <jni.h>
#include <pthread.h>
#include <sox.h>
#include <stdlib.h>
#include <string.h>

#define EFFECT_COUNT 24
#define STOP_BUTTON 500

/* The audio device's output: writing count samples takes count / rate seconds. */
void audio_out_write(const short *samples, size_t count, double rate);

/* Each effect is up to three SoX effects, each written as on SoX's command line. */
static const char *const effects[EFFECT_COUNT][3] = {
    {NULL},                                        /* Normal */
    {"pitch 800"},                                 /* Chipmunk */
    {"pitch -500"},                                /* Deep voice */
    {"tempo 1.5"},                                 /* Fast */
    {"tempo 0.7"},                                 /* Slow */
    {"echo 0.8 0.9 250 0.5"},                      /* Echo */
    {"echos 0.8 0.7 300 0.4 600 0.3", "reverb 60"}, /* Cave */
    {"echo 0.8 0.88 6 0.7", "overdrive 5"},        /* Robot */
    {"reverse"},                                   /* Reverse */
    {"phaser 0.8 0.74 3 0.4 0.5 -t"},              /* Alien */
    {"tremolo 8 80"},                              /* Tremolo */
    {"overdrive 25"},                              /* Distortion */
    {"chorus 0.7 0.9 55 0.4 0.25 2 -t"},           /* Chorus */
    {"flanger"},                                   /* Flanger */
    {"highpass 300", "lowpass 3400"},              /* Telephone */
    {"lowpass 500", "tremolo 1 60"},               /* Underwater */
    {"highpass 500", "overdrive 8"},               /* Radio */
    {"reverb 80"},                                 /* Hall */
    {"pitch 400", "tempo 1.1"},                    /* Child */
    {"pitch -900", "tempo 0.85"},                  /* Giant */
    {"speed 0.8"},                                 /* Drunk */
    {"speed 1.4"},                                 /* Helium */
    {"bass 20"},                                   /* Bass boost */
    {"treble 20"},                                 /* Treble boost */
};

/* The rendered sound, when it is to be played rather than saved. */
struct sound {
    short *samples;
    size_t length;
    size_t capacity;
};

static pthread_once_t sox_once = PTHREAD_ONCE_INIT;
/* SoX's globals are shared: one rendering at a time. */
static pthread_mutex_t render_lock = PTHREAD_MUTEX_INITIALIZER;
static struct sound *capture_target;

static void init_sox(void)
{
    sox_globals.verbosity = 1;
    sox_init();
}

static int capture_flow(sox_effect_t *effp, const sox_sample_t *ibuf, sox_sample_t *obuf,
                        size_t *isamp, size_t *osamp)
{
    struct sound *sound = capture_target;
    size_t i;
    (void) effp;
    (void) obuf;
    if (sound->length + *isamp > sound->capacity) {
        size_t capacity = (sound->length + *isamp) * 2;
        short *samples = realloc(sound->samples, capacity * sizeof(short));
        if (samples == NULL)
            return SOX_EOF;
        sound->samples = samples;
        sound->capacity = capacity;
    }
    for (i = 0; i < *isamp; i++) {
        SOX_SAMPLE_LOCALS;
        sound->samples[sound->length++] = SOX_SAMPLE_TO_SIGNED_16BIT(ibuf[i], effp->clips);
    }
    *osamp = 0;
    return SOX_SUCCESS;
}

static const sox_effect_handler_t *capture_handler(void)
{
    static sox_effect_handler_t handler = {
        "capture", NULL, SOX_EFF_MCHAN, NULL, NULL, capture_flow, NULL, NULL, NULL, 0
    };
    return &handler;
}

/* Adds one effect, written as on SoX's command line, to the chain. */
static int add_effect(sox_effects_chain_t *chain, const sox_effect_handler_t *handler, const char *line,
                      void *object, sox_signalinfo_t *signal, const sox_signalinfo_t *target)
{
    char copy[128];
    char *argv[10];
    int argc = 0;
    int result;
    sox_effect_t *effect;
    if (handler == NULL) {
        strncpy(copy, line, sizeof copy - 1);
        copy[sizeof copy - 1] = '\0';
        handler = sox_find_effect(strtok(copy, " "));
        for (char *arg = strtok(NULL, " "); arg != NULL && argc < 10; arg = strtok(NULL, " "))
            argv[argc++] = arg;
    } else if (object != NULL) {
        argv[argc++] = object;
    }
    if (handler == NULL)
        return SOX_EOF;
    effect = sox_create_effect(handler);
    result = sox_effect_options(effect, argc, argv);
    if (result == SOX_SUCCESS)
        result = sox_add_effect(chain, effect, signal, target);
    free(effect);
    return result;
}

/*
 * Renders the WAV file at path through the effect as mono 16-bit sound at rate: into file when it
 * is given, else into sound.
 */
static int render(const char *path, double rate, int effect, const char *file, struct sound *sound)
{
    sox_format_t *in, *out = NULL;
    sox_signalinfo_t target, signal;
    sox_encodinginfo_t encoding;
    sox_effects_chain_t *chain;
    int result = SOX_SUCCESS;
    int i;

    pthread_once(&sox_once, init_sox);
    pthread_mutex_lock(&render_lock);
    in = sox_open_read(path, NULL, NULL, NULL);
    if (in == NULL) {
        pthread_mutex_unlock(&render_lock);
        return SOX_EOF;
    }
    target = in->signal;
    target.channels = 1;
    target.rate = rate;
    target.length = SOX_UNKNOWN_LEN;
    target.precision = 16;
    memset(&encoding, 0, sizeof encoding);
    encoding.encoding = SOX_ENCODING_SIGN2;
    encoding.bits_per_sample = 16;
    if (file != NULL) {
        out = sox_open_write(file, &target, &encoding, "wav", NULL, NULL);
        if (out == NULL) {
            sox_close(in);
            pthread_mutex_unlock(&render_lock);
            return SOX_EOF;
        }
    }
    chain = sox_create_effects_chain(&in->encoding, &encoding);
    signal = in->signal;
    result = add_effect(chain, sox_find_effect("input"), NULL, in, &signal, &in->signal);
    for (i = 0; result == SOX_SUCCESS && effect >= 0 && effect < EFFECT_COUNT && i < 3 && effects[effect][i]; i++)
        result = add_effect(chain, NULL, effects[effect][i], NULL, &signal, &target);
    if (result == SOX_SUCCESS && signal.channels != target.channels)
        result = add_effect(chain, NULL, "channels 1", NULL, &signal, &target);
    if (result == SOX_SUCCESS && signal.rate != target.rate)
        result = add_effect(chain, NULL, "rate", NULL, &signal, &target);
    if (result == SOX_SUCCESS) {
        capture_target = sound;
        result = add_effect(chain, out != NULL ? sox_find_effect("output") : capture_handler(), NULL, out,
                            &signal, &target);
    }
    if (result == SOX_SUCCESS)
        result = sox_flow_effects(chain, NULL, NULL);
    sox_delete_effects_chain(chain);
    if (out != NULL)
        sox_close(out);
    sox_close(in);
    pthread_mutex_unlock(&render_lock);
    return result;
}

/* The state of one activity's player. */
struct player {
    jweak activity;
    int destroyed;   /* setStateDestroy came: main returns */
    int request;     /* the effect to play next, or -1 */
    int stop;        /* the sound playing ends now */
    pthread_cond_t changed;
    struct player *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct player *players;

/* The player of the activity, made on its first call; with lock held. */
static struct player *player_of(JNIEnv *env, jobject activity)
{
    struct player **p = &players;
    struct player *player;
    while (*p != NULL) {
        if ((*env)->IsSameObject(env, (*p)->activity, NULL)) {
            /* Its activity is gone. */
            player = *p;
            *p = player->next;
            (*env)->DeleteWeakGlobalRef(env, player->activity);
            pthread_cond_destroy(&player->changed);
            free(player);
        } else if ((*env)->IsSameObject(env, (*p)->activity, activity)) {
            return *p;
        } else {
            p = &(*p)->next;
        }
    }
    player = calloc(1, sizeof *player);
    player->activity = (*env)->NewWeakGlobalRef(env, activity);
    player->request = -1;
    pthread_cond_init(&player->changed, NULL);
    player->next = players;
    players = player;
    return player;
}

static void call_set_stop(JNIEnv *env, jobject activity)
{
    jclass type = (*env)->GetObjectClass(env, activity);
    (*env)->CallVoidMethod(env, activity, (*env)->GetMethodID(env, type, "setStop", "()V"));
    (*env)->DeleteLocalRef(env, type);
}

/* Plays the sound until its end or until the player is told to stop; with lock held. */
static void play(struct player *player, const struct sound *sound, double rate)
{
    size_t chunk = (size_t) (rate / 50);
    size_t position = 0;
    while (position < sound->length && !player->stop) {
        size_t count = sound->length - position < chunk ? sound->length - position : chunk;
        pthread_mutex_unlock(&lock);
        audio_out_write(sound->samples + position, count, rate);
        pthread_mutex_lock(&lock);
        position += count;
    }
}

enum state { STATE_CREATE, STATE_START, STATE_STOP, STATE_DESTROY };

static void set_state(JNIEnv *env, jobject activity, enum state state)
{
    struct player *player;
    pthread_mutex_lock(&lock);
    player = player_of(env, activity);
    if (state == STATE_STOP || state == STATE_DESTROY)
        player->stop = 1;
    if (state == STATE_DESTROY)
        player->destroyed = 1;
    pthread_cond_broadcast(&player->changed);
    pthread_mutex_unlock(&lock);
}

/* Plays what buttonDown asks for until setStateDestroy. */
JNIEXPORT void JNICALL Java_com_almefen_changer_EffectsActivity_main(JNIEnv *env, jobject activity, jstring dir,
                                                                     jfloat rate)
{
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    struct sound sound = {NULL, 0, 0};
    struct player *player;
    pthread_mutex_lock(&lock);
    player = player_of(env, activity);
    player->request = -1;
    while (!player->destroyed) {
        if (player->request < 0) {
            pthread_cond_wait(&player->changed, &lock);
            continue;
        }
        int effect = player->request;
        player->request = -1;
        player->stop = 0;
        pthread_mutex_unlock(&lock);
        sound.length = 0;
        render(path, rate, effect, NULL, &sound);
        pthread_mutex_lock(&lock);
        play(player, &sound, rate);
        /* A new effect that replaces this one goes on playing. */
        if (player->request < 0) {
            pthread_mutex_unlock(&lock);
            call_set_stop(env, activity);
            pthread_mutex_lock(&lock);
            if ((*env)->ExceptionCheck(env))
                break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(sound.samples);
    (*env)->ReleaseStringUTFChars(env, dir, path);
}

/* Effect 0 to 23 plays that effect, in place of the one playing; STOP_BUTTON stops. */
JNIEXPORT void JNICALL Java_com_almefen_changer_EffectsActivity_buttonDown(JNIEnv *env, jobject activity,
                                                                           jint button, jint position)
{
    struct player *player;
    (void) position;
    pthread_mutex_lock(&lock);
    player = player_of(env, activity);
    if (button == STOP_BUTTON || (button >= 0 && button < EFFECT_COUNT)) {
        player->stop = 1;
        player->request = button == STOP_BUTTON ? -1 : button;
        pthread_cond_broadcast(&player->changed);
    }
    pthread_mutex_unlock(&lock);
}

/* A button's release changes nothing: a tap plays the whole sound. */
JNIEXPORT void JNICALL Java_com_almefen_changer_EffectsActivity_buttonUp(JNIEnv *env, jobject activity, jint button)
{
    (void) env;
    (void) activity;
    (void) button;
}

/* Writes the recording through the effect as a WAV file, then calls setStop(). */
JNIEXPORT void JNICALL Java_com_almefen_changer_SaveActivity_save(JNIEnv *env, jobject activity, jstring filePath,
                                                                  jstring saveFilePath, jfloat rate, jint effect)
{
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    const char *file = (*env)->GetStringUTFChars(env, saveFilePath, NULL);
    render(path, rate, effect, file, NULL);
    (*env)->ReleaseStringUTFChars(env, saveFilePath, file);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    call_set_stop(env, activity);
}

#define LIFECYCLE(activity_class, name, state)                                                    \
    JNIEXPORT void JNICALL Java_com_almefen_changer_##activity_class##_##name(JNIEnv *env, jobject activity) \
    {                                                                                             \
        set_state(env, activity, state);                                                          \
    }

LIFECYCLE(EffectsActivity, setStateCreate, STATE_CREATE)
LIFECYCLE(EffectsActivity, setStateStart, STATE_START)
LIFECYCLE(EffectsActivity, setStateStop, STATE_STOP)
LIFECYCLE(EffectsActivity, setStateDestroy, STATE_DESTROY)
LIFECYCLE(SaveActivity, setStateCreate, STATE_CREATE)
LIFECYCLE(SaveActivity, setStateStart, STATE_START)
LIFECYCLE(SaveActivity, setStateStop, STATE_STOP)
LIFECYCLE(SaveActivity, setStateDestroy, STATE_DESTROY)
