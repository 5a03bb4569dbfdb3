/*
 * Models one page of the ad config. Every field is nullable because a page may leave out either
 * screen, and a screen may leave out status or times.
 */
package com.renlalio.baselibrary.bean.ad

/**
 * One page of the ad config, e.g. {"spread_screen":{"status":true,"times":3},"native_screen":{...}}
 */
class AdPager(val spread_screen: Screen?, val native_screen: Screen?) {
    class Screen(val status: Boolean?, val times: Int?)
}
