/*
 * Checks ConcurrentCameraCoordinator against camera sets planted by reflection in the process-wide
 * CameraManagerGlobal that CameraManager reads. It covers turning the sets into a partner map,
 * returning a partner only once its handle is added, state listeners, and an access error leaving
 * no pairs.
 */
package coordinator

import android.hardware.camera2.CameraManager
import compat.CameraAccessError
import compat.CameraManagerWrapper
import core.CameraInfoHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class ConcurrentCameraCoordinatorTest {
    private val cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)

    // What the camera service reported: present cameras and the sets that can stream together.
    private val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.hardware.camera2.CameraManager\$CameraManagerGlobal"), "get")
    /**
     * These are live fields of that shared object, so writing them changes what CameraManager
     * answers.
     */
    private val status = ReflectionHelpers.getField<MutableMap<Any, Int>>(global, "mDeviceStatus")
    private val combos = ReflectionHelpers.getField<MutableSet<Set<Any>>>(global, "mConcurrentCameraIdCombinations")

    private fun serviceReports(vararg sets: List<String>) {
        val info = Class.forName("android.hardware.camera2.CameraManager\$CameraManagerGlobal\$DeviceCameraInfo")
        fun of(id: String) = ReflectionHelpers.callConstructor(info, ClassParameter.from(String::class.java, id), ClassParameter.from(Int::class.java, 0))
        // Each id gets a status entry, and each list becomes one id combination.
        for (set in sets) { set.forEach { status[of(it)] = 1 }; combos.add(set.map(::of).toSet()) }
    }

    /**
     * The shared object outlives each test, so its cameras are cleared afterwards.
     */
    @After
    fun forgetCameras() { status.clear(); combos.clear() }

    @Test
    fun pairsConcurrentIdsPresentInCameraInfos() {
        serviceReports(listOf("0", "1"), listOf("2"))
        val coordinator = ConcurrentCameraCoordinator(CameraManagerWrapper(cameraManager))
        // Each camera maps to the others in its set; the lone camera 2 gets no entry.
        assertEquals(mapOf("0" to listOf("1"), "1" to listOf("0")), coordinator.compatibleCameras)
        assertNull(coordinator.getConcurrentCameraId("0"))
        coordinator.cameraInfos.add(CameraInfoHandle("1"))
        // Only a partner whose handle is in cameraInfos is returned.
        assertEquals("1", coordinator.getConcurrentCameraId("0"))
        assertNull(coordinator.getConcurrentCameraId("2"))
    }

    @Test
    fun listenersHearOldStateAndLeavingStateTwoDropsInfos() {
        val coordinator = ConcurrentCameraCoordinator(CameraManagerWrapper(cameraManager))
        val heard = mutableListOf<String>()
        coordinator.addListener { prev, next -> heard += "$prev>$next@${coordinator.state}" }
        coordinator.setState(2)
        coordinator.cameraInfos.add(CameraInfoHandle("1"))
        coordinator.setState(2)
        assertEquals(1, coordinator.cameraInfos.size)
        coordinator.setState(1)
        // The listener runs while state still holds the old value. A repeated setState(2) notifies
        // no one and keeps the infos, and leaving state 2 clears cameraInfos.
        assertEquals(listOf("0>2@0", "2>1@2"), heard)
        assertEquals(0, coordinator.cameraInfos.size)
    }

    @Test
    fun accessErrorLeavesNoPairs() {
        val failing = object : CameraManagerWrapper(cameraManager) {
            override fun getConcurrentCameraIds(): Set<Set<String>> = throw CameraAccessError(null)
        }
        // The CameraAccessError does not escape; the map is just empty.
        assertEquals(emptyMap<String, List<String>>(), ConcurrentCameraCoordinator(failing).compatibleCameras)
    }
}
