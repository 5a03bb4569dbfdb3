package com.selvanor.location.bean

/**
 * The last fix the app saw, kept as JSON in SPUtil by both LocationFragments.
 */
data class MyLocation(val latitude: Double, val longitude: Double, val address: String)
