/*
 * Shows an agreement's title and text from string resources, chosen by an AgreementType passed by
 * name in the Intent.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.R

/**
 * Each entry pairs the page title with the string resource that holds its text.
 */
enum class AgreementType(val title: String, val textId: Int) {
    fuwu("用户服务协议", R.string.user_agreement_text)
}

/**
 * 协议内容页
 */
class AgreementContentActivity : AppCompatActivity(R.layout.activity_agreement_content) {

    companion object {
        private const val TYPE = "type"

        /**
         * The name goes into the extra, not the enum, so the Intent carries a plain string.
         */
        fun getIntent(context: Context, type: AgreementType): Intent =
            Intent(context, AgreementContentActivity::class.java).putExtra(TYPE, type.name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to fuwu. A name that matches no entry makes valueOf throw
        // IllegalArgumentException.
        val type = AgreementType.valueOf(intent.getStringExtra(TYPE) ?: AgreementType.fuwu.name)
        findViewById<TextView>(R.id.agreementTitle).text = type.title
        findViewById<TextView>(R.id.agreementText).setText(type.textId)
    }
}
