/*
 * onCreateView wires the four buttons, gets the view model and copies the current aircon key into
 * it. onResume subscribes to the view model's usage and energy subjects and starts each
 * computation once its log has a value. onPause drops those subscriptions. A period button only
 * changes viewModel.period and redraws from the subjects' latest values. showUsage turns usage
 * minutes into stacked bars, and showEnergy sums cooling and heating energy over the same window.
 */
package com.renrilin.advantage.energymonitoring

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.github.mikephil.charting.data.BarEntry
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.BaseControlFragment
import com.renrilin.advantage.airconworklogger.AirconWorkLogger
import com.renrilin.advantage.energymonitoring.model.EnergyMonth
import com.renrilin.advantage.energymonitoring.model.UsageHour
import com.renrilin.advantage.energymonitoring.model.UsageMonth
import com.renrilin.advantage.eventlogger.EventLogger
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.koin.java.KoinJavaComponent
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale

/**
 * The energy screen (tag FragmentEnergyMonitoring): the selected aircon's run time per mode as a
 * stacked bar chart over the last day (minutes per hour), week or fortnight (hours per day), with
 * the estimated energy of the same period below it.
 */
class EnergyMonitoring : BaseControlFragment(), View.OnClickListener {

    /**
     * DAY draws 24 hourly bars, WEEK 7 daily bars and FORTNIGHT 14.
     */
    enum class Period { DAY, WEEK, FORTNIGHT }

    private lateinit var viewModel: EnergyMonitoringViewModel
    private lateinit var chart: EnergyMonitoringChart
    private lateinit var estimateText: TextView
    /**
     * Holds only the subscriptions made in onResume.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_energy_monitoring, container, false)
        chart = view.findViewById(R.id.energyChart)
        estimateText = view.findViewById(R.id.energyEstimateText)
        for (id in intArrayOf(R.id.btnBack, R.id.btnEnergyDay, R.id.btnEnergyWeek, R.id.btnEnergyFortnight)) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        viewModel = ViewModelProvider(this).get(EnergyMonitoringViewModel::class.java)
        // The key is read while holding the MasterStore class lock. When no aircon is current,
        // airconId keeps the view model's earlier value.
        synchronized(MasterStore::class.java) {
            MasterStore.getInstance().currentAirconKeyOrNull?.let { viewModel.airconId = it }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Results are moved to the main thread because showUsage and showEnergy touch views.
        disposables.add(viewModel.usageMonthSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { showUsage(it) })
        disposables.add(viewModel.energyMonthSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { showEnergy(it) })
        // Each log gives its month once it runs (the work log only where energy monitoring is a feature).
        if (KoinJavaComponent.get<EventLogger>(EventLogger::class.java).eventsSubject.hasValue()) viewModel.computeUsageMonth()
        if (KoinJavaComponent.get<AirconWorkLogger>(AirconWorkLogger::class.java).workMonthSubject.hasValue()) viewModel.computeEnergyMonth()
    }

    override fun onPause() {
        super.onPause()
        // clear() disposes the subscriptions but leaves the container usable, so the next onResume
        // can add new ones. Without it, each resume would stack another pair of subscribers.
        disposables.clear()
    }

    override fun onClick(v: View) {
        val period = when (v.id) {
            R.id.btnEnergyDay -> Period.DAY
            R.id.btnEnergyWeek -> Period.WEEK
            R.id.btnEnergyFortnight -> Period.FORTNIGHT
            else -> {
                // Only btnBack reaches this branch among the wired buttons. It leaves the screen
                // and keeps the period unchanged.
                AppUtils.dispatchActivityAction(activity, "FragmentAdvancedSetup", 0)
                return
            }
        }
        viewModel.period = period
        // If a subject has not emitted yet, nothing is redrawn until its first value arrives
        // through the subscription.
        viewModel.usageMonthSubject.value?.let { showUsage(it) }
        viewModel.energyMonthSubject.value?.let { showEnergy(it) }
    }

    /**
     * Used only for WEEK and FORTNIGHT. Any period other than WEEK gives 14.
     */
    private fun days(): Int = if (viewModel.period == Period.WEEK) 7 else 14

    /** Stacks in the chart's order: cooling, heating, dry, fan. */
    private fun stack(hours: Collection<UsageHour?>, scale: Float) = floatArrayOf(
        hours.sumOf { it?.cool ?: 0 } / scale, hours.sumOf { it?.heat ?: 0 } / scale,
        hours.sumOf { it?.dry ?: 0 } / scale, hours.sumOf { it?.fan ?: 0 } / scale)

    private fun showUsage(usage: UsageMonth) {
        val entries = ArrayList<BarEntry>()
        if (viewModel.period == Period.DAY) {
            val now = LocalDateTime.now()
            // x = 23 is the current hour and x = 0 is 23 hours earlier. Each hour is looked up
            // under its own date's epoch day, so the window can span midnight. A missing day or
            // hour gives a null entry, which stacks as zeros.
            for (x in 0..23) {
                val time = now.minusHours(23L - x)
                val hour = usage.usageDays[time.toLocalDate().toEpochDay()]?.usageHours?.get(time.hour)
                entries.add(BarEntry(x.toFloat(), stack(listOf(hour), 1f)))
            }
            chart.setupHourlyAxes()
        } else {
            val today = LocalDate.now().toEpochDay()
            // The range is inclusive and each bar's x is the epoch day. With WEEK and today =
            // 19000, it covers 18994..19000, which is seven bars. Dividing by 60 turns each day's
            // summed minutes into hours.
            for (day in today - days() + 1..today) {
                val hours = usage.usageDays[day]?.usageHours?.values ?: emptyList<UsageHour>()
                entries.add(BarEntry(day.toFloat(), stack(hours, 60f)))
            }
            if (viewModel.period == Period.WEEK) chart.setupWeeklyAxes() else chart.setupFortnightAxes()
        }
        chart.setChartData(entries)
        chart.invalidate()
    }

    private fun showEnergy(energy: EnergyMonth) {
        val today = LocalDate.now().toEpochDay()
        val now = LocalDateTime.now()
        // mapNotNull drops hours with no record, so gaps add nothing to the sums. The windows
        // match those used in showUsage.
        val hours = if (viewModel.period == Period.DAY) (0..23).mapNotNull { x ->
            val time = now.minusHours(23L - x)
            energy.energyDays[time.toLocalDate().toEpochDay()]?.energyHours?.get(time.hour)
        } else (today - days() + 1..today).flatMap { energy.energyDays[it]?.energyHours?.values ?: emptyList() }
        // The string takes two numbers: the total cooling energy first, then the total heating
        // energy.
        estimateText.text = String.format(Locale.ENGLISH, getString(R.string.energyEstimate),
            hours.sumOf { it.cool }, hours.sumOf { it.heat })
    }
}
