/*
 * launchSafe starts a coroutine whose uncaught failures are logged and passed to onError, through
 * a CoroutineExceptionHandler that calls handleError and thus reportError. Without onError, an
 * AppException is only logged and any other throwable is rethrown from the handler.
 */
package app.util

import app.AppException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Sends uncaught coroutine failures to reportError along with the given onError.
 */
private class SafeExceptionHandler(private val onError: ((Throwable) -> Unit)?) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * The coroutine machinery calls this for a failure that nothing inside the launched job
     * caught.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        handleError(exception, onError)
    }
}

fun handleError(
    e: Throwable,
    onError: ((Throwable) -> Unit)?
) {
    reportError(e, onError)
}

fun reportError(
    e: Throwable,
    onError: ((Throwable) -> Unit)?
) {
    // Every error is logged first, whichever branch follows.
    Timber.e(e)
    // Without onError, an AppException stops here and any other throwable is rethrown.
    if (onError == null) {
        if (e !is AppException) {
            throw e
        }
    } else {
        onError(e)
    }
}

fun CoroutineScope.launchSafe(
    context: CoroutineContext = EmptyCoroutineContext,
    onError: ((Throwable) -> Unit)? = null,
    block: suspend CoroutineScope.() -> Unit
): Job {
    // A handler already in context takes precedence, and onError is then not used.
    val safeContext = if (context[CoroutineExceptionHandler] == null) {
        // Adding the handler under its key makes it the launched coroutine's exception handler.
        context + SafeExceptionHandler(onError)
    } else {
        context
    }
    return launch(safeContext, block = block)
}
