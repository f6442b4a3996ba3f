package o1

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.launcher.views.LockableViewPager

/** Drawer page 0: the doorbells. The program holds no camera logic, so the page shows its title only. */
class TabZeroFragment : Fragment() {
    /**
     * newInstance is a member, so it is called on an existing instance and returns a new fragment,
     * not the receiver.
     */
    fun newInstance(position: Int, pager: LockableViewPager?) =
        TabZeroFragment().apply { arguments = Bundle().apply { putInt(Utility.ARG_POSITION, position) } }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.launcher_page_title, container, false).apply {
            findViewById<TextView>(R.id.launcherPageTitle).setText(R.string.launcher_doorbells_title)
        }
}
