// Stand-in for kadb's exceptions (com.flyfishxu:kadb is not served).
package com.flyfishxu.kadb.exception

import java.io.IOException

/** The watch refused this phone's key: it was never paired, or pairing was forgotten. */
class AdbAuthException(message: String) : IOException(message)

/** Pairing refused: the code was wrong, or the watch no longer shows it. */
class AdbPairAuthException(message: String) : IOException(message)
