/*
 * Function object that inflates ActivityPrivacyBinding from a LayoutInflater; Privacy passes it to
 * BaseActivity's constructor.
 */
package com.transsion.soundrecorder.privacy

import android.view.LayoutInflater
import com.transsion.soundrecorder.databinding.ActivityPrivacyBinding

internal object PrivacyBindingInflater : (LayoutInflater) -> ActivityPrivacyBinding {
    override fun invoke(p1: LayoutInflater): ActivityPrivacyBinding {
        return ActivityPrivacyBinding.inflate(p1)
    }
}
