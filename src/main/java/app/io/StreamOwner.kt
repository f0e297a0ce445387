/*
 * Keeps the current output stream for a file, along with a task that opens or checks streams. A
 * StreamTask built with an owner opens a new FileOutputStream that appends to the owner's file. A
 * StreamTask with variant 2 instead returns whether the received value is something other than
 * EndState.
 */
package app.io

import app.store.EndState
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.coroutines.Continuation

class StreamOwner(val file: File) {
    var output: OutputStream? = null
    /**
     * Null when no stream is open; the cast throws if output holds some other OutputStream type.
     */
    val handle get() = (output as FileOutputStream?)?.fd

    fun closeOutput() {
        output?.close()
        // Clearing the field after close turns a repeated call into a no-op.
        output = null
    }
}

class StreamTask : suspend (Any?) -> Any? {
    val variant: Int
    val owner: StreamOwner?

    constructor(owner: StreamOwner, continuation: Continuation<*>?) {
        variant = 1
        this.owner = owner
    }

    constructor(variant: Int, continuation: Continuation<*>?) {
        this.variant = variant
        owner = null
    }

    override suspend fun invoke(receiver: Any?): Any? =
        if (variant == 2) receiver !is EndState else FileOutputStream(owner!!.file, true)
}
