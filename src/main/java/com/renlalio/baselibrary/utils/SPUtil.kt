/*
 * Wraps the "base_sp" SharedPreferences file with typed getters and setters. getInstance returns
 * the object itself, for callers written in the instance style.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import com.renlalio.baselibrary.BaseConstant

object SPUtil {
    fun getInstance() = this

    /**
     * Looked up from BaseConstant.context on every call, so any read or write before context is
     * set throws.
     */
    private val sp get() = BaseConstant.context.getSharedPreferences("base_sp", Context.MODE_PRIVATE)

    fun getBoolean(key: String, def: Boolean = false) = sp.getBoolean(key, def)
    /**
     * apply() writes to disk in the background. The in-memory value changes at once, so a get
     * right after sees it.
     */
    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    fun getLong(key: String, def: Long = 0L) = sp.getLong(key, def)
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
    fun getString(key: String, def: String? = null): String? = sp.getString(key, def)
    /**
     * A null value removes the key, so later getString calls return the default.
     */
    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()
}
