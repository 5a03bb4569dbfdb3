/*
 * Shows the user's messages in a pull-to-refresh list and lets the user agree to or reject each
 * one. The user id comes from observing UserInfo2. Every emission, every resume and every pull
 * calls refreshMessage, which asks MessageViewModel for the messages and flips a ViewSwitcher
 * between the list and an empty view. The adapter's agree and reject callbacks send requests and,
 * on success, update only that message in place.
 */
package com.renlalio.location.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.recyclerview.widget.LinearLayoutManager
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.adapter.MessageAdapter
import com.renlalio.location.model.HomeActivityViewModel
import com.selvanor.location.model.MessageViewModel
import kotlinx.android.synthetic.main.activity_message.*

class MessageActivity : AppCompatActivity(R.layout.activity_message) {

    private var userId: Int? = null
    private val messageViewModel by lazy {
        ViewModelProvider(this).get(MessageViewModel::class.java)
    }
    private val messageAdapter = MessageAdapter(emptyList())
    private val homeViewModel by lazy {
        // The store is created here rather than taken from the activity, and the factory hands
        // this activity to the HomeActivityViewModel constructor, which the default factory cannot
        // do.
        ViewModelProvider(ViewModelStore(), object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                modelClass.cast(HomeActivityViewModel(this@MessageActivity))
        }).get(HomeActivityViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        messageRecycler.layoutManager = LinearLayoutManager(this)
        messageRecycler.adapter = messageAdapter

        // An emission of null also clears userId, so the refresh that follows shows the empty
        // view.
        UserInfo2.observe(this, Observer { userInfo ->
            userId = userInfo?.user_id
            refreshMessage()
        })

        initListener()
    }

    private fun initListener() {
        // With no known user, 0 is sent as the user id. On success the message object is changed
        // in place and only its row is redrawn.
        messageAdapter.agreeAction = {msg ->
            messageViewModel.requestAgree(
                    userId ?: 0,
                    msg.id,
                    msg.sendout_user_id,
                    successAction = {
                        msg.agree()
                        messageAdapter.itemChange(msg)
                    },
                    failAction = {
                        toast(this, it)
                    }
            )
        }

        messageAdapter.rejectAction = { msg ->
            messageViewModel.requestReject(
                    userId ?: 0,
                    msg.id,
                    successAction = {
                        msg.reject()
                        messageAdapter.itemChange(msg)
                    },
                    failAction = {
                        toast(this, it)
                    }
            )
        }

        messageRefresh.setOnRefreshListener {
            refreshMessage()
        }
    }

    override fun onResume() {
        super.onResume()
        // userId stays null until UserInfo2 emits a user, so a signed-out user sees the login
        // dialog on each resume.
        if (userId == null) {
            homeViewModel.showLoginDialog()
        }
        refreshMessage()
    }

    private fun refreshMessage() {
        val userId = this.userId
        if (userId == null) {
            messageRefresh.isRefreshing = false
            // The switcher toggles between two children, the recycler and the empty view. showNext
            // is called only when the recycler is showing.
            if (messageViewSwitcher.currentView == messageRecycler) {
                messageViewSwitcher.showNext()
            }
            return
        }
        messageRefresh.isRefreshing = true
        messageViewModel.requestGetMessage(
                userId,
                successAction = { list ->
                    messageAdapter.setData(list)
                    messageRefresh.isRefreshing = false
                    // Show the list when there are messages, the empty view otherwise
                    if (list.isNotEmpty() xor (messageViewSwitcher.currentView == messageRecycler)) {
                        // For example, a non-empty list while the empty view shows gives true xor
                        // false, so it switches. The same list while the recycler shows gives true
                        // xor true, so it stays.
                        messageViewSwitcher.showNext()
                    }
                    list.firstOrNull()?.apply {
                        // Only the first message's lastUpdateTime is stored, and an empty list
                        // skips this step.
                        MessageViewModel.updateOldMsgLastTime(lastUpdateTime)
                    }
                },
                failAction = {
                    messageRefresh.isRefreshing = false
                    toast(this, it)
                }
        )
    }
}
