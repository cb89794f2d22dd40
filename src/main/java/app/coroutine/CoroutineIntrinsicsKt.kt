/*
 * Starts a suspending lambda with a receiver as a coroutine that has not been intercepted yet, and
 * intercepts existing continuations on request. A compiler-generated BaseContinuationImpl lambda
 * builds its coroutine through create. Any other lambda is wrapped in an anonymous two-step state
 * machine: RestrictedContinuationImpl when the context is empty, ContinuationImpl otherwise.
 * interceptContinuation intercepts only ContinuationImpl instances.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * 协程底层函数：创建未拦截的协程、拦截协程
 */

/**
 * 创建未拦截的协程
 * 1. 如果是编译器生成的协程类，直接调用 create 方法
 * 2. 否则按上下文创建 RestrictedContinuationImpl / ContinuationImpl 匿名类，
 *    首次恢复时调用挂起函数，第二次恢复时返回结果
 */
public fun <R, T> (suspend R.() -> T).createUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // Both branches below build on the probed completion, so any installed coroutine probe sees
    // this coroutine.
    val probeCompletion = probeCoroutineCreated(completion)
    return if (this is BaseContinuationImpl) {
        create(receiver, probeCompletion)
    } else {
        val context = probeCompletion.context
        if (context === EmptyCoroutineContext) {
            // An empty context gets the restricted base class, which accepts only
            // EmptyCoroutineContext; any other context takes the ContinuationImpl branch.
            object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        // First resume: getOrThrow rethrows a failure delivered before start, then
                        // the lambda runs with this object as its continuation, so a suspension
                        // later resumes into label 1.
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                        }
                        // Second resume: the lambda had suspended and this result is its final
                        // value, which is passed on to the completion, or rethrown if it failed.
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> error("This coroutine had already completed")
                    }
            }
        } else {
            // This branch carries the context, so interceptContinuation can later wrap it through
            // the context's interceptor.
            object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                        }
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> error("This coroutine had already completed")
                    }
            }
        }
    }
}

/**
 * 拦截协程
 * 仅对 ContinuationImpl 调用 intercepted 方法进行拦截，其他协程原样返回
 */
public fun <T> Continuation<T>.interceptContinuation(): Continuation<T> {
    // Only ContinuationImpl provides intercepted(); any other continuation is returned unchanged.
    return if (this is ContinuationImpl) intercepted() else this
}
