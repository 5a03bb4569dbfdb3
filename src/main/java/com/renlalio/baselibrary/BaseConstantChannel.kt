package com.renlalio.baselibrary

import android.content.pm.PackageManager

/**
 * Each call re-reads manifest meta-data, returning "um" when there is no meta-data or no CHANNEL key.
 */
internal val BaseConstantChannel: () -> String = {
	BaseConstant.context.packageManager.getApplicationInfo(BaseConstant.context.packageName, PackageManager.GET_META_DATA).metaData?.getString("CHANNEL", "um") ?: "um"
}
