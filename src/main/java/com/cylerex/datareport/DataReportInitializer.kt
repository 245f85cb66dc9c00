package com.cylerex.datareport

import android.content.Context
import report.DataReporter
import w0.a_2

/**
 * Startup hook for a_2; its b(context) initializes DataReporter and a() returns an empty list.
 */
class DataReportInitializer : a_2<Any> {

    override fun a(): List<Class<out a_2<*>>?> {
        return ArrayList()
    }

    override fun b(context: Context): Any {
        initReport(context)
        return Unit
    }

    fun initReport(context: Context) {
        DataReporter.initialize(context)
    }
}
