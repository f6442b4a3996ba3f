package com.renrilin.advantage.lights

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber
import java.lang.ref.WeakReference

/**
 * Adapter for managing the display of existing and to-be-added light groups.
 */
internal class LightGroupAdapter : RecyclerView.Adapter<ViewHolderRename>() {
    /**
     * Created on the first onCreateViewHolder and holding that view group's context.
     */
    private var unblockTask: UnblockLightUpdatesTask? = null

    class UnblockLightUpdatesTask(context: Context) :
        Runnable {
        /**
         * Weak so a pending run does not keep the context alive. If it is collected, run does
         * nothing and light updates stay blocked.
         */
        val contextRef: WeakReference<Context>

        /*
        Constructor
        */
        init {
            // Don't leak context when executing asynchronously, store in a WeakReference
            contextRef = WeakReference(context)
        }

        /*
        body of the runnable.
        Called when thread is started
        */
        override fun run() {
            // Get a strong reference to the context for the duration of this method
            val context = contextRef.get()
            if (context != null) {
                // Unblock low-level light updates
                synchronized(MasterStore::class.java) {
                    MasterStore.getInstance().stores.lightStore
                        .setBlockLightUpdates(context, false)
                }
            }
        }
    }

    fun dismissDialog() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    fun getUnblockTask(): UnblockLightUpdatesTask? {
        return unblockTask
    }

    override fun onBindViewHolder(viewHolderRename: ViewHolderRename, position: Int) {
        viewHolderRename.bind(position)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolderRename {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.layout_light_group_rename, viewGroup, false)
        // Only the first creation captures a context; later view groups reuse the same task.
        if (null == unblockTask) {
            unblockTask = UnblockLightUpdatesTask(viewGroup.context)
        }
        return ViewHolderRename(this, view)
    }

    override fun onViewAttachedToWindow(viewHolderRename: ViewHolderRename) {
        viewHolderRename.registerBroadcasts()
    }

    override fun onViewDetachedFromWindow(viewHolderRename: ViewHolderRename) {
        viewHolderRename.unregisterBroadcasts()
    }

    /**
     * Passing null makes the next onCreateViewHolder build a fresh task.
     */
    fun setUnblockTask(unblockTask: UnblockLightUpdatesTask?) {
        this.unblockTask = unblockTask
    }

    override fun getItemCount(): Int {
        synchronized(MasterStore::class.java) {
            var count = MasterStore.getInstance().stores.lightStore.numberOfGroups()
            // One extra row for adding a group while below the limit of 10
            if (count < 10) {
                count++
            }
            Timber.d("getItemCount " + count)
            return count
        }
    }

    companion object {
        val TAG = LightGroupAdapter::class.java.simpleName
        /**
         * Shared through the companion, so dismissDialog closes whichever dialog any instance
         * stored. The reference is kept after dismissal.
         */
        var dialog: Dialog? = null // Single shared Dialog across all instances of this screen
    }
}
