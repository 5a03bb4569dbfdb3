/*
 * A function object whose invoke does nothing; FriendTrackActivity passes it to lazy.
 */
package com.renlalio.location.activity

object SmoothMarkerAction : () -> Unit {
    override fun invoke() {
    }
}
