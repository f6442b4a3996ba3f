package com.renrilin.advantage.doorbell

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Opened from a door bell or camera motion notification: shows the camera's name and the message. */
class ActivityDoorBell : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = listOfNotNull(intent.getStringExtra("notificationTitle"), intent.getStringExtra("notificationMessage"))
                .joinToString("\n")
        })
    }
}
