/*
 * Shows the house's locks as a list, with the lock message as the page title, both fed from a
 * LocksRepository got from Koin. Two repository streams are observed on the main thread for as
 * long as the view exists. Each new list of lock models goes to the adapter's submitList, and each
 * message replaces the title text. Both subscriptions sit in one CompositeDisposable that
 * onDestroyView clears.
 */
package com.renrilin.advantage.locks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.launcher.views.LockableViewPager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.koin.java.KoinJavaComponent

/** Drawer page 5: the house's locks (LocksAdapter rows over LocksRepository) and its lock message. */
class LocksFragment : Fragment() {
    /**
     * The position is stored in the new fragment's arguments under Utility.ARG_POSITION.
     */
    fun newInstance(position: Int, pager: LockableViewPager?) =
        LocksFragment().apply { arguments = Bundle().apply { putInt(Utility.ARG_POSITION, position) } }

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.launcher_recycler, container, false)
        val title = view.findViewById<TextView>(R.id.launcherPageTitle)
        val repository = KoinJavaComponent.get<LocksRepository>(LocksRepository::class.java)
        val adapter = LocksAdapter(repository)
        view.findViewById<RecyclerView>(R.id.launcherRecycler).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        disposables.add(repository.locksModelSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { adapter.submitList(it) })
        disposables.add(repository.lockMessage.observeOn(AndroidSchedulers.mainThread()).subscribe { title.text = it })
        return view
    }

    override fun onDestroyView() {
        // Using clear rather than dispose keeps the container accepting new subscriptions when
        // onCreateView runs again for a new view.
        disposables.clear()
        super.onDestroyView()
    }
}
