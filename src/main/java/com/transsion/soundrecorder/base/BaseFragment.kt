/*
 * Base fragment that inflates its view binding in onCreateView through the constructor's function
 * and then calls setupViews from onViewCreated, where binding is already set.
 */
package com.transsion.soundrecorder.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

abstract class BaseFragment<VB : ViewBinding>(private val inflateBinding: (LayoutInflater, ViewGroup?, Boolean) -> VB) :
    Fragment() {

    private var _binding: VB? = null

    val className: String = this.javaClass.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // false leaves attaching the view to container to the fragment manager.
        _binding = inflateBinding.invoke(inflater, container, false)
        return binding.root
    }

    /**
     * Throws NullPointerException while _binding is null, as before onCreateView has run.
     */
    protected val binding
        get() = _binding!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    protected abstract fun setupViews()
}
