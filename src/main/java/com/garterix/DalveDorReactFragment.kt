/*
 * Hosts a React Native component inside a Fragment. newInstance builds the fragment and stores the
 * component name, optional launch props and the current Fabric flag in its arguments Bundle, under
 * the keys the ReactFragment base reads. The lifecycle overrides only log, before or after calling
 * the base class.
 */
package com.garterix

import android.os.Bundle
import com.facebook.react.ReactFragment
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.dalvedor.base.util.XLog

/**
 * 承载 React 组件的 Fragment，通过 [newInstance] 创建。
 */
class DalveDorReactFragment : ReactFragment() {

    companion object {
        private const val TAG = "DalveDorReactFragment"

        @JvmStatic
        fun newInstance(
            componentName: String,
            initialProps: Bundle? = null
        ): DalveDorReactFragment {
            XLog.i(TAG, "newInstance: componentName=$componentName")
            return DalveDorReactFragment().apply {
                // Arguments are set on the new instance before it is attached, so they are kept
                // when the fragment manager recreates the fragment.
                setupArguments(componentName, initialProps)
            }
        }
    }

    private fun setupArguments(componentName: String, initialProps: Bundle?) {
        val args = Bundle()
        args.putString("arg_component_name", componentName)
        args.putBundle("arg_launch_options", initialProps)
        // Captures the new-architecture Fabric flag as it stands at the moment the fragment is
        // built.
        args.putBoolean("arg_fabric_enabled", DefaultNewArchitectureEntryPoint.fabricEnabled)
        arguments = args
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This logs before super.onCreate, so the name is recorded even if base creation throws.
        // The safe call covers a fragment built without newInstance.
        XLog.i(TAG, "onCreate: componentName=${arguments?.getString("arg_component_name")}")
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        XLog.i(TAG, "onResume")
    }

    override fun onPause() {
        super.onPause()
        XLog.i(TAG, "onPause")
    }

    override fun onDestroy() {
        XLog.i(TAG, "onDestroy")
        super.onDestroy()
    }
}
