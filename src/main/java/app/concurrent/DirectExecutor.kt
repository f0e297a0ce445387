/*
 * Runs each submitted command at once on the calling thread, so callbacks arrive synchronously.
 */
package app.concurrent

import java.util.concurrent.Executor

class DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}
