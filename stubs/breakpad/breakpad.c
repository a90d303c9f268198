/* Stand-in for the crash SDK's native library: empty, so that System.loadLibrary("breakpad") succeeds off a device. */
