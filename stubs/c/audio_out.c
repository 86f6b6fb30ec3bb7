/*
 * Stand-in for the phone's audio output device, which this machine does not have. It takes the
 * samples at the sample rate and sounds nothing: writing count samples takes count / rate seconds,
 * so playing lasts as long as the sound.
 */
#include <stddef.h>
#include <time.h>

void audio_out_write(const short *samples, size_t count, double rate)
{
    double seconds = count / rate;
    struct timespec duration;
    (void) samples;
    duration.tv_sec = (time_t) seconds;
    duration.tv_nsec = (long) ((seconds - duration.tv_sec) * 1e9);
    nanosleep(&duration, NULL);
}
