package com.cylerex.datareport

import android.content.Context
import report.DataReporter
import androidx.startup.Initializer

/**
 * Startup hook for Initializer; its create(context) initializes DataReporter and dependencies() returns an empty list.
 */
class DataReportInitializer : Initializer<Any> {

    override fun dependencies(): List<Class<out Initializer<*>>?> {
        return ArrayList()
    }

    override fun create(context: Context): Any {
        initReport(context)
        return Unit
    }

    fun initReport(context: Context) {
        DataReporter.initialize(context)
    }
}
