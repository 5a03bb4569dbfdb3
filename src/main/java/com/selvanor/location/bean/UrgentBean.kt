package com.selvanor.location.bean

/**
 * One urgent contact of the user, as the server lists it.
 */
data class UrgentBean(val fred_phone: String)
