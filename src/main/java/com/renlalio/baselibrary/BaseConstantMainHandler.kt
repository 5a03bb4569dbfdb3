package com.renlalio.baselibrary

import android.os.Handler
import android.os.Looper

/**
 * Each call builds a new Handler; posted work runs on the main thread.
 */
internal val BaseConstantMainHandler: () -> Handler = {
	Handler(Looper.getMainLooper())
}
