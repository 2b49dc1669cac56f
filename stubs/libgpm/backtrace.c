/*
 * Stand-in for libApmBacktrace, the SDK's optional native unwinder. The real library installs
 * signal handlers and unwinds the game's native stacks into the given directory; none of that can
 * run here. This one implements the native method of com.valneria.gpm.matrix.backtrace.Backtrace
 * and records the call (see record.h): "nativeInit<TAB>dir".
 */
#include "record.h"

JNIEXPORT void JNICALL Java_com_valneria_gpm_matrix_backtrace_Backtrace_nativeInit(
    JNIEnv *env, jclass cls, jstring backtraceDir)
{
    record(env, "nativeInit", "L", backtraceDir);
}
