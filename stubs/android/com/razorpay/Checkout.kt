// Stand-in for Razorpay's checkout (a billing service; its dependencies are not served here).
// It takes no payment: open() always answers unpaid through the activity's onPaymentError.
package com.razorpay

import android.app.Activity
import android.content.Context
import org.json.JSONObject

interface PaymentResultListener {
    fun onPaymentSuccess(razorpayPaymentID: String)
    fun onPaymentError(code: Int, response: String)
}

class Checkout {
    fun setImage(image: Int) {}

    fun open(activity: Activity, options: JSONObject) {
        (activity as? PaymentResultListener)?.onPaymentError(PAYMENT_CANCELED,
            "Payment not completed: online checkout is not available")
    }

    companion object {
        const val PAYMENT_CANCELED = 0

        @JvmStatic
        fun clearUserData(context: Context) {}

        @JvmStatic
        fun preload(context: Context) {}
    }
}
