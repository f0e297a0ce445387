/*
 * Exposes the kotlinx IO dispatcher, meant for blocking file and network calls.
 */
package app.scheduling

import kotlinx.coroutines.Dispatchers

object IoDispatch {
    val instance = Dispatchers.IO
}
