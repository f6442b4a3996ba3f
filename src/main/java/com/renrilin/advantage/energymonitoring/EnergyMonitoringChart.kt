/*
 * Extends an MPAndroidChart bar chart to show unit run time as stacked bars split into cooling,
 * heating, dry and fan. The constructor applies a shared look once. A caller then picks one of
 * three axis setups (hourly, fortnightly or weekly), each of which sets the left-axis range and
 * replaces both label formatters, and passes entries to setChartData. The first data call builds
 * the one data set with its colours; later calls find that set by its label and only swap its
 * entries.
 */
package com.renrilin.advantage.energymonitoring

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.renrilin.advantage.ezone.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.model.GradientColor
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale

class EnergyMonitoringChart @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : BarChart(context, attrs, defStyle) {

    init {
        applyBaseStyle()
    }

    private fun applyBaseStyle() {

        // The font is read from the app's bundled assets under this path.
        val tf = Typeface.createFromAsset(context?.assets, "fonts/Roboto-Light.ttf")

        setPinchZoom(true)
        setDrawGridBackground(false)
        setDrawBarShadow(false)
        setDrawValueAboveBar(false)
        setHighlightFullBarEnabled(false)
        // Offsets are left, top, right and bottom, added around the plot area.
        setExtraOffsets(0f, 5f, 20f, 10f)
        description.isEnabled = false
        axisRight.isEnabled = false
        xAxis.setDrawGridLines(false)
        setNoDataTextColor(Color.DKGRAY)
        setNoDataText("No energy monitoring data available.")
        // Pinch zoom is capped at three times in each direction.
        viewPortHandler.setMaximumScaleX(3f)
        viewPortHandler.setMaximumScaleY(3f)

        xAxis.apply {
            xAxis.setTypeface(tf)
            setTextColor(Color.DKGRAY)
            xAxis.setTextSize(17f)
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
            xAxis.setDrawAxisLine(false)
        }
        axisLeft.apply {
            setTypeface(tf)
            setGridColor(Color.LTGRAY)
            setTextSize(17f)
            setTextColor(Color.DKGRAY)
            setDrawGridLines(false)
        }
        legend.isEnabled = false

    }

    fun setupHourlyAxes() {
        axisRight.isEnabled = false
        axisLeft.apply {
            setValueFormatter(object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    // The top tick shows the text min. in place of 60.
                    return if (value == 60f) "min." else "${value.toInt()}"
                }
            })

            setAxisMinimum(0f)
            setAxisMaximum(60f)
            setGranularity(15f)
            // (60 - 0) / 15 + 1 = 5 labels: 0, 15, 30, 45 and min.
            setLabelCount(((axisMaximum - axisMinimum) / granularity).toInt() + 1)
        }
        xAxis.apply {
            // Clearing fixed limits lets the x range follow the entries again after another setup.
            resetAxisMinimum()
            resetAxisMaximum()

            // The time is captured once here, so hour labels stay tied to the moment of setup
            // until this method is called again.
            val begin = LocalDateTime.now()
            setValueFormatter(object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    // label only every third hour, in 12-hour form
                    val hourNumber = begin.minusHours(23-value.toLong()).hour

                    return when (hourNumber) {
                        0, 3, 6, 9, 12, 15, 18, 21 -> {
                            // Hours 0 and 12 both show as 12, and 15 shows as 3.
                            val hour_text = (if (hourNumber == 0 || hourNumber == 12) 12 else hourNumber % 12).toString()
                            val post_fix = if (hourNumber < 12) "ᵃᵐ" else "ᵖᵐ"
                            "$hour_text$post_fix"
                        }
                        else -> ""
                    }
                }
            })

            setGranularity(1f)
            // Granularity 1 with 24 labels asks for one label per hourly bar.
            setLabelCount(24)
        }

    }
    fun setupFortnightAxes() {

        axisLeft.apply {
            setValueFormatter(object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return if (value == 24f) "hr" else "${value.toInt()}"
                }
            })

            setAxisMinimum(0f)
            setAxisMaximum(24f)
            setGranularity(4f)
            // (24 - 0) / 4 + 1 = 7 labels: 0, 4, 8, 12, 16, 20 and hr.
            setLabelCount(((axisMaximum - axisMinimum) / granularity).toInt() + 1)
        }
        xAxis.apply {
            resetAxisMinimum()
            resetAxisMaximum()

            setValueFormatter(object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    // X values are read as epoch-day numbers, and each bar is labelled with its
                    // day of the month.
                    return LocalDate.ofEpochDay(value.toLong()).dayOfMonth.toString()
                }
            })

            setGranularity(1f)
            // Fourteen labels, one per day of the fortnight.
            setLabelCount(14)
        }

    }


    fun setupWeeklyAxes(){
        axisLeft.apply {
            setValueFormatter(object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return if (value == 24f) "hr" else "${value.toInt()}"
                }
            })

            setAxisMinimum(0f)
            setAxisMaximum(24f)
            setGranularity(4f)
            setLabelCount(((axisMaximum - axisMinimum) / granularity).toInt() + 1)
        }
        xAxis.apply {
            resetAxisMinimum()
            resetAxisMaximum()

            setValueFormatter(object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    // The same epoch-day x values are shown as short weekday names, always in
                    // English whatever the device locale.
                    return LocalDate.ofEpochDay(value.toLong()).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
                }
            })

            setGranularity(1f)
            setLabelCount(7)
        }

    }

    fun setChartData(barValues : List<BarEntry>){

        // Once data exists, the chart reuses the set so its colours and stack labels are kept.
        if (data != null &&
            data!!.dataSetCount > 0) {
            // The set is found by an exact, case-sensitive match on the label given at creation.
            val set1 = data!!.getDataSetByLabel(
                "Unit Run Time", false) as BarDataSet
            set1.values = barValues
            // The data object recomputes its min and max before the chart recalculates its axes
            // from them.
            data!!.notifyDataChanged()
            notifyDataSetChanged()

        } else {

            val set1: BarDataSet = BarDataSet(barValues, "Unit Run Time")
            // Each stack slot gets a gradient pair of its main colour and its centre colour.
            val colors: ArrayList<GradientColor> = ArrayList<GradientColor>()
            colors.run {
                add(
                    GradientColor(
                        ContextCompat.getColor(context, R.color.cool),
                        ContextCompat.getColor(context, R.color.cool_centre_gradient)
                    )
                )
                add(
                    GradientColor(
                        ContextCompat.getColor(context, R.color.heat),
                        ContextCompat.getColor(context, R.color.heat_centre_gradient)
                    )
                )
                add(
                    GradientColor(
                        ContextCompat.getColor(context, R.color.dry),
                        ContextCompat.getColor(context, R.color.dry_centre_gradient)
                    )
                )
                add(
                    GradientColor(
                        ContextCompat.getColor(context, R.color.fan),
                        ContextCompat.getColor(context, R.color.fan_centre_gradient)
                    )
                )
            }
            set1.apply {
                setDrawIcons(false)
                // Colours go by stack index, so each entry's stacked values must be ordered
                // cooling, heating, dry, fan, matching the stack labels.
                setColors(
                    ContextCompat.getColor(context, R.color.cool),
                    ContextCompat.getColor(context, R.color.heat),
                    ContextCompat.getColor(context, R.color.dry),
                    ContextCompat.getColor(context, R.color.fan)
                )
                setGradientColors(colors)
                setStackLabels(arrayOf("Cooling", "Heating", "Dry", "Fan"))
                setAxisDependency(YAxis.AxisDependency.LEFT)
            }
            // Values are not drawn on bars and taps do not highlight. A width of 0.7 x-units
            // leaves a gap between neighbouring bars.
            val data = BarData(set1).apply {
                setDrawValues(false)
                setHighlightEnabled(false)
                setBarWidth(0.7f)
            }
            // Assigning data to the chart property makes it set up its axes and renderer for the
            // new set.
            this.data = data
        }
    }

}
