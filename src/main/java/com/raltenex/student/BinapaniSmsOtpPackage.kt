/*
 * Exposes BinapaniSmsOtp to React Native as this package's only native module, with no view
 * managers; each createNativeModules call builds a new instance.
 */
package com.raltenex.student

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class BinapaniSmsOtpPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(BinapaniSmsOtp(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
