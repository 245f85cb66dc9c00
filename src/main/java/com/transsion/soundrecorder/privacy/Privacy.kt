/*
 * Shows either a user agreement or a privacy page in an embedded WebView, picked by an integer
 * page type carried in the launching intent. The companion's start builds that intent, and
 * initView reads the type back to set the action bar title and the page address. initView adds a
 * WebView to the layout's container, or closes the activity when there is no address or setup
 * throws. The webView field links initView, onResume and onDestroy: onResume turns on web
 * darkening in night mode, and onDestroy detaches and destroys the view.
 */
package com.transsion.soundrecorder.privacy

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.view.MenuItem
import android.webkit.WebView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.base.BaseActivity
import com.transsion.soundrecorder.databinding.ActivityPrivacyBinding
import com.transsion.widgetslib.util.ThemeHelper
import v2.AppUtils

class Privacy : BaseActivity<ActivityPrivacyBinding>(PrivacyBindingInflater) {
    companion object PrivacyLauncher {
        private const val TAG = "Privacy"


        /**
         * A null context makes this return without doing anything. NEW_TASK lets a context that is
         * not an activity start the page. With clearTask true the existing task is wiped, so this
         * page is its only activity. With false, only activities above an existing Privacy in the
         * task are cleared.
         */
        fun start(
            context: Context?, pageType: Int,
            clearTask: Boolean
        ) {
            Log.d("Privacy", "start")
            if (context == null) return
            val intent = Intent(context, Privacy::class.java)
            // This key must match the one read in initView. 0 selects the user agreement and 1 the
            // privacy page; any other value makes initView finish.
            intent.putExtra("page_type", pageType)
            if (clearTask) {
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
            } else {
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }
            context?.startActivity(intent)
        }
    }

    override fun initView() {
        super.initView()
        ThemeHelper.applyTheme(
            this, R.style.TRAmplifyUI,
            2132017168, 2132017166, false
        )
        AppUtils.adaptSystemBars(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        try {
            // A null intent gives null and a missing extra gives -1. Both fall to the else
            // branches, so the title is empty, the address is empty and the activity closes.
            val pageType = intent?.getIntExtra("page_type", -1)
            val titleRes = when (pageType) {
                0 -> R.string.setting_user_agreement
                1 -> R.string.menu_drawer_agreement
                else -> -1
            }
            // Each known type joins a fixed base with a string resource. An empty result is the
            // only signal below to close the page.
            val privacyUrl = when (pageType) {
                0 -> {
                    "https://cdn-content.example/" + getString(R.string.sound_record_user_agreement_url)
                }
                1 ->
                    "https://cdn-content.example/" + getString(R.string.common_place_privacy_url)
                else -> ""
            }
            val title = if (titleRes != -1) getString(titleRes) else ""
            supportActionBar?.title = title
            // The view is created in code and attached to the container before the address check,
            // so it exists even when the activity finishes at once; onDestroy removes it again.
            webView = WebView(this).also {
                binding.webViewContainer.addView(it)
            }
            if (privacyUrl.isNotEmpty()) {
                webView?.loadUrl(privacyUrl)
            } else {
                finish()
            }
        } catch (e: Exception) {
            Log.e(TAG, "initView, e = $e")
            finish()
        }
    }

    private var webView: WebView? = null

    override fun onDestroy() {
        // The view is detached from its container before destroy. A throwing destroy is only
        // logged, so super.onDestroy still runs. Nulling the field afterwards means a repeated
        // call does nothing.
        webView?.let {
            binding.webViewContainer.removeView(it)
            it.removeAllViews()
            try {
                it.destroy()
            } catch (ex: Throwable) {
                Log.e(TAG, "ex = ${ex.message}")
            }
            webView = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in initView behaves like the back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        Log.d("Privacy", "onResume start")
        // Only the night bits of uiMode are compared. Settings are never reset outside night mode,
        // so once darkening is on it stays on for this view's life.
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            webView!!.settings.let { settings ->
                when {
                    // Android 13 and later use algorithmic darkening. Older versions use the
                    // compat force-dark call, and only when the installed WebView supports it;
                    // otherwise nothing changes.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                        settings.isAlgorithmicDarkeningAllowed = true
                    }
                    WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) -> {
                        WebSettingsCompat.setForceDark(settings, 2)
                    }
                }
            }
        }
        Log.d("Privacy", "onResume end")
    }
}
