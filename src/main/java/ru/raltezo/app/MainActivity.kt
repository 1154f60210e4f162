package ru.raltezo.app

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Status and navigation bars share one color; parseColor throws IllegalArgumentException
        // on a malformed string.
        window.statusBarColor = Color.parseColor("#0A1018")
        window.navigationBarColor = Color.parseColor("#0A1018")
        setContent { AppRoot() }
    }
}
