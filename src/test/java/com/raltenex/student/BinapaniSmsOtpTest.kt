/*
 * Exercises the SMS user-consent OTP native module under Robolectric, with a React context whose
 * emitter records every event and static mocks of Arguments and SmsRetriever. A typical test calls
 * start to register a receiver for SMS_RETRIEVED_ACTION, broadcasts a fake SMS so the module
 * launches a consent activity for result, then returns that activity's result through the context.
 * The main looper is idled after each step so that work posted there has run before asserting.
 * JUnit builds a new instance per test, so the static mocks opened in the field initializers are
 * closed in tearDown.
 */
package com.raltenex.student

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Tasks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Stand-ins, as the README says: this context and Arguments for React Native's JavaScript side,
// a Robolectric activity for the app's, SmsRetriever's client for the Play services app.
@RunWith(RobolectricTestRunner::class)
class BinapaniSmsOtpTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each emit appends a name and payload pair here; tests expect it to be empty or to hold
     * exactly one entry.
     */
    private val events = mutableListOf<Pair<String, Any?>>()
    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            events += eventName to data
        }
    }
    /**
     * getJSModule hands back the recording emitter for any interface, so every event the module
     * emits lands in events.
     */
    private val context = object : BridgeReactContext(app) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * A static mock stays registered on this thread until closed; one left open would make the
     * next test's mockStatic throw.
     */
    private val arguments: MockedStatic<Arguments> = mockStatic(Arguments::class.java)
    private val retriever: MockedStatic<SmsRetriever> = mockStatic(SmsRetriever::class.java)
    /**
     * single() also asserts that the package builds exactly one module.
     */
    private val module = BinapaniSmsOtpPackage().createNativeModules(context).single() as BinapaniSmsOtp

    @Before
    fun setUp() {
        // thenAnswer returns a fresh JavaOnlyMap per call, so each event payload is its own map
        // and is readable without a JavaScript runtime.
        arguments.`when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
        val client = mock(SmsRetrieverClient::class.java)
        retriever.`when`<Any> { SmsRetriever.getClient(any(Context::class.java)) }.thenReturn(client)
        // The stub matches a call with a null argument and returns an already completed task.
        `when`(client.startSmsUserConsent(null)).thenReturn(Tasks.forResult(null))
        // With SEND granted, broadcasts count as coming from a permitted sender until a test
        // denies it.
        shadowOf(app).grantPermissions(SEND)
        // Makes the Robolectric activity current, so the module has an activity to launch the
        // consent screen from.
        context.onHostResume(activity)
    }

    @After
    fun tearDown() {
        arguments.close()
        retriever.close()
    }

    @Test
    fun loadingGivesOneModuleAndNoViewManagers() {
        val modules = BinapaniSmsOtpPackage().createNativeModules(context)
        assertEquals(listOf("BinapaniSmsOtp"), modules.map { it.name })
        assertTrue(BinapaniSmsOtpPackage().createViewManagers(context).isEmpty())
    }

    @Test
    fun startResolvesTrueAndListens() {
        assertEquals(true, start(1))
        assertTrue(listening())
    }

    @Test
    fun consentedSmsEmitsTheCode() {
        // Attempt 7 with "Your code is 123456." should emit the six-digit run 123456 tagged with
        // attempt 7.
        answer(openConsent(7), Activity.RESULT_OK, "Your code is 123456.")
        assertEquals("BinapaniSmsOtpReceived", events.single().first)
        val event = events.single().second as JavaOnlyMap
        assertEquals(7, event.getInt("attempt"))
        assertEquals("123456", event.getString("code"))
    }

    @Test
    fun cancelledStartOpensNoConsentScreen() {
        start(7)
        module.cancel(7)
        sms()
        // A null here means no activity was started for result.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun invalidateStopsListeningAndDropsTheConsentAnswer() {
        val request = openConsent(7)
        module.invalidate()
        answer(request, Activity.RESULT_OK, "Your code is 123456.")
        assertTrue(events.isEmpty())
        // A second attempt invalidated before any SMS checks that its receiver is unregistered
        // too.
        start(8)
        module.invalidate()
        idle()
        assertFalse(listening())
    }

    @Test
    fun startResolvesFalseWhileConsentIsOpenOrWithoutPlayServices() {
        val request = openConsent(7)
        // A second start while attempt 7's consent screen is open resolves false.
        assertEquals(false, start(8))
        answer(request, Activity.RESULT_CANCELED, "")

        // From here getClient builds the real Play services client, and start must resolve false
        // without leaving a receiver registered.
        retriever.`when`<Any> { SmsRetriever.getClient(any(Context::class.java)) }.thenCallRealMethod()
        assertEquals(false, start(9))
        assertFalse(listening())
    }

    @Test
    fun timeoutOrUnpermittedSenderOpensNoConsentScreen() {
        start(7)
        sms(CommonStatusCodes.TIMEOUT)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(listening())

        start(8)
        // Once SEND is denied, the SMS broadcast must be ignored.
        shadowOf(app).denyPermissions(SEND)
        sms()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun refusedConsentOrLongerDigitRunsEmitNothing() {
        answer(openConsent(7), Activity.RESULT_CANCELED, "Your code is 123456.")
        // A seven-digit run is not taken as a code, so even a granted consent emits nothing.
        answer(openConsent(8), Activity.RESULT_OK, "Your code is 1234567.")
        assertTrue(events.isEmpty())
    }

    @Test
    fun cancelEndsOnlyItsOwnAttemptAndDropsAnOpenConsent() {
        start(7)
        // Cancelling id 8 leaves attempt 7 running, so the SMS below still opens a consent screen.
        module.cancel(8)
        sms()
        val request = shadowOf(activity).nextStartedActivityForResult.requestCode
        module.cancel(7)
        idle()
        answer(request, Activity.RESULT_OK, "Your code is 123456.")
        assertTrue(events.isEmpty())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * True while any receiver for SMS_RETRIEVED_ACTION is registered with the application.
     */
    private fun listening() = shadowOf(app).hasReceiverForIntent(Intent(SmsRetriever.SMS_RETRIEVED_ACTION))

    /**
     * Returns the promise's first resolve argument, or null if nothing arrives within 100 rounds
     * of 50 ms, about five seconds.
     */
    private fun start(id: Int): Any? {
        var resolved: Any? = null
        module.start(id, PromiseImpl(object : Callback {
            override fun invoke(vararg args: Any?) {
                resolved = args[0]
            }
        }, null))
        // The real Play services client answers from a thread of its own.
        repeat(100) {
            idle()
            if (resolved != null) return resolved
            Thread.sleep(50)
        }
        return resolved
    }

    /**
     * The consent intent is what the module launches; its request code is read back from the
     * shadow activity.
     */
    private fun sms(status: Int = CommonStatusCodes.SUCCESS) {
        context.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent("consent")),
        )
        idle()
    }

    /**
     * Throws if no consent activity was started, since nextStartedActivityForResult is then null.
     */
    private fun openConsent(id: Int): Int {
        start(id)
        sms()
        return shadowOf(activity).nextStartedActivityForResult.requestCode
    }

    private fun answer(request: Int, result: Int, message: String) {
        // The message travels under EXTRA_SMS_MESSAGE, where the module reads the SMS text from
        // the consent result.
        context.onActivityResult(activity, request, result, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
        idle()
    }

    private companion object {
        /**
         * The permission that the module checks a broadcast's sender against.
         */
        const val SEND = "com.google.android.gms.auth.api.phone.permission.SEND"
    }
}
