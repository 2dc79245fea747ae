/*
 * Hosts a React Native screen inside a DalveDorReactFragment and forwards back presses and key-up
 * events to it. onCreate reuses a fragment restored under the same tag or adds a new one. The back
 * callback lets RN handle back first; when RN declines, it falls through to
 * invokeDefaultOnBackPressed, which disables the callback before dispatching again.
 */
package com.garterix

import android.os.Bundle
import android.view.KeyEvent

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.dalvedor.base.util.XLog

/**
 * 功能测试示例 Activity，以 Fragment 方式承载 RN 页面
 */
class TestFragmentActivity : AppCompatActivity(), DefaultHardwareBackBtnHandler {

    companion object {
        private const val TAG = "TestFragmentActivity"
        private const val RN_COMPONENT_NAME = "GarteRix"
        private const val FRAGMENT_TAG = "rn_fragment"
    }

    /**
     * This is null until onCreate assigns either the restored fragment or the new one.
     */
    private var reactFragment: DalveDorReactFragment? = null

    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            XLog.i(TAG, "handleOnBackPressed: forward to RN")
            // A true result means RN consumed the back press, so the activity stays open.
            if (reactFragment?.onBackPressed() == true) {
                return
            }
            // 详见 invokeDefaultOnBackPressed 注释
            invokeDefaultOnBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XLog.i(TAG, "onCreate: start")

        setContentView(R.layout.activity_test_fragment)

        // After recreation the fragment manager has already restored the fragment. Looking it up
        // by tag avoids stacking a second RN fragment in the container.
        reactFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as? DalveDorReactFragment
        if (reactFragment == null) {
            val fragmentArgs = Bundle()
            // disableLinking=true，禁用 RN 的 Deep Link 处理
            fragmentArgs.putBoolean("disableLinking", true)
            val newFragment = DalveDorReactFragment.newInstance(RN_COMPONENT_NAME, fragmentArgs)
            supportFragmentManager.beginTransaction()
                .replace(R.id.rn_fragment_container, newFragment, FRAGMENT_TAG)
                .commit()
            reactFragment = newFragment
            XLog.i(TAG, "onCreate: fragment added, component=$RN_COMPONENT_NAME")
        } else {
            XLog.i(TAG, "onCreate: fragment restored")
        }

        // Tying the callback to this activity's lifecycle removes it automatically when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        XLog.i(TAG, "onCreate: done")
    }

    override fun invokeDefaultOnBackPressed() {
        XLog.i(TAG, "invokeDefaultOnBackPressed")
        // 必须先 disable 才能让系统默认 onBackPressed 行为（finish）真正发生，
        // 否则 invoke 之后会再次触发本 callback 形成死循环
        backPressedCallback.isEnabled = false
        onBackPressedDispatcher.onBackPressed()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Key-up events go to the RN fragment first, and the activity's default handling runs only
        // if the fragment does not consume them.
        if (reactFragment?.onKeyUp(keyCode, event) == true) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
