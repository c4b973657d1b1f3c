/*
 * Lets library code schedule a worker through its companion object, with a delay in milliseconds.
 */
package org.symevik.android.distributor

import android.content.Context

/**
 * The companion of a worker class: runs the worker [delay] ms from now.
 */
interface WorkerCompanion {
    fun run(context: Context, delay: Long)
}
