/*
 * Offers ways to reach support, one row each: an in-app feedback form, the device's email app,
 * copying the shown email address, an online customer-service chat, and copying a fixed QQ number.
 * All rows are wired in initListener, called once from onCreate after the layout is set. Links
 * that need an outside app catch the failure and either show a toast or fall back to the in-app
 * web view.
 */
package com.renlalio.location.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R

class FeedbackActivity :AppCompatActivity(R.layout.activity_feedback){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        findViewById<RelativeLayout>(R.id.sendFeedback).setOnClickListener {
            startActivity(Intent(this, SendFeedbackActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.sendMail).setOnClickListener {
            try {
                // ACTION_SENDTO with a mailto URI matches only email clients; if none is
                // installed, startActivity throws, and the catch shows a toast asking the user to
                // install one.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:support@mail.example")
                startActivity(intent)
            } catch (e: Exception) {
                toast("请先安装邮箱应用")
            }
        }

        findViewById<ImageView>(R.id.endIcon2).setOnClickListener {
            //复制邮箱
            val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the text shown in the email TextView, so the clipboard follows the layout,
            // not the mailto address above.
            cmb.setPrimaryClip(ClipData.newPlainText("邮箱", findViewById<TextView>(R.id.email).text.toString()))
            toast("复制成功")
        }

        findViewById<RelativeLayout>(R.id.sendQQ).setOnClickListener {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://000000.kefu.easemob.com/webim/im.html?configId=YOUR_EASEMOB_CONFIG_ID")
                    )
                )
            } catch (e: Exception) {
                // If no app can open the chat link, the same page loads in the app's own
                // WebViewActivity.
                startActivity(
                    WebViewActivity.getIntent(
                        this,
                        "https://000000.kefu.easemob.com/webim/im.html?configId=YOUR_EASEMOB_CONFIG_ID"
                    )
                )
            }
        }

        findViewById<ImageView>(R.id.endIcon3).setOnClickListener {
            //复制QQ
            val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Unlike the email row, the copied value is a fixed string, not read from the layout.
            cmb.setPrimaryClip(ClipData.newPlainText("QQ", "123456789"))
            toast("复制成功")
        }
    }
}
