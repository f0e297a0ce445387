/*
 * Writes a warning to the Android log under the fixed tag Logger.
 */
package app.util

import android.util.Log

object Logger {
    fun warn(message: String) = Log.w("Logger", message)
}
