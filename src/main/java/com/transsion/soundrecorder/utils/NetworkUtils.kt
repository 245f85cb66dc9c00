/*
 * Checks the active network through ConnectivityManager. checkNetwork wraps isNetworkAvailable and
 * shows a network-error toast whenever there is no usable connection.
 */
package com.transsion.soundrecorder.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.transsion.soundrecorder.R
import toast.ToastUtils

/**
 * description: 网络判断工具类
 */
object NetworkUtils {
    fun checkNetwork(context: Context): Boolean {
        if (isNetworkAvailable(context)) {
            return true
        } else {
            // The toast is shown on every false result, so repeated calls show it repeatedly.
            ToastUtils.showToast(R.string.network_error)
            return false
        }
    }

    /**
     * Returns false when there is no active network, or when reading isAvailable throws; in that
     * case the stack trace is printed first.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        var isConnected = false
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        if (networkInfo != null) {
            try {
                isConnected = networkInfo.isAvailable
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (!isConnected) {
            return false
        } else return true
    }

    /** True while the active network is still connecting (not yet connected). */
    fun isConnecting(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting && !networkInfo.isConnected
    }
}
