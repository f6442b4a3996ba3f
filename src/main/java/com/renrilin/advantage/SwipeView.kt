package com.renrilin.advantage

/**
 * Whether a list item (a light, a thing) is being dragged to a new place: the drag callbacks set
 * it for as long as the drag lasts.
 */
object SwipeView {
    @Volatile
    @JvmField
    var itemDragged = false

    @JvmStatic
    fun setDragging(dragging: Boolean) {
        itemDragged = dragging
    }
}
