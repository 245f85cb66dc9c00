/*
 * MutableLiveData for loaded data plus a state LiveData that setError, setSuccess and
 * setSuccessData move to Error or Success; errorMessage keeps the last non-empty error message.
 */
package com.transsion.soundrecorder.base

import androidx.lifecycle.MutableLiveData

class StatusLiveData<T> : MutableLiveData<T>() {
    private var errorMessage: String? = null

    /**
     * Setting value needs the main thread, so create this object there.
     */
    val state = MutableLiveData<LoadState>().also { it.value = LoadState.Idle }

    fun setError(
        message: String? = null,
        clearData: Boolean = false
    ) {
        if (!message.isNullOrEmpty()) this.errorMessage = message
        if (clearData)
            super.setValue(null)
        state.value = LoadState.Error
    }

    fun setSuccess() {
        state.value = LoadState.Success
    }

    fun setSuccessData(data: T){
        super.setValue(data)
        setSuccess()
    }

    enum class LoadState {
        Idle, Loading, Success, Error, Empty
    }
}
