/*
 * Fetches a share link and tries to send it as text to an explicit activity in another app; it
 * serves as the no-track dialog's action. The loading dialog stays up during the request, and both
 * callbacks dismiss it. If that activity cannot be started, AddFriendsActivity.getIntent(activity,
 * true) is opened instead; a failed request shows its message as a toast.
 */
package com.renlalio.location.activity

import android.content.ComponentName
import android.content.Intent
import com.renlalio.baselibrary.utils.toast

class NotTrackDialogShareLambda(private val activity: FriendTrackActivity) : () -> Unit {
    override fun invoke()  {
        activity.loadingDialog.show()
        activity.myViewModel.requestShareLink(
            {
                activity.loadingDialog.dismiss()

                Intent().apply {
                    component = ComponentName(
                        "com.tencent.mm",
                        "com.tencent.mm.ui.tools.ShareImgUI"
                    )
                    action = android.content.Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, it)
                    putExtra("Kdescription", it)
                }.run {
                    try {
                        activity.startActivity(this)
                    } catch (e: Exception) {
                        activity.startActivity(AddFriendsActivity.getIntent(activity,true))
                    }
                }
            }, {
                activity.loadingDialog.dismiss()
                activity.toast(it)
            }
        )
    }
}
