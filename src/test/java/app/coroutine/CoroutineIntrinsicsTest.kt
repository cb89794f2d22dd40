/*
 * Tests the coroutine start helpers. A suspend lambda or function reference is started with
 * createUnintercepted and then interceptContinuation. The body runs until parkedLength suspends,
 * and the receiver's length reaches the completion only after the parked continuation is resumed.
 * The tests also check that an interceptor in the context wraps each dispatch, and that a failure
 * passed in as the first resume goes straight to completion.
 */
package app.coroutine

import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Shared at file level; each test overwrites it on suspension and then resumes it, so the tests
 * must not run concurrently.
 */
private var parked: Continuation<Unit>? = null

private suspend fun String.parkedLength(): Int {
    // Suspends until a test resumes parked, so the result cannot arrive earlier.
    suspendCoroutine { parked = it }
    return length
}

class CoroutineIntrinsicsTest {
    private val results = mutableListOf<Result<Int>>()

    private fun completion(context: CoroutineContext) = Continuation<Int>(context) { results += it }

    @Test
    fun lambdaStartsAndResumesAfterSuspending() {
        val block: suspend String.() -> Int = { parkedLength() }
        block.createUnintercepted("abc", completion(EmptyCoroutineContext)).interceptContinuation().resume(Unit)
        // The coroutine is parked, so completion has not been called yet.
        assertEquals(0, results.size)
        parked!!.resume(Unit)
        assertEquals(listOf(Result.success(3)), results)
    }

    @Test
    fun functionReferenceRunsThroughTheInterceptor() {
        val dispatched = mutableListOf<Continuation<*>>()
        val interceptor = object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
            override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
                Continuation(continuation.context) { dispatched += continuation; continuation.resumeWith(it) }
        }
        String::parkedLength.createUnintercepted("abcd", completion(interceptor)).interceptContinuation().resume(Unit)
        parked!!.resume(Unit)
        assertEquals(listOf(Result.success(4)), results)
        // One dispatch for the start and one for resuming the continuation that suspendCoroutine
        // intercepted.
        assertEquals(2, dispatched.size)
    }

    @Test
    fun failedFirstResumeReachesCompletion() {
        val error = IllegalStateException("x")
        // Resumed with a failure instead of Unit, so the completion receives that same exception
        // as its only result.
        String::parkedLength.createUnintercepted("a", completion(EmptyCoroutineContext)).resumeWith(Result.failure(error))
        assertEquals(listOf(Result.failure<Int>(error)), results)
    }
}
