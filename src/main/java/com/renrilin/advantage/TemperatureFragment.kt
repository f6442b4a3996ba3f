/*
 * Subscribes to TemperatureLogger's monthSubject while the view exists and writes each month it
 * emits as text, one line per day that has a reading. Results are observed on the main thread so
 * the TextView can be set directly. The subscription is made in onCreateView and disposed in
 * onDestroyView.
 */
package com.renrilin.advantage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.launcher.tools.Utility
import com.renrilin.advantage.launcher.views.LockableViewPager
import com.renrilin.advantage.temperaturelogger.TemperatureLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.koin.java.KoinJavaComponent
import java.time.LocalDate

/** Drawer page 12: the suburb temperature log, one line a day: lowest and highest reading. */
class TemperatureFragment : Fragment() {
    fun newInstance(position: Int, pager: LockableViewPager?) =
        TemperatureFragment().apply { arguments = Bundle().apply { putInt(Utility.ARG_POSITION, position) } }

    /**
     * Holds the monthSubject subscription so that onDestroyView can end it.
     */
    private var month: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.launcher_temperature, container, false)
        val log = view.findViewById<TextView>(R.id.temperatureLog)
        month = KoinJavaComponent.get<TemperatureLogger>(TemperatureLogger::class.java).monthSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { tempMonth ->
                log.text = tempMonth.tempDays.toSortedMap().mapNotNull { (day, tempDay) ->
                    val temps = tempDay.temps?.filterNotNull().orEmpty()
                    // Days are sorted by their key, which LocalDate.ofEpochDay reads as a count of
                    // days since the epoch. A day with no non-null readings gives no line, and if
                    // no day has any, the none string is shown. Example: readings 18, null and 24
                    // give lowest 18 and highest 24.
                    if (temps.isEmpty()) null
                    else getString(R.string.launcher_temperature_day, LocalDate.ofEpochDay(day).toString(), temps.minOrNull(), temps.maxOrNull())
                }.joinToString("\n").ifEmpty { getString(R.string.launcher_temperature_none) }
            }
        return view
    }

    override fun onDestroyView() {
        // Ends the subscription, so later emissions no longer write to a view that has been
        // destroyed.
        month?.dispose()
        super.onDestroyView()
    }
}
