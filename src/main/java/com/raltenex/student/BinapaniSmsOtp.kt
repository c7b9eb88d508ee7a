/*
 * Connects the Android SMS User Consent flow to JavaScript. start registers a broadcast receiver
 * and asks the SMS Retriever client for consent. When a message arrives, the receiver opens the
 * consent screen. The activity-result listener then takes a six-digit code from the approved
 * message and emits it with its attempt id as BinapaniSmsOtpReceived. attempt holds the live
 * request id and consentAttempt the id whose screen is open, so results from a replaced or
 * cancelled request are dropped.
 */
package com.raltenex.student

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class BinapaniSmsOtp(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Id passed to start for the request in progress; null when idle, cancelled or finished.
     */
    private var attempt: Int? = null
    /**
     * Set only while a consent screen launched by the receiver awaits its result; while set, start
     * resolves false.
     */
    private var consentAttempt: Int? = null
    /**
     * Guards unregisterReceiver so Context.unregisterReceiver is never called for a receiver that
     * is not registered, which would throw.
     */
    private var receiverRegistered = false

    private val results = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != CONSENT_REQUEST) return
            val callId = consentAttempt
            consentAttempt = null
            // Both ids are cleared before this check, so a result for a cancelled or replaced
            // attempt still frees the consent slot but emits nothing.
            if (callId == null || callId != attempt) return
            attempt = null
            if (resultCode != Activity.RESULT_OK) return

            val message = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
            // For example, "Your code is 482913." yields 482913, while a message holding only a
            // seven-digit run matches nothing and emits no event.
            val code = CODE.find(message)?.value ?: return
            val event = Arguments.createMap()
            event.putInt("attempt", callId)
            event.putString("code", code)
            context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("BinapaniSmsOtpReceived", event)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(receivingContext: Context, intent: Intent) {
            if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
            val callId = attempt ?: return
            // A broadcast without a status returns before unregistering, so the receiver stays
            // registered for the next broadcast.
            val status = intent.getParcelableExtra<Status>(SmsRetriever.EXTRA_STATUS) ?: return
            // Only one broadcast is handled per attempt, so later SMS broadcasts are ignored.
            unregisterReceiver()

            val consentIntent =
                intent.getParcelableExtra<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
            val activity = currentActivity
            if (
                status.statusCode == CommonStatusCodes.SUCCESS &&
                consentIntent != null &&
                activity != null &&
                consentAttempt == null
            ) {
                try {
                    // Set before launching so onActivityResult can match the result to this
                    // attempt; the catch resets it if the launch throws.
                    consentAttempt = callId
                    activity.startActivityForResult(consentIntent, CONSENT_REQUEST)
                } catch (e: RuntimeException) {
                    consentAttempt = null
                    attempt = null
                }
                return
            }

            // A failed or timed-out status, a missing intent or no current activity ends the
            // attempt without an event.
            attempt = null
        }
    }

    init {
        context.addActivityEventListener(results)
    }

    override fun getName(): String = "BinapaniSmsOtp"

    @ReactMethod
    fun start(id: Int, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            if (consentAttempt != null) {
                promise.resolve(false)
                return@runOnUiThread
            }
            // Drops the receiver from any earlier attempt; replacing attempt makes that attempt's
            // late results mismatch.
            unregisterReceiver()
            attempt = id
            try {
                // Only senders holding this permission can deliver the broadcast.
                ContextCompat.registerReceiver(
                    context,
                    receiver,
                    IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                    "com.google.android.gms.auth.api.phone.permission.SEND",
                    null,
                    ContextCompat.RECEIVER_EXPORTED,
                )
                receiverRegistered = true
                // The promise reports whether the consent request was accepted, not whether a code
                // arrives.
                SmsRetriever.getClient(context).startSmsUserConsent(null).addOnCompleteListener { task ->
                    if (!task.isSuccessful && attempt == id) {
                        unregisterReceiver()
                        attempt = null
                    }
                    promise.resolve(task.isSuccessful)
                }
            } catch (e: RuntimeException) {
                unregisterReceiver()
                attempt = null
                promise.resolve(false)
            }
        }
    }

    @ReactMethod
    fun cancel(id: Int) {
        UiThreadUtil.runOnUiThread {
            // Stale ids are ignored; an open consent screen stays up, but its result is dropped
            // because attempt no longer matches.
            if (attempt == id) {
                attempt = null
                unregisterReceiver()
            }
        }
    }

    override fun invalidate() {
        context.removeActivityEventListener(results)
        UiThreadUtil.runOnUiThread {
            attempt = null
            consentAttempt = null
            unregisterReceiver()
        }
        super.invalidate()
    }

    private fun unregisterReceiver() {
        if (!receiverRegistered) return
        context.unregisterReceiver(receiver)
        receiverRegistered = false
    }

    companion object {
        private const val CONSENT_REQUEST = 7316
        // A six-digit code not surrounded by other digits.
        private val CODE = Regex("(?<![0-9])[0-9]{6}(?![0-9])")
    }
}
