/*
 * Lists thing groups for renaming, with one ViewHolderRename per row and the row count taken from
 * the store's group count under the MasterStore lock. The adapter creates an
 * EnableItemUpdatesRunnable from the first parent context it sees and hands itself to each holder.
 * The dialog kept in the companion is shared by every instance and closed through dismissDialog,
 * which does nothing when it is null.
 */
package com.renrilin.advantage.things

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber
import java.lang.ref.WeakReference

class ThingGroupRenameAdapter : RecyclerView.Adapter<ViewHolderRename>() {
    var thingAdapter: EnableItemUpdatesRunnable? = null


    companion object {
        private val TAG = ThingGroupRenameAdapter::class.java.simpleName
        var dialog: Dialog? = null

    }

    fun dismissDialog()
    {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    override fun onBindViewHolder(holder: ViewHolderRename, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolderRename {
        val view = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.layout_thing_group_rename,
            viewGroup, false
        )
        // Created only once, from the first parent's context; the runnable holds that context only
        // weakly.
        if (thingAdapter == null) thingAdapter = EnableItemUpdatesRunnable(viewGroup.context)
        return ViewHolderRename(this, view)
    }

    override fun onViewAttachedToWindow(holder: ViewHolderRename) {
        holder.registerReceivers()
    }

    override fun onViewDetachedFromWindow(holder: ViewHolderRename) {
        holder.unregisterReceivers()
    }



    override fun getItemCount(): Int {
        var groupNumber: Int
        synchronized(MasterStore::class.java) {
            groupNumber =
                MasterStore.instance.stores.thingStore.numberOfGroups()

            // Below 10 groups one extra row is shown, so 3 groups give 4 rows, while 10 or more
            // give exactly the group count.
            if (groupNumber < 10) {
                groupNumber++
                Timber.d("getItemCount $groupNumber")
                return groupNumber
            }
            else {
                Timber.d("getItemCount $groupNumber")
                return groupNumber
            }
        }
    }

    class EnableItemUpdatesRunnable(context: Context) : Runnable {
        val contextRef: WeakReference<Context>

        init {
            contextRef = WeakReference(context)
        }

        /**
         * Does nothing once the context has been collected; otherwise it clears the store's
         * item-update block under the MasterStore lock.
         */
        override fun run() {
            val context = contextRef.get()
            if (context != null) {
                synchronized(MasterStore::class.java) {
                    MasterStore.instance.stores.thingStore.setBlockItemUpdates(
                        context,
                        false
                    )
                }
            }
        }
    }

}
