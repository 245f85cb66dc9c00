/*
 * Sends analytics events through MarkPointUtil and decides whether analytics collection is on. A
 * single lazily built instance configures MarkPointUtil once in its initializer. trackData packs
 * each event's params into one reused Bundle, and checkCycleTrack flushes daily translation totals
 * as events. startPrivacyFlow walks the consent states, shows the agreement dialog when needed,
 * and records a refusal in shared preferences when the dialog is hidden.
 */
package com.transsion.soundrecorder.tracker

import android.app.Activity
import android.app.ActivityManager
import android.app.FragmentManager
import android.content.Context
import android.os.Bundle
import android.view.View
import app.analytics.AnalyticsManager
import app.gdpr.DefaultGdprCallback
import app.util.RecorderUtils
import com.vellatro.soundrecorder.RecorderApplication
import com.transsion.privacy.MarkPointUtil
import com.transsion.soundrecorder.play.TranslationPrefs
import com.transsion.soundrecorder.privacy.Privacy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MarkPointService private constructor() : TrackSink {

    /**
     * Reused by every trackData call, so it is cleared first; otherwise one event's params would
     * carry into the next.
     */
    private val bundle = Bundle()

    init {
        val context = RecorderApplication.getContext()
        MarkPointUtil.recordEvent(context, context.packageName, 6113, 0, false, true)
        MarkPointUtil.setReportEnabled(false)
        MarkPointUtil.setSdkEnabled(false)
        MarkPointUtil.listenForPrivacyChange(context)
    }

    companion object {
        /**
         * SYNCHRONIZED so that concurrent first calls build the instance, and run init, only once.
         */
        private val instance: Lazy<MarkPointService> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            MarkPointService()
        }

        @JvmStatic
        fun getInstance(): MarkPointService {
            return instance.value
        }
    }

    override fun trackData(key: String, id: Long, map: Map<String, Any>?) {
        // Drops every event while the UI is driven by the monkey test tool.
        if (ActivityManager.isUserAMonkey()) return
        bundle.clear()
        if (map != null) {
            map.forEach {
                val value = it.value
                // Only String and Int values are copied. For example, {type=2, rate=1.5} yields
                // type=2 plus os_v, and rate is dropped. os_v is put last, so it overrides a map
                // entry with that key.
                when (value) {
                    is String -> bundle.putString(it.key, value)
                    is Int -> bundle.putInt(it.key, value)
                }
            }
        }
        bundle.putString("os_v", RecorderUtils.getOsVersion())
        MarkPointUtil.trackEvent(key, bundle, id)
    }

    suspend fun checkCycleTrack() {
        // Runs on the IO dispatcher. Each daily total is reported and then reset, so zero totals
        // are still reset even when trackTransferDuration or trackSuccessfulTranslation sends
        // nothing for them.
        withContext(Dispatchers.IO) {
            val pref = TranslationPrefs.getInstance()
            if (pref.isNewDayForTrackAudio()) {
                val duration = pref.getTransAudioDuration()
                val cnt = pref.getTransAudioCount()
                TrackEvents.trackTransferDuration(duration, cnt)
                pref.resetTransAudioCount()
                pref.resetTransAudioDuration()
            }
            if (pref.isNewDayForTrackText()) {
                val translationCnt = pref.getTransCount()
                TrackEvents.trackSuccessfulTranslation(translationCnt)
                pref.resetTransCount()
            }
        }
    }

    fun startPrivacyFlow(context: Context, fragmentManager: FragmentManager) {
        MarkPointUtil.setEventParams(611360000028L, "privacy_policy_cl", "version")
        checkPrivacyPolicy(context, fragmentManager)
        MarkPointUtil.setPrivacyListener(object : DefaultGdprCallback() {
            override fun onUserAgreementClick(view: View) {
                Privacy.start(view.context, 0, false)
            }

            override fun onPrivacyPolicyClick(view: View) {
                Privacy.start(view.context, 1, false)
            }

            override fun onAgreementDialogShown(activity: Activity) {
            }

            // Any hiding of the agreement dialog marks privacy as refused, and the next
            // checkPrivacyPolicy reads that flag when no agreement is recorded.
            override fun onAgreementDialogHidden(activity: Activity) {
                refusePrivacy()
            }
        })
    }

    private fun checkPrivacyPolicy(context: Context, fragmentManager: FragmentManager) {
        // Order of checks: if the experience setting is on, collection is enabled. Otherwise, a
        // changed privacy version clears the refused flag and shows the dialog. Failing that, a
        // prior agreement enables collection. Failing that, the dialog shows unless privacy was
        // refused, and a refusal disables collection and clears data.
        if (MarkPointUtil.isUserExperienceOn(context)) {
            applyTrackingConsent(enabled = true)
        } else {
            if (MarkPointUtil.updatePrivacyVersion(context)) {
                acceptPrivacy()
                MarkPointUtil.showPrivacyDialog(context, fragmentManager, false)
            } else {
                if (MarkPointUtil.hasAgreedPrivacy(context)) {
                    applyTrackingConsent(enabled = true)
                } else {
                    if (!isPrivacyRefused()) {
                        MarkPointUtil.showPrivacyDialog(context, fragmentManager, false)
                    } else {
                        applyTrackingConsent(enabled = false)
                    }
                }
            }
        }
    }

    private fun isPrivacyRefused(): Boolean {
        val context = RecorderApplication.getContext()
        return context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getBoolean(
            "gdpr_privacy_refused",
            false
        )
    }

    private fun setPrivacyRefused(refused: Boolean) {
        val context = RecorderApplication.getContext()
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit()
            .putBoolean("gdpr_privacy_refused", refused).apply()
    }

    private fun acceptPrivacy() {
        setPrivacyRefused(false)
    }

    private fun refusePrivacy() {
        setPrivacyRefused(true)
    }

    private fun applyTrackingConsent(enabled: Boolean) {
        if (enabled) {
            AnalyticsManager.getInstance().setCollectionEnabled(true)
        } else {
            AnalyticsManager.getInstance().setCollectionEnabled(false)
            AnalyticsManager.getInstance().clearData()
        }
    }
}
