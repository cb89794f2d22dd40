/*
 * Checks the generated data binding classes. DataBindingUtil must pick the right binding for a
 * layout, every binding must fill all its public fields, and DataBinderMapperImpl must reject a
 * root view whose tag names another layout or is missing.
 */
package databinding

import android.view.View
import androidx.activity.ComponentActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.quabeno.clarii.DataBinderMapperImpl
import com.quabeno.clarii.R
import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun setContentViewAndBindGiveTheLayoutsBinding() {
        val binding: ViewDataBinding = DataBindingUtil.setContentView(activity, R.layout.activity_login)
        assertSame(activity.findViewById<View>(R.id.et_number), (binding as ActivityLoginBinding).etNumber)
        val web = activity.layoutInflater.inflate(R.layout.activity_web, null)
        // bind is given no layout id, so the root view's tag selects ActivityWebBinding.
        assertTrue(DataBindingUtil.bind<ViewDataBinding>(web) is ActivityWebBinding)
    }

    @Test
    fun everyBindingFindsAllItsViews() {
        val i = activity.layoutInflater
        // Each public field, read by reflection, must be non-null, and a failure names the binding
        // and the field.
        listOf(ActivityMainBinding.inflate(i), ActivityLoginBinding.inflate(i), ActivityStorageUpgradeBinding.inflate(i),
            DialogCallBinding.inflate(i), DialogTipBinding.inflate(i), DialogConfirmBinding.inflate(i),
            DialogProtocolBinding.inflate(i), ActivityCameraBinding.inflate(i), FragmentCameraBinding.inflate(i),
            ActivityWebBinding.inflate(i)).forEach { b ->
            b.javaClass.declaredFields.filter { Modifier.isPublic(it.modifiers) }
                .forEach { assertNotNull(b.javaClass.simpleName + "." + it.name, it.get(b)) }
        }
    }

    @Test
    fun aWrongOrMissingRootTagThrows() {
        val mapper = DataBinderMapperImpl()
        // Root tags take the form layout/<name>_0; this one names activity_web while
        // activity_login is asked for.
        val view = View(activity).apply { tag = "layout/activity_web_0" }
        val e = assertThrows(IllegalArgumentException::class.java) { mapper.getDataBinder(null, view, R.layout.activity_login) }
        assertEquals("The tag for activity_login is invalid. Received: layout/activity_web_0", e.message)
        // A view with no tag at all also fails.
        assertThrows(RuntimeException::class.java) { mapper.getDataBinder(null, View(activity), R.layout.activity_login) }
    }
}
