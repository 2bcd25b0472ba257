package com.welnorix.footmesh

import android.content.pm.ApplicationInfo
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import com.welnorix.footmesh.ui.FootMeshTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge with a transparent, dark-style status bar.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))
        // The "fmShot" intent extra is only read in debuggable builds and handed to Root.
        val shot = if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            // Null also when there is no intent or the extra is absent.
            intent?.getStringExtra("fmShot") else null
        // Root always gets null in non-debuggable builds.
        setContent { FootMeshTheme { Root(shot) } }
    }
}
