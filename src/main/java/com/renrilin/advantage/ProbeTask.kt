package com.renrilin.advantage

import android.content.Context
import com.renrilin.advantage.data.AirconDevice
import java.lang.ref.WeakReference

/**
 * Sends one request to a system on the network (an AirconDevice: "request?params" at its
 * address) and hands the reply to RunnableParseData on the same thread: a JSON document goes into
 * MasterStore (with silent, only the stored-systems list takes it), an XML reply is acted on.
 * The context is held weakly; once it is gone nothing is sent.
 */
class ProbeTask(context: Context?, private val silent: Boolean) : Runnable {
    private val contextRef = WeakReference(context)
    private var device: AirconDevice? = null
    private var timeoutMs = 4500

    constructor(context: Context?, device: AirconDevice?, timeoutMs: Int, silent: Boolean) : this(context, silent) {
        this.device = device
        this.timeoutMs = timeoutMs
    }

    fun setDevice(device: AirconDevice?) {
        this.device = device
    }

    override fun run() {
        val device = device ?: return
        val context = contextRef.get() ?: return
        val reply = device.request(timeoutMs) ?: return
        RunnableParseData(context, reply, device, silent).run()
    }
}
