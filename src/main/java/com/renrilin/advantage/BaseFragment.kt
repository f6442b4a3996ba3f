package com.renrilin.advantage

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renrilin.advantage.ezone.R

/**
 * Base of the setup screens (lights and things setup): shows the dealer's phone number and logo
 * that the subclass reads from the system, and dials the number when it is tapped.
 */
abstract class BaseFragment : Fragment(), View.OnClickListener {
    val baseActivity: Activity? get() = activity
    abstract val dealerPhoneNumber: String
    abstract val dealerLogoPin: String

    /** Fills the dealer views: the number (hidden when there is none) and the logo "dealer_<pin>". */
    protected fun setupViews(view: View) {
        view.findViewById<TextView>(R.id.dealerPhoneNumber)?.let {
            it.text = dealerPhoneNumber
            it.visibility = if (dealerPhoneNumber.isEmpty()) View.GONE else View.VISIBLE
            it.setOnClickListener(this)
        }
        view.findViewById<ImageView>(R.id.logoImageView)?.let {
            val logo = resources.getIdentifier("dealer_$dealerLogoPin", "drawable", requireContext().packageName)
            if (logo != 0) it.setImageResource(logo) else it.visibility = View.GONE
        }
    }

    protected fun initViews(view: View) = setupViews(view)

    override fun onClick(v: View) {
        if (v.id == R.id.dealerPhoneNumber) DeviceSync.dialPhoneNumber(dealerPhoneNumber)
    }
}
