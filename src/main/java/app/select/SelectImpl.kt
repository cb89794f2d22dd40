/*
 * Runs the select decision over one atomic state. A select starts in STATE_REG. Clauses that fire
 * during registration are queued as a list and reported for re-registration. When a
 * CancellableContinuation is stored, a waiter is parked. trySelectInternal then swaps in the
 * winning ClauseData and resumes the waiter with the stored result. Cancellation through invoke
 * disposes every saved clause unless the select has already completed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS", "EXPOSED_PARAMETER_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE", "SEALED_INHERITOR_IN_DIFFERENT_PACKAGE", "SEALED_INHERITOR_IN_DIFFERENT_MODULE")

package app.select

import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update
import kotlinx.coroutines.CancelHandler
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Waiter
import kotlinx.coroutines.internal.Segment
import kotlinx.coroutines.selects.SelectInstance
import kotlinx.coroutines.selects.TrySelectDetailedResult
import kotlin.coroutines.CoroutineContext

/**
 * select 核心实现 SelectImpl
 * 管理子句、选择裁决与取消处理
 */
public open class SelectImpl<R>(
    public override val context: CoroutineContext
) : CancelHandler(), SelectInstance<R>, Waiter {

    /**
     * The state holds STATE_REG, a list of clause objects, a parked CancellableContinuation, the
     * winning ClauseData, STATE_COMPLETED or STATE_CANCELLED.
     */
    private val state = atomic<Any?>(STATE_REG)
    /**
     * This is null after cancellation, so findClause returns null and disposeOnCompletion adds
     * nothing.
     */
    private var clauses: List<ClauseData>? = ArrayList()
    private var disposableHandleOrSegment: Any? = null
    private var indexInSegment: Int = -1
    private var internalResult: Any? = NO_RESULT

    // 记录等待时所在的段及其下标
    public override fun invokeOnCancellation(segment: Segment<*>, index: Int) {
        disposableHandleOrSegment = segment
        indexInSegment = index
    }

    /** 子句注册时交来的句柄：作为子句保存，取消时随其他子句一同释放 */
    public override fun disposeOnCompletion(disposableHandle: DisposableHandle) {
        // The handle doubles as its own clauseObject; plus builds a new list, and dispose later
        // calls the handle's dispose.
        clauses = clauses?.plus(ClauseData(disposableHandle, null, null).also { it.disposableHandleOrSegment = disposableHandle })
    }

    /** 注册时即可选中的子句：保存结果，select 完成 */
    public override fun selectInRegistrationPhase(internalResult: Any?) {
        this.internalResult = internalResult
        // From here on trySelectInternal returns 3, and invoke returns without disposing anything.
        state.value = STATE_COMPLETED
    }

    public override fun trySelect(clauseObject: Any, result: Any?): Boolean =
        trySelectInternal(clauseObject, result) == 0

    /** 取消处理：标记为已取消，并释放所有子句 */
    public override fun invoke(cause: Throwable?) {
        // Returning from inside update leaves invoke entirely when the select has already
        // completed, so no clause is disposed.
        state.update { cur ->
            if (cur === STATE_COMPLETED) return
            STATE_CANCELLED
        }
        val clauses = this.clauses ?: return
        for (clause in clauses) {
            clause.dispose()
        }
        // The result is reset so it does not outlive cancellation.
        internalResult = NO_RESULT
        this.clauses = null
    }

    /** 按子句对象查找子句，找不到时抛出异常 */
    public fun findClause(clauseObject: Any): ClauseData? {
        val clauses = this.clauses ?: return null
        return clauses.find { it.clauseObject === clauseObject }
            ?: error("Clause with object $clauseObject is not found")
    }

    public fun trySelectDetailed(clauseObject: Any, result: Any?): TrySelectDetailedResult =
        TrySelectDetailedResult(trySelectInternal(clauseObject, result))

    /**
     * 尝试选择子句
     * 返回值：0 成功，1 已记录待重新注册，2 已取消或恢复失败，3 已被选中
     */
    public fun trySelectInternal(clauseObject: Any, internalResult: Any?): Int {
        while (true) {
            when (val curState = state.value) {
                is CancellableContinuation<*> -> {
                    // invoke marks the state cancelled before clearing clauses, so after a null
                    // the loop re-reads the state and returns 2.
                    val clause = findClause(clauseObject) ?: continue
                    val onCancellation = clause.createOnCancellationAction(this, internalResult)
                    // Only one compareAndSet can replace the continuation; a losing caller loops,
                    // sees the ClauseData and returns 3.
                    if (state.compareAndSet(curState, clause)) {
                        val cont = curState as CancellableContinuation<Unit>
                        // The result is stored before resuming, so the woken waiter can read it.
                        this.internalResult = internalResult
                        if (cont.tryResume(onCancellation)) return 0
                        // tryResume fails when the waiter is already cancelled; the result is then
                        // cleared.
                        this.internalResult = null
                        return 2
                    }
                }
                STATE_COMPLETED, is SelectImpl<*>.ClauseData -> return 3
                STATE_CANCELLED -> return 2
                // The first early selection becomes a one-element list and later ones are
                // appended, for example REG to [a] to [a, b]; each of these returns 1.
                STATE_REG -> if (state.compareAndSet(curState, listOf(clauseObject))) return 1
                is List<*> -> if (state.compareAndSet(curState, curState + clauseObject)) return 1
                else -> error("Unexpected state: $curState")
            }
        }
    }

    public inner class ClauseData(
        public val clauseObject: Any,
        private val param: Any?,
        private val onCancellationConstructor: ((SelectInstance<*>, Any?, Any?) -> (Throwable) -> Unit)?
    ) {
        /**
         * These per-clause copies are separate from SelectImpl's fields of the same name, and
         * dispose reads only these.
         */
        public var disposableHandleOrSegment: Any? = null
        public var indexInSegment: Int = -1

        /** 构造取消时的回调 */
        public fun createOnCancellationAction(select: SelectInstance<*>, internalResult: Any?): ((Throwable) -> Unit)? =
            onCancellationConstructor?.invoke(select, param, internalResult)

        /** 释放子句持有的段或句柄 */
        public fun dispose() {
            val handle = disposableHandleOrSegment
            if (handle is Segment<*>) {
                // A segment is cancelled at the stored index with the enclosing SelectImpl's
                // context; otherwise any DisposableHandle is disposed.
                handle.onCancellation(indexInSegment, null, context)
            } else {
                (handle as? DisposableHandle)?.dispose()
            }
        }
    }
}
