/*
 * Stand-in for the Android NDK's C++ runtime, libgnustl_shared.so, which LabanKeyApp loads before
 * libvietime. That runtime is not available in this build; the project's native code is plain C
 * and needs nothing from it. This empty library exists only so that
 * JniUtils.loadNativeLib(context, "gnustl_shared") finds a library of that name and succeeds.
 */
