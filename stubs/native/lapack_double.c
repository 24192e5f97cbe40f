/*
 * Stand-in for the missing native library liblapack_double.so: JNI glue for
 * com.taldavan.circuitsafari.matrix.NativeDoubleMatrix, handing on to Debian's LAPACK
 * (dgesv from liblapack-dev). build/native.sh compiles it into target/native.
 *
 * The Java side keeps its matrices row-major (element (r, c) at r * columns + c) and passes the
 * row lengths as lda and ldb, as LAPACKE's row-major interface takes them. LAPACK itself is
 * column-major, so a and b are copied into column-major buffers, solved, and copied back:
 * a then holds the LU factors and b the solution X of a * X = b, both row-major again.
 * ipiv gets the row interchanges, 0-based like the Java PermutationMatrix it lives in.
 * The result is LAPACK's info (0 = solved, > 0 = singular, < 0 = bad argument).
 */
#include <jni.h>
#include <stdlib.h>

extern void dgesv_(const int *n, const int *nrhs, double *a, const int *lda, int *ipiv,
                   double *b, const int *ldb, int *info);

JNIEXPORT jint JNICALL
Java_com_taldavan_circuitsafari_matrix_NativeDoubleMatrix_nativeDgesv(
    JNIEnv *env, jobject self, jint n, jint nrhs, jdoubleArray ja, jint lda,
    jintArray jipiv, jdoubleArray jb, jint ldb)
{
    (void) self;
    if (n < 0) return -1;
    if (nrhs < 0) return -2;
    if (lda < (n > 1 ? n : 1)) return -4;
    if (ldb < (nrhs > 1 ? nrhs : 1)) return -7;
    if (n == 0 || ja == NULL || jb == NULL || jipiv == NULL) return 0;
    if ((*env)->GetArrayLength(env, ja) < (jsize) ((n - 1) * lda + n)
        || (*env)->GetArrayLength(env, jipiv) < n
        || (nrhs > 0 && (*env)->GetArrayLength(env, jb) < (jsize) ((n - 1) * ldb + nrhs))) {
        return -3;
    }

    double *a = malloc(sizeof(double) * (size_t) n * n);
    double *b = malloc(sizeof(double) * (size_t) n * (nrhs > 0 ? nrhs : 1));
    int *ipiv = malloc(sizeof(int) * (size_t) n);
    if (a == NULL || b == NULL || ipiv == NULL) {
        free(a); free(b); free(ipiv);
        return -1000;
    }

    jdouble *pa = (*env)->GetDoubleArrayElements(env, ja, NULL);
    jdouble *pb = (*env)->GetDoubleArrayElements(env, jb, NULL);
    for (int r = 0; r < n; r++) {
        for (int c = 0; c < n; c++) a[c * n + r] = pa[r * lda + c];
        for (int c = 0; c < nrhs; c++) b[c * n + r] = pb[r * ldb + c];
    }

    int info = 0;
    int ldcol = n;
    dgesv_(&n, &nrhs, a, &ldcol, ipiv, b, &ldcol, &info);

    for (int r = 0; r < n; r++) {
        for (int c = 0; c < n; c++) pa[r * lda + c] = a[c * n + r];
        for (int c = 0; c < nrhs; c++) pb[r * ldb + c] = b[c * n + r];
    }
    (*env)->ReleaseDoubleArrayElements(env, ja, pa, 0);
    (*env)->ReleaseDoubleArrayElements(env, jb, pb, 0);

    jint *pipiv = (*env)->GetIntArrayElements(env, jipiv, NULL);
    for (int i = 0; i < n; i++) pipiv[i] = ipiv[i] - 1;
    (*env)->ReleaseIntArrayElements(env, jipiv, pipiv, 0);

    free(a); free(b); free(ipiv);
    return info;
}
