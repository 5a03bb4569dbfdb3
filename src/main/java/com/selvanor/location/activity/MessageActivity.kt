/*
 * Shows the signed-in user's messages in a pull-to-refresh list, with a view switcher that toggles
 * between the list and another view. The user id comes from observing UserInfo2. Each emission,
 * each onResume and each pull-to-refresh runs refreshMessage, which loads messages through
 * MessageViewModel, fills the adapter and passes the first message's time to updateOldMsgLastTime.
 * Agree and reject taps call the view model and, on success, update only that message in place.
 * When no user id is known, onResume asks HomeActivityViewModel to show a login dialog.
 */
package com.selvanor.location.activity

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.recyclerview.widget.LinearLayoutManager

import com.selvanor.location.R
import com.renlalio.location.adapter.MessageAdapter
import com.renlalio.location.model.HomeActivityViewModel
import com.selvanor.location.model.MessageViewModel
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast

import kotlinx.android.synthetic.main.activity_message.*

class MessageActivity : AppCompatActivity(R.layout.activity_message) {

    // This stays null until UserInfo2 reports a user, and refreshMessage treats null as not logged
    // in.
    private var userId: Int? = null

    private val messageViewModel: MessageViewModel by lazy {
        ViewModelProvider(this).get(MessageViewModel::class.java)
    }

    private val messageAdapter = MessageAdapter(emptyList())

    private val homeViewModel: HomeActivityViewModel by lazy {
        // The model lives in a new ViewModelStore created here, not in the activity's own store.
        // The factory uses reflection to call its public constructor that takes a
        // ComponentActivity, and getConstructor throws if no such constructor exists.
        ViewModelProvider(ViewModelStore(), object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return modelClass.getConstructor(ComponentActivity::class.java).newInstance(this@MessageActivity)
            }
        }).get(HomeActivityViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messageRecycler.layoutManager = LinearLayoutManager(this)
        messageRecycler.adapter = messageAdapter
        // Each emission, including a null user, replaces userId and reloads the list.
        UserInfo2.observe(this) {
            userId = it?.user_id
            refreshMessage()
        }
        initListener()
    }

    private fun initListener() {
        messageAdapter.agreeAction = { message ->
            messageViewModel.requestAgree(userId ?: 0, message.id, message.sendout_user_id, {
                message.agree()
                // Only the tapped item is redrawn, and the list is not fetched again.
                messageAdapter.itemChange(message)
            }, {
                toast(this, it)
            })
        }

        messageAdapter.rejectAction = { message ->
            messageViewModel.requestReject(userId ?: 0, message.id, {
                message.reject()
                messageAdapter.itemChange(message)
            }, {
                toast(this, it)
            })
        }

        messageRefresh.setOnRefreshListener {
            refreshMessage()
        }
    }

    override fun onResume() {
        super.onResume()
        if (userId == null) {
            homeViewModel.showLoginDialog()
        }
        // Even with no user, this runs and just stops the spinner and moves off the list.
        refreshMessage()
    }

    private fun refreshMessage() {
        val id = userId
        if (id == null) {
            messageRefresh.isRefreshing = false
            // The check stops showNext from switching again when the list is already hidden.
            if (messageViewSwitcher.currentView == messageRecycler) {
                messageViewSwitcher.showNext()
            }
        } else {
            messageRefresh.isRefreshing = true
            messageViewModel.requestGetMessage(id, {
                messageAdapter.setData(it)
                messageRefresh.isRefreshing = false
                // Show the list when there are messages, the empty view otherwise
                if (it.isNotEmpty() xor (messageViewSwitcher.currentView == messageRecycler)) {
                    messageViewSwitcher.showNext()
                }
                // An empty result leaves the stored last time unchanged.
                it.firstOrNull()?.let { first ->
                    MessageViewModel.updateOldMsgLastTime(first.lastUpdateTime)
                }
            }, {
                // On failure the adapter keeps its previous data.
                messageRefresh.isRefreshing = false
                toast(this, it)
            })
        }
    }
}
