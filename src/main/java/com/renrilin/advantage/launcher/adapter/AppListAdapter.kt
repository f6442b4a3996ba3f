package com.renrilin.advantage.launcher.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.launcher.livedata.AppItemViewModel
import com.renrilin.advantage.launcher.room.model.AppItem

/**
 * When layoutRes is one of the two app drawer layouts, context must be a FragmentActivity, or the
 * cast in init fails.
 */
internal class AppListAdapter(context: Context?, private val layoutRes: Int) :
    RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {

    // Declare RecyclerView variables

    private var items: List<AppItem>? = null

    private val inflater: LayoutInflater

    /**
     * Only set for the two drawer layouts; without it, rows launch apps instead of toggling
     * visibility.
     */
    private var viewModel: AppItemViewModel? = null // Obtain the AppItemViewModel

    init {
        inflater = LayoutInflater.from(context)

        // Check the layoutRes parameter to determine whether to obtain the AppItemViewModel
        if (layoutRes == R.layout.app_drawer_package_item_list || layoutRes == R.layout.app_drawer_package_item_list_mini) {
            // Obtain the AppItemViewModel using the context
            viewModel = ViewModelProvider((context as FragmentActivity)).get<AppItemViewModel>(
                AppItemViewModel::class.java
            )
        }

    }

    // Class to hold the views for each RecyclerView item
    internal inner class AppViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        // Declare TextViews, ImageView, CheckBox, and RelativeLayout
        val nameView: TextView
        val categoryView: TextView
        val packageView: TextView
        val iconView: ImageView
        val checkBox: CheckBox
        val clickArea: RelativeLayout?

        // Constructor to initialize the UI elements
        init {
            nameView = view.findViewById(R.id.tvAppName)
            categoryView = view.findViewById(R.id.tvCategory)
            packageView = view.findViewById(R.id.tvPackageName)
            iconView = view.findViewById(R.id.imgAppIcon)
            checkBox = view.findViewById(R.id.checkboxShow)
            // Nullable because not every item layout has this view; a null here also means rows
            // launch apps.
            clickArea = view.findViewById(R.id.layoutAppClickableAreaSettings)
        }
    }

    // Bind data to each RecyclerView item
    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        if (items != null) {
            val currentAppItem =
                items!![position]
            holder.nameView.text = currentAppItem.name
            holder.categoryView.text = currentAppItem.category
            holder.packageView.text = currentAppItem.packageName
            // Convert the byte array to a Bitmap using BitmapFactory
            val iconBytes = currentAppItem.icon
            // decodeByteArray gives null for bytes it cannot decode, which leaves the icon empty.
            val bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.size)

            // Set the Bitmap as the ImageView source
            holder.iconView.setImageBitmap(bitmap)
            // Toggle mode needs a visible checkbox, the view model and a click area; any missing
            // one makes the row a launcher.
            if (holder.checkBox.getVisibility() != View.GONE && viewModel != null && holder.clickArea != null) {
                // The listener is replaced before setChecked below, so a recycled holder's old
                // listener cannot write this row's state onto the previous item.
                holder.checkBox.setOnCheckedChangeListener { buttonView, _ ->
                    currentAppItem.isShown = buttonView.isChecked

                    // Update the appItem in the database using the AppItemViewModel
                    viewModel!!.insertAppItem(
                        currentAppItem
                    )
                }

                // Set the initial state of the checkbox based on the appItem's
                // isShown value
                holder.checkBox.setChecked(currentAppItem.isShown)
                // Tapping the row flips the checkbox, so saving happens only in the checkbox
                // listener.
                holder.clickArea.setOnClickListener {
                    // Toggle the checkbox when the clickable area is tapped
                    holder.checkBox.setChecked(!holder.checkBox.isChecked())
                }
            } else {
                // Set a click listener on each item view
                holder.itemView.setOnClickListener {
                    // Any exception while starting the app is caught and shown as a short toast
                    // instead of crashing.
                    try {
                        // Get the package name from the current app item
                        val packageName = currentAppItem.packageName

                        // Start the app by launching the main activity of the package
                        val launchIntent = inflater!!.getContext()
                            .getPackageManager()
                            .getLaunchIntentForPackage(packageName)
                        inflater!!.getContext()
                            .startActivity(launchIntent)
                    } catch (e: Exception) {
                        Toast.makeText(
                            inflater!!.getContext(),
                            "Sorry package " + currentAppItem.packageName + " not found!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        } else {
            // No items: show placeholder text
            holder.nameView.text = "Empty"
        }
    }

    // Create a view holder for each RecyclerView item
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AppViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself.
        val view = inflater.inflate(layoutRes, parent, false)
        return AppViewHolder(view)
    }

    // Set the items data
    fun setItems(items: List<AppItem>?) {
        this.items = items
        // Every row is redrawn; passing null leaves the list with no rows.
        notifyDataSetChanged()
    }

    // Get the total number of RecyclerView items
    override fun getItemCount(): Int {
        return if (items != null) items!!.size else 0
    }

    companion object {
        private val TAG: String = AppListAdapter::class.java.getSimpleName()
    }
}
