/*
 * Validates the content field on each tap, then posts content, contact and the current user id. A
 * loading dialog shows until an answer or error arrives. Only a code 200 answer closes the screen;
 * other codes show the server's msg as a toast.
 */
package com.renlalio.location.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import org.json.JSONObject

/**
 * 意见反馈: sends the text and the optional contact to the server, and closes once it is taken.
 */
class SendFeedbackActivity : AppCompatActivity(R.layout.activity_send_feedback) {

    /**
     * Lazy, so the dialog is built only when feedback is first sent.
     */
    private val loadingDialog by lazy {
        LoadingDialog(this).setTitleText("提交中...")
    }
    /**
     * Kept so that a resend and onDestroy can both cancel the request still pending.
     */
    private var sendRequest: StringRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.sendFeedbackBtn).setOnClickListener {
            val content = findViewById<EditText>(R.id.feedbackContent).text.toString().trim()
            val contact = findViewById<EditText>(R.id.feedbackContact).text.toString().trim()
            // Content is trimmed first, so input that is only whitespace counts as empty. Contact
            // may stay empty.
            if (content.isEmpty()) {
                toast("请输入反馈内容")
                return@setOnClickListener
            }
            sendFeedback(content, contact)
        }
    }

    private fun sendFeedback(content: String, contact: String) {
        loadingDialog.show()
        // Cancelling the earlier request means only the latest tap's answer reaches the callbacks.
        sendRequest?.cancel()
        sendRequest = LocationNetworkUtil.sendPostSecret(
            "http://api.example/weilaixing/first/feedback",
            mapOf("user_id" to UserInfo2.getUserInfo()?.user_id, "content" to content, "contact" to contact),
            {
                iLog(it, "意见反馈")
                loadingDialog.dismiss()
                // A body that is not JSON, or one missing code or msg, lands in the catch and
                // shows the generic failure.
                try {
                    val j = JSONObject(it)
                    if (j.getInt("code") == 200) {
                        toast("反馈成功，感谢您的建议")
                        finish()
                    } else {
                        toast(j.getString("msg"))
                    }
                } catch (e: Exception) {
                    toast("提交失败")
                }
            }) {
            loadingDialog.dismiss()
            toast("提交失败")
            eLog(it, "意见反馈")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps a late answer from showing toasts or calling finish on a destroyed
        // activity.
        sendRequest?.cancel()
    }
}
