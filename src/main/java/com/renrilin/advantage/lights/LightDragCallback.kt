/*
 * Lets the user long-press a light row and drag it up, down, left or right, while group header
 * holders cannot be dragged and swiping is off. On each move step the dragged LightViewHolder2 is
 * flagged in the light store as being moved, its target position goes to the ItemMoveListener, and
 * SwipeView is told a drag is under way. While the finger is down, the row is enlarged and raised
 * once. clearView, which ItemTouchHelper calls when a drag ends, clears the store flag, the
 * dragging state and that enlargement.
 */
package com.renrilin.advantage.lights

import android.graphics.Canvas
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.SwipeView
import com.renrilin.advantage.jsondata.MasterStore
import timber.log.Timber

class LightDragCallback(mAdapter: ItemMoveListener) : ItemTouchHelper.Callback() {

    private val adapter = mAdapter
    /**
     * Keeps the enlarge step in onChildDraw to once per drag; clearView sets it back to false for
     * the next drag.
     */
    private var scaleApplied: Boolean = false

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {

        if (viewHolder is LightViewHolder2) {
            synchronized(MasterStore::class.java) {
                MasterStore.getInstance().stores.lightStore.lightBeingMoved(
                    viewHolder.itemView.context,
                    true,
                    viewHolder.getLightId()
                )
            }

            adapter.onItemMoved(viewHolder, target.adapterPosition)
            SwipeView.setDragging(true)
        }
        // True is returned for every holder type, and ItemTouchHelper reads it as the move having
        // been made.
        return true
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)

        if (viewHolder is LightViewHolder2) {

            when (actionState) {
                ItemTouchHelper.ACTION_STATE_IDLE -> Timber.d("onSelectedChanged ${viewHolder.getLightId()} idle")
                ItemTouchHelper.ACTION_STATE_DRAG -> Timber.d("onSelectedChanged ${viewHolder.getLightId()} drag")
                else -> Timber.d("onSelectedChanged ${viewHolder.getLightId()} $actionState")
            }
        }


    }

    /**
     * Left empty because getMovementFlags passes zero swipe flags, so no swipe gesture reaches
     * this method.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        synchronized(MasterStore::class.java) {
            // Passing false with an empty id ends the moving state that onMove set in the store.
            MasterStore.getInstance().stores.lightStore
                .lightBeingMoved(viewHolder.itemView.context, false, "")
        }

        SwipeView.setDragging(false)
        ViewCompat.setScaleX(viewHolder.itemView, 1f)
        ViewCompat.setScaleY(viewHolder.itemView, 1f)
        ViewCompat.setElevation(viewHolder.itemView, 0f)
        scaleApplied = false
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {

        // Returning zero flags means group header holders can be neither dragged nor swiped.
        if (viewHolder is LightGroupViewHolder) return 0
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0)
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        super.onChildDraw(
            c,
            recyclerView,
            viewHolder,
            dX,
            dY,
            actionState,
            isCurrentlyActive
        )
        // Scale the dragged view
        if (isCurrentlyActive && !scaleApplied) {
            ViewCompat.setScaleX(viewHolder.itemView, 1.05f)
            ViewCompat.setScaleY(viewHolder.itemView, 1.05f)
            ViewCompat.setElevation(viewHolder.itemView, 10f)
            scaleApplied = true
        }
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    /**
     * Called on every onMove step, so one long drag can report several positions in turn.
     */
    interface ItemMoveListener {
        fun onItemMoved(viewHolder: LightViewHolder2, toPos: Int)
    }

    companion object {
        private val TAG: String = LightDragCallback::class.java.simpleName
    }
}
