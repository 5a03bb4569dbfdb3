package com.renlalio.baselibrary

import android.content.pm.PackageManager

/**
 * Each call re-reads manifest meta-data, returning "um" when no CHANNEL key exists.
 */
internal val BaseConstantChannel: () -> String = {
	BaseConstant.context.packageManager.getApplicationInfo(BaseConstant.context.packageName, PackageManager.GET_META_DATA).metaData.getString("CHANNEL", "um")
}
