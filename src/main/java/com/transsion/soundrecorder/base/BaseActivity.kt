/*
 * Base activity whose onCreate, after super.onCreate, calls the phone-state permission dialog
 * helper and the context check, inflates the view binding with the constructor's function, sets
 * its root as content and calls initView; subclasses override isEdgeToEdgeEnabled and initView.
 */
package com.transsion.soundrecorder.base

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import com.vellatro.soundrecorder.CoreActivity
import com.transsion.soundrecorder.utils.ContextValidator
import app.util.RecorderUtils

abstract class BaseActivity<VB : ViewBinding>(private val inflateBinding: (LayoutInflater) -> VB) :
    CoreActivity() {

    val className: String = this.javaClass.simpleName
    protected lateinit var binding: VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(className, "onCreate: ")
        RecorderUtils.showPhoneStatePermissionDialog(this, isEdgeToEdgeEnabled())
        ContextValidator.check(this)
        // binding is lateinit, so any read before this line throws.
        binding = inflateBinding.invoke(layoutInflater)
        setContentView(binding.root)
        initView()
        Log.d(className, "onCreate: end")
    }

    protected open fun isEdgeToEdgeEnabled() = true

    protected open fun initView() {

    }
}
