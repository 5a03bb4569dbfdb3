/*
 * Holds the parameters of a payment order and turns them into a map for a request.
 */
package com.renlalio.baselibrary.bean

/**
 * 支付下单参数
 */
data class PayBean2(
    val order_no: String,
    val now_price: Float,
    val body: String,
    val app_package_name: String,
    val order_name: String,
    val project: Int,
) {
    /**
     * Keys are the server's field names and match the property names. Values keep their types, so
     * now_price stays a Float.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "order_no" to order_no,
        "now_price" to now_price,
        "body" to body,
        "app_package_name" to app_package_name,
        "order_name" to order_name,
        "project" to project
    )
}
