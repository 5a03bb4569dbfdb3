// Stand-in for the maker's library lib.comment.AutoServiceManager (a device identifier service): it
// gives what a device without that service gives, no identification (null).
package lib.comment

import android.content.Context

object AutoServiceManager {
    interface Identification {
        fun loadLibrary()
        fun getOaid(context: Context): String?
    }

    @JvmStatic
    fun geXinTongtIdentification(): Identification? = null
}
