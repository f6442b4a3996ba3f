package com.renrilin.advantage

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renrilin.advantage.ezone.R

/** The program's start: the main activity that hosts every screen. */
class ActivityMain : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
