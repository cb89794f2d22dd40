@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.select

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.selects.TrySelectDetailedResult

// SelectImpl's states and its empty result
internal val STATE_REG = Symbol("STATE_REG")
internal val STATE_COMPLETED = Symbol("STATE_COMPLETED")
internal val STATE_CANCELLED = Symbol("STATE_CANCELLED")
internal val NO_RESULT = Symbol("NO_RESULT")

/** trySelectInternal 的返回值 0..3 依次对应 SUCCESSFUL, REREGISTER, CANCELLED, ALREADY_SELECTED */
internal fun TrySelectDetailedResult(trySelectInternalResult: Int): TrySelectDetailedResult =
    enumValues<TrySelectDetailedResult>()[trySelectInternalResult]

/** 恢复等待中的 select；已取消或已恢复时返回 false */
internal fun CancellableContinuation<Unit>.tryResume(onCancellation: ((cause: Throwable) -> Unit)?): Boolean {
    val token = tryResume(Unit, null, onCancellation) ?: return false
    completeResume(token)
    return true
}
