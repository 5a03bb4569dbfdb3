/*
 * Shows a bottom-anchored, non-cancelable consent dialog with clickable service agreement and
 * privacy policy links. The showDialog method skips the dialog once acceptance has been stored,
 * and then runs the callback at once. Accepting saves the flag and runs the callback. Declining
 * closes the host activity.
 */
package com.renlalio.baselibrary.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView

import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.SPUtil

class AgreementDialog(context: Context) : Dialog(context) {

    companion object {
        private const val AGREEMENT_KEY = "AGREEMENT_KEY"

        fun showDialog(activity: Activity, agreementAction: () -> Unit) {
            // An earlier acceptance is remembered, so the dialog appears at most until the user
            // agrees.
            if (SPUtil.getInstance().getBoolean(AGREEMENT_KEY)) {
                agreementAction()
                return
            }
            AgreementDialog(activity).apply {
                // Because it can't be cancelled, the user has to choose one of the two buttons.
                setCancelable(false)
                setOnPositiveClick {
                    // The flag is saved before the callback runs, so the next launch skips the
                    // dialog even if the callback fails.
                    SPUtil.getInstance().putBoolean(AGREEMENT_KEY, true)
                    it.dismiss()
                    agreementAction()
                }
                setOnNegativeClick {
                    it.dismiss()
                    // Declining finishes the calling activity, so the app cannot be used without
                    // consent.
                    activity.finish()
                }
                show()
            }
        }
    }

    /**
     * The content view is set here, not in onCreate, so the button setters can find their views
     * before show() is called.
     */
    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        setContentView(R.layout.dialog_agreement_new)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appName = context.applicationInfo.loadLabel(context.packageManager)
        val ua = SpannableString("《用户服务协议》")
        val pp = SpannableString("《隐私政策》")

        // Posting the scroll lets it run after layout, so it moves to the bottom of the real
        // content height.
        findViewById<ScrollView>(R.id.scrollView).post {
            findViewById<ScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_DOWN)
        }

        // The span covers the whole bracketed title, so a tap anywhere on it opens the agreement
        // page.
        ua.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.gotoProtocolText(context, WebViewActivity.ProtocolEnum.ua)
            }
        }, 0, ua.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        pp.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.gotoProtocolText(context, WebViewActivity.ProtocolEnum.pp)
            }
        }, 0, pp.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val agreementContent = findViewById<TextView>(R.id.agreementContent)
        SpannableStringBuilder().let {
            it.append("尊敬的用户欢迎使用“$appName“ 在您使用前请仔细阅读")
            it.append(ua)
            it.append("和")
            it.append(pp)
            it.append(",包括将严格遵守您同意的各项条款使用您的信息,以便为您提供更好的服务；")
            it.append("点击“同意”代表着您已阅读并同意。\n")
            it.append("定位需要对方授权并同意。\n")

            agreementContent.text = SpannedString(it)
        }
        // Without LinkMovementMethod the ClickableSpans would not get taps.
        findViewById<TextView>(R.id.agreementContent).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Each call replaces the previous listener, and the dialog is passed so the action can dismiss
     * it.
     */
    fun setOnPositiveClick(action: (Dialog) -> Unit) {
        findViewById<TextView>(R.id.yes).setOnClickListener {
            action(this)
        }
    }

    fun setOnNegativeClick(action: (Dialog) -> Unit) {
        findViewById<TextView>(R.id.no).setOnClickListener {
            action(this)
        }
    }

}
