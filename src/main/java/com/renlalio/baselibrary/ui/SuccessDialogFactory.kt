/*
 * Builds the member page's success dialog on demand, making a new Dialog from
 * dialog_open_member_success on each call.
 */
package com.renlalio.baselibrary.ui

import android.app.Dialog
import com.renlalio.baselibrary.R

/**
 * Makes the 开通成功 dialog of the member page.
 */
class SuccessDialogFactory(private val activity: OpenMemberActivity) : () -> Dialog {
    override fun invoke(): Dialog = Dialog(activity).apply {
        setContentView(R.layout.dialog_open_member_success)
    }
}
