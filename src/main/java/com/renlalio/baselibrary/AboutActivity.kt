/*
 * Shows the about screen, filling aboutVersion with the app's label, a space, "v" and the version
 * name.
 */
package com.renlalio.baselibrary

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * 关于我们
 */
class AboutActivity : AppCompatActivity(R.layout.activity_about) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads BaseConstant.versionName, which needs BaseConstant.context to be set before this
        // screen opens.
        findViewById<TextView>(R.id.aboutVersion).text =
            "${applicationInfo.loadLabel(packageManager)} v${BaseConstant.versionName}"
    }
}
