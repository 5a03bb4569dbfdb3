/*
 * Receives the WeChat SDK's callbacks after a payment and turns them into one Boolean for the
 * member page. The launching intent, and any later one, goes to the SDK's handleIntent, which
 * calls back onReq or onResp. A pay response posts its outcome to the static wechatPayResult,
 * first asking for the session again when it succeeded. Every response finishes the screen.
 */
package com.selvanor.location.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.renlalio.baselibrary.bean.UserInfo2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付结果回调页，结果通过wechatPayResult通知会员页
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        /**
         * Static, so it outlives each entry screen; observers a page adds stay on it until they
         * are removed, which the tests do with forgetEarlierScreens.
         */
        val wechatPayResult = MutableLiveData<Boolean>()
    }

    private val api: IWXAPI by lazy { WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent the SDK does not handle closes the screen at once instead of leaving it empty.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the intent just handed to the SDK.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // a paid order: the session is asked for again (as the Lakala path does) for the new VIP state
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) UserInfo2.visitorLogin()
            // Any code other than ERR_OK, a cancel included, posts false.
            wechatPayResult.value = resp.errCode == BaseResp.ErrCode.ERR_OK
        }
        finish()
    }
}
