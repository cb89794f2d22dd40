/*
 * Tests SelectImpl's clause disposal and trySelectDetailed results. The file-level suppressions
 * let the test call internal members. Each test starts from a fresh select with a handle that
 * counts its disposals.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.select

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext

class SelectImplTest {
    private val select = SelectImpl<Unit>(EmptyCoroutineContext)
    private var disposed = 0
    private val handle = DisposableHandle { disposed++ }

    @Test
    fun cancellationDisposesRegisteredClausesOnce() {
        select.disposeOnCompletion(handle)
        // Registered twice, so one cancellation disposes it twice.
        select.disposeOnCompletion(handle)
        select.invoke(CancellationException())
        // A second cancellation disposes nothing more; the count stays 2.
        select.invoke(CancellationException())
        assertEquals(2, disposed)
        assertEquals("CANCELLED", select.trySelectDetailed(handle, Unit).name)
    }

    @Test
    fun joinOfAFinishedJobIsSelectedWhileRegisteringAndWinsOverCancellation() {
        val job = Job().apply { complete() }
        select.disposeOnCompletion(handle)
        // The job has already finished, so registering its onJoin clause selects at once.
        job.onJoin.regFunc(job, select, null)
        assertEquals("ALREADY_SELECTED", select.trySelectDetailed(handle, Unit).name)
        select.invoke(CancellationException())
        // The select was already won, so cancellation does not dispose the handle.
        assertEquals(0, disposed)
    }

    @Test
    fun clauseFiringWhileRegisteringIsRecorded() {
        // No clause has been registered, so every attempt is answered REREGISTER.
        assertEquals("REREGISTER", select.trySelectDetailed("a", 1).name)
        assertEquals("REREGISTER", select.trySelectDetailed("b", 2).name)
    }
}
