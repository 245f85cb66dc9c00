/*
 * MutableLiveData that ignores setValue and postValue calls equal to the current value, so an
 * unchanged value triggers no notification.
 */
package com.transsion.soundrecorder.base

import androidx.lifecycle.MutableLiveData

class DistinctLiveData<T>:MutableLiveData<T>() {
    override fun setValue(value: T) {
        if (value == getValue()) return
        super.setValue(value)
    }

    override fun postValue(value: T) {
        if(value == getValue()) return
        super.postValue(value)
    }

}
