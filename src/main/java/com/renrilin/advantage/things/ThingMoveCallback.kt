/*
 * Lets the user reorder thing rows in a RecyclerView by long-press drag through ItemTouchHelper.
 * Group and sensor rows cannot move. For a ThingViewHolder, each onMove marks the thing as being
 * moved in the thing store, asks the ThingMoveAdapter to move the row, and flags SwipeView as
 * dragging. clearView undoes all of this when the drag ends, and it shares the isElevated flag
 * with onChildDraw so the lifted look is applied once per drag.
 */
package com.renrilin.advantage.things

import android.graphics.Canvas
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.SwipeView
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

class ThingMoveCallback(private val mAdapter: ThingMoveAdapter) :
    ItemTouchHelper.Callback() {

    private var isElevated = false

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        // Returning 0 gives group and sensor rows no flags, so they never start a drag. Other rows
        // may be dragged in all four directions, and their swipe flags of 0 mean no swipe starts.
        return if (viewHolder is ThingGroupViewHolder || viewHolder is SensorViewHolder) {
            0
        } else {
            makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                0
            )
        } //dragFlags
    }

    override fun onMove(
        recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Only the dragged row's type is checked; the target's adapter position is passed to
        // moveItem as it is.
        if (viewHolder is ThingViewHolder) {
            synchronized(MasterStore::class.java) {
                // Records the dragged thing's id in the store while it moves; clearView ends the
                // move, with an empty id, when the drag ends.
                MasterStore.getInstance().stores.thingStore.itemBeingMoved(
                    viewHolder.itemView.context, true,
                    viewHolder.getThingId()
                )
            }
            mAdapter.moveItem(viewHolder, target.adapterPosition)
            SwipeView.setDragging(true)
        }
        return true
    }

    override fun onSelectedChanged(
        viewHolder: RecyclerView.ViewHolder?,
        actionState: Int
    ) {
        super.onSelectedChanged(viewHolder, actionState)
        // Only logs the change, and only for thing rows; states other than drag and idle are
        // logged as their raw number.
        if (viewHolder is ThingViewHolder) {
            when (actionState) {
                ItemTouchHelper.ACTION_STATE_DRAG -> {
                    Timber.d("onSelectedChanged " + viewHolder.getThingId() + " drag")
                }
                ItemTouchHelper.ACTION_STATE_IDLE -> {
                    Timber.d("onSelectedChanged " + viewHolder.getThingId() + " idle")
                }
                else -> {
                    Timber.d("onSelectedChanged " + viewHolder.getThingId() + " " + actionState)
                }
            }
        }
    }

    /**
     * Runs when a row's interaction ends. It clears the store's moving flag with an empty id and
     * resets scale to 1 and elevation to 0, even for a row that was never lifted.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().stores.thingStore.itemBeingMoved(
                viewHolder.itemView.context,
                false, ""
            )
        }
        SwipeView.setDragging(false)
        ViewCompat.setScaleX(viewHolder.itemView, 1.00f)
        ViewCompat.setScaleY(viewHolder.itemView, 1.00f)
        ViewCompat.setElevation(viewHolder.itemView, 0.0f)
        isElevated = false
    }

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        // isCurrentlyActive stays true while the finger holds the row. The first such frame scales
        // it to 105% and raises it, and later frames skip this until clearView resets the flag.
        if (isCurrentlyActive && !isElevated) {
            //elevate the view
            ViewCompat.setScaleX(viewHolder.itemView, 1.05f)
            ViewCompat.setScaleY(viewHolder.itemView, 1.05f)
            ViewCompat.setElevation(viewHolder.itemView, 10.0f)
            isElevated = true
        }
    }

    override fun onSwiped(
        viewHolder: RecyclerView.ViewHolder,
        direction: Int
    ) {
        //do nothing
    }

    interface ThingMoveAdapter {
        fun moveItem(viewHolder: ThingViewHolder, toPos: Int)
    }

    companion object {
        private val TAG = ThingMoveCallback::class.java.simpleName
    }
}
