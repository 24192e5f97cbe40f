/*
 * Stand-in for the missing native library libkiss_fft130.so: JNI glue for
 * com.taldavan.circuitsafari.fft.DoubleFft, handing on to Debian's FFTW (libfftw3-dev, double
 * precision; Debian's kissfft comes in single precision only). build/native.sh compiles it into
 * target/native.
 *
 * nativeDoubleFftAlloc(n) plans the real forward transform of n points; no handle is kept on the
 * Java side, so the plan lives here, one per size, made again when another size comes.
 * nativeDoubleFftTransform(x) replaces the n (even) windowed samples in x by their unscaled forward
 * transform, sum x[k] e^(-2 pi i j k / n), packed in place as interleaved pairs:
 * x[0] = bin 0 (real), x[1] = bin n/2 (real, the Nyquist bin), x[2j], x[2j+1] = re, im of bin j
 * for 0 < j < n/2. The window is applied by the Java caller before the call.
 */
#include <jni.h>
#include <pthread.h>
#include <fftw3.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int plan_size = 0;
static double *plan_in = NULL;
static fftw_complex *plan_out = NULL;
static fftw_plan plan = NULL;

/* Makes the plan for n points if the current one has another size; call with lock held. */
static int prepare(int n)
{
    if (plan != NULL && plan_size == n) return 1;
    if (plan != NULL) fftw_destroy_plan(plan);
    fftw_free(plan_in);
    fftw_free(plan_out);
    plan = NULL;
    plan_size = 0;
    plan_in = fftw_malloc(sizeof(double) * (size_t) n);
    plan_out = fftw_malloc(sizeof(fftw_complex) * (size_t) (n / 2 + 1));
    if (plan_in == NULL || plan_out == NULL) return 0;
    plan = fftw_plan_dft_r2c_1d(n, plan_in, plan_out, FFTW_ESTIMATE);
    if (plan == NULL) return 0;
    plan_size = n;
    return 1;
}

static void throw_new(JNIEnv *env, const char *class_name, const char *message)
{
    jclass c = (*env)->FindClass(env, class_name);
    if (c != NULL) (*env)->ThrowNew(env, c, message);
}

JNIEXPORT void JNICALL
Java_com_taldavan_circuitsafari_fft_DoubleFft_nativeDoubleFftAlloc(JNIEnv *env, jobject self, jint n)
{
    (void) self;
    if (n < 2 || n % 2 != 0) {
        throw_new(env, "java/lang/IllegalArgumentException", "FFT size must be even and at least 2");
        return;
    }
    pthread_mutex_lock(&lock);
    int ok = prepare(n);
    pthread_mutex_unlock(&lock);
    if (!ok) throw_new(env, "java/lang/OutOfMemoryError", "FFT plan");
}

JNIEXPORT void JNICALL
Java_com_taldavan_circuitsafari_fft_DoubleFft_nativeDoubleFftTransform(JNIEnv *env, jobject self, jdoubleArray data)
{
    (void) self;
    if (data == NULL) {
        throw_new(env, "java/lang/NullPointerException", "spectrum");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, data);
    if (n < 2 || n % 2 != 0) {
        throw_new(env, "java/lang/IllegalArgumentException", "FFT size must be even and at least 2");
        return;
    }
    pthread_mutex_lock(&lock);
    if (!prepare(n)) {
        pthread_mutex_unlock(&lock);
        throw_new(env, "java/lang/OutOfMemoryError", "FFT plan");
        return;
    }
    (*env)->GetDoubleArrayRegion(env, data, 0, n, plan_in);
    fftw_execute(plan);
    jdouble *x = (*env)->GetDoubleArrayElements(env, data, NULL);
    x[0] = plan_out[0][0];
    x[1] = plan_out[n / 2][0];
    for (jsize j = 1; j < n / 2; j++) {
        x[2 * j] = plan_out[j][0];
        x[2 * j + 1] = plan_out[j][1];
    }
    (*env)->ReleaseDoubleArrayElements(env, data, x, 0);
    pthread_mutex_unlock(&lock);
}
