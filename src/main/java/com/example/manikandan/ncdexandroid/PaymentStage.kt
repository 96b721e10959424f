/*
 * Runs the checkout screen for a subscription plan. It reads buyer and plan details from the
 * launching Intent. When the currency extra equals the R.string.india value, it builds a hashed
 * payment request and posts it to the gateway through an auto-submitting HTML form in a WebView.
 * The WebView client watches for the success or failure return URL and hands the outcome to
 * PaymentEndStage. Any other currency sends the user to Mainframe with a message instead. The
 * class is also the Razorpay PaymentResultListener, so a Checkout opened by startPayment reports
 * back through onPaymentSuccess and onPaymentError, which read the lateinit fields filled in
 * onCreate.
 */
package com.example.manikandan.ncdexandroid

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.snackbar.Snackbar
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Random

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class PaymentStage : AppCompatActivity(),PaymentResultListener {
    private val mMerchantKey = "YOUR_MERCHANT_KEY"
    private val mSalt = "YOUR_SALT"
    private val mBaseURL = "https://secure.payu.in"
    /**
     * Empty until onCreate sets it to the gateway's payment endpoint, just before the form is
     * posted.
     */
    private var mAction = ""
    /**
     * Kept as text and parsed only in onPaymentSuccess. The default "1" leaves the reported
     * payment equal to mAmount when no "dollarrate" extra is passed.
     */
    private var dollarRate = "1"
    private val mServiceProvider = "payu_paisa"
    private val mSuccessUrl = "https://payu.herokuapp.com/success"
    private val mFailedUrl = "https://payu.herokuapp.com/failure"

    private lateinit var mFirstName: String
    private lateinit var mEmailId: String

    private lateinit var mTXNId: String
    /**
     * A whole amount, parsed from the "amount" extra. startPayment multiplies it by 100 and the
     * web form sends it as is.
     */
    var mAmount: Int = 0
    private var mServiceId: String? = null
    private var mPhone: String? = null

    private lateinit var mProductInfo: String
    private val TAG = "User info"
    private lateinit var mHash: String
    var progressBar: ProgressBar? =null

    /**
     * Stays non-null until the first PayUJavaScriptInterface.success call posts through it and
     * then clears it, so any later success call does nothing.
     */
    var mHandler: Handler? = Handler()
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var webView: WebView
    lateinit var activity: Context
    var mId: Int = 0
    private lateinit var deviceID:String
    private lateinit var days:String
    var isFromOrder =false
    private var currencyType:String? =null

    override fun  onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paymentstage)
        progressBar = findViewById(R.id.progress)
        progressBar!!.visibility=View.VISIBLE
        coordinatorLayout = findViewById(R.id.paymentpage)
        webView =findViewById<View>(R.id.payumoney_webview) as WebView
        activity= applicationContext

        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            // A string template turns a missing extra into the text "null" rather than failing.
            // The "amount", "deviceID" and "days" extras, by contrast, throw through the !!
            // operator when absent.
            mFirstName = "${bundle.getString("name")}"
            mEmailId = "${bundle.getString("email")}"
            mProductInfo = "${bundle.getString("planname")}"
            // The extra must be an integer string: "499" parses, while "499.00" throws
            // NumberFormatException and stops onCreate.
            mAmount = bundle.getString("amount")!!.toInt()
            mPhone = bundle.getString("mobileno")
            deviceID = bundle.getString("deviceID")!!
            isFromOrder = bundle.getBoolean("isFromOrder")
            days=bundle.getString("days")!!
            if ((intent.hasExtra("dollarrate"))){
                dollarRate = bundle.getString("dollarrate")!!
            }
            currencyType=bundle.getString("currencytype")
        }
        // Clears any user data stored by Razorpay Checkout and preloads its resources, so that
        // startPayment can open it later.
        Checkout.clearUserData(applicationContext)
        Checkout.preload(applicationContext)
        // The nullable String equals extension returns false for a null currencyType, so a missing
        // "currencytype" extra takes the Mainframe branch below.
        if (currencyType.equals(resources.getString(com.example.manikandan.ncdexandroid.R.string.india))) {
            // Reached only with a non-null bundle, because currencyType can only match when it was
            // read from the bundle.
            Log.i(TAG, "$mFirstName : $mEmailId : $mAmount : $mPhone")
            if (bundle != null) {
                mFirstName = "${bundle.getString("name")}"
                mEmailId = "${bundle.getString("email")}"
                mProductInfo = "${bundle.getString("planname")}"
                mAmount = bundle.getString("amount")!!.toInt()
                mPhone = bundle.getString("mobileno")
                deviceID = bundle.getString("deviceID")!!
                isFromOrder =  bundle.getBoolean("isFromOrder")
                days =bundle.getString("days")!!
                // Transaction id: a random int and the current epoch seconds are joined as text
                // (for example "42" and "1000" give "421000"). This is hashed with SHA-256 into 64
                // hex characters, and the first 20 are kept.
                val mRandom = Random()
                val mSystem = System.currentTimeMillis() / 1000
                val hashVal: String = mRandom.nextInt().toString() + mSystem
                val hash: String = hashCal("SHA-256", hashVal)
                mTXNId = hash.substring(startIndex = 0, endIndex = 20)
                mAmount = BigDecimal(mAmount).setScale(0, RoundingMode.UP).toInt()
                // Pipe-joined request fields, followed by a run of empty fields and then the salt.
                // Any change to their order, count or values changes the SHA-512 hash posted as
                // "hash".
                val hashSequence = """$mMerchantKey|$mTXNId|$mAmount|$mProductInfo|$mFirstName|$mEmailId|||||||||||$mSalt"""
                mHash = hashCal("SHA-512", hashSequence)
                mAction = "$mBaseURL/_payment"
                webView.run {
                    webViewClient = object : WebViewClient() {


                        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {

                            super.onReceivedError(view, request, error)
                            Toast.makeText(
                                activity,
                                "Oh no! $error",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        // The load is cancelled before the dialog is built. The dialog uses
                        // this@PaymentStage because a dialog needs an Activity context, and the
                        // applicationContext stored in activity cannot show one.
                        override fun onReceivedSslError(
                            view: WebView,
                            handler: SslErrorHandler,
                            error: SslError
                        ) {
                            // Never continue the payment over an untrusted connection
                            handler.cancel()
                            val builder: AlertDialog = AlertDialog.Builder(this@PaymentStage).create()
                            val message = when (error.primaryError) {
                                SslError.SSL_NOTYETVALID -> "The certificate is not yet valid."
                                SslError.SSL_EXPIRED -> "The certificate has expired."
                                SslError.SSL_IDMISMATCH -> "The certificate Hostname mismatch."
                                SslError.SSL_UNTRUSTED -> "The certificate authority is not trusted."
                                else -> "SSL Certificate error."
                            }
                            builder.setTitle("SSL Certificate Error")
                            builder.setMessage(message)
                            builder.setButton(
                                AlertDialog.BUTTON_POSITIVE,
                                "OK"){ dialog, _ -> dialog.dismiss()}
                            builder.show()
                        }

                        override fun onPageStarted(
                            view: WebView,
                            url: String,
                            favicon: Bitmap?
                        ) {
                            super.onPageStarted(view, url, favicon)
                        }

                        // Matches the exact return URL strings, so a URL that differs even by a
                        // query string or trailing slash falls through both branches.
                        override fun onPageFinished(view: WebView, url: String) {
                            if (url == (mSuccessUrl)) {
                                val context: Context = baseContext
                                // Hands off through the one-shot mHandler post, which opens
                                // PaymentEndStage with status "success" and finishes this
                                // activity.
                                PayUJavaScriptInterface(context).success(mId.toLong(), mTXNId)

                                    Intent(this@PaymentStage, PaymentEndStage::class.java)
                                        .apply {
                                            putExtra("status", "success")
                                            putExtra("transaction_id", mTXNId)
                                            putExtra("deviceID", deviceID)
                                            putExtra("name", mFirstName)
                                            putExtra("email", mEmailId)
                                            putExtra("phone", mPhone)
                                            putExtra("days", days)
                                            putExtra("payment", mAmount.toDouble().toString())
                                            putExtra("plan_name", mProductInfo)
                                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        }

                            } else if (url == (mFailedUrl)) {
                                // Failure opens PaymentEndStage with status "fail" and days "0".
                                // This activity is not finished, so it stays on the back stack.
                                startActivity(
                                    Intent(this@PaymentStage, PaymentEndStage::class.java)
                                        .apply {
                                            putExtra("status", "fail")
                                            putExtra("transaction_id", mTXNId)
                                            putExtra("deviceID", deviceID)
                                            putExtra("days","0")
                                            putExtra("name", mFirstName)
                                            putExtra("email", mEmailId)
                                            putExtra("phone", mPhone)
                                            putExtra("payment", mAmount.toDouble().toString())
                                            putExtra("plan_name", mProductInfo)
                                        })

                            }
                            Handler().postDelayed({ }, 10000)
                            super.onPageFinished(view, url)
                        }

                    }
                    visibility = View.VISIBLE
                    settings.builtInZoomControls = true
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    settings.domStorageEnabled = true
                    // Clearing history and cache, together with LOAD_NO_CACHE, keeps an earlier
                    // payment page from being reused for the new transaction.
                    clearHistory()
                    clearCache(true)
                    // JavaScript is required for the form's onload submit that webViewClientPost
                    // relies on.
                    settings.javaScriptEnabled = true
                    settings.setSupportZoom(true)
                    webView.settings.useWideViewPort = false
                    webView.settings.loadWithOverviewMode = false
                    // Registers a PayUJavaScriptInterface bound to this activity under the name
                    // "PayUMoney".
                    webView.addJavascriptInterface(PayUJavaScriptInterface(this@PaymentStage), "PayUMoney")
                    // A HashMap gives the hidden inputs no fixed order, and each is sent under its
                    // own name. A null mPhone reaches the form as the text "null".
                    val map: MutableMap<String, String?> =HashMap<String, String?>()
                    map["key"] = mMerchantKey
                    map["txnid"] = mTXNId
                    map["amount"] = mAmount.toString()
                    map["productinfo"] = mProductInfo
                    map["firstname"] = mFirstName
                    map["email"] = mEmailId
                    map["phone"] = mPhone
                    map["surl"] = mSuccessUrl
                    map["furl"] = mFailedUrl
                    map["hash"] = mHash
                    map["service_provider"] = mServiceProvider
                    webViewClientPost(webView, mAction, map.entries)
                }
            } else {
                // No payment details were passed
                Toast.makeText(activity, "Something went wrong, Try again.", Toast.LENGTH_LONG)
                    .show()
            }
        }else{
            // Any currency other than the R.string.india value ends here. Mainframe receives the
            // message as "payment_result", and this activity is not finished.
            val i = Intent(this, Mainframe::class.java)
            i.putExtra(
                "payment_result",
                "Android version${Build.VERSION.RELEASE}is not support"
            )
            startActivity(i)
            Toast.makeText(
                applicationContext,
                "Android version${Build.VERSION.RELEASE}is not support\nYou can try in rupees",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Opens Razorpay Checkout, whose result arrives in onPaymentSuccess or onPaymentError. The
     * amount goes in multiplied by 100, so 499 becomes 49900. The currency is INR or USD depending
     * on currencyType, and when neither string matches, no "currency" key is set. A JSONException
     * while building the options is only logged, and Checkout is not opened.
     */
    fun startPayment() {
        val activity: Activity = this
        val co = Checkout()
        co.setImage(R.mipmap.logo)

        try {
            val options = JSONObject()
            options.put("name", resources.getString(R.string.app_name))
            val mRandom = Random()
            val mSystem = System.currentTimeMillis() / 1000
            val hashVal: String = mRandom.nextInt().toString() + mSystem
            val hash: String = hashCal("SHA-256", hashVal)
            // A fresh id is made here in the same way as in onCreate, replacing any earlier
            // mTXNId.
            mTXNId = hash.substring(startIndex = 0, endIndex = 20)
            options.put("description", "Subscription Plan")
            if (currencyType.equals(resources.getString(com.example.manikandan.ncdexandroid.R.string.india))) {
                options.put("currency", "INR")
            }
            if (currencyType.equals(resources.getString(com.example.manikandan.ncdexandroid.R.string.international))) {
                options.put("currency", "USD")
            }
            options.put("amount", mAmount*100)
            options.put("prefill.name", mFirstName)
            options.put("prefill.contact", mPhone)
            options.put("prefill.email", mEmailId)
            co.open(activity, options)
        }catch(e: JSONException) {
            Log.e(TAG, "Error in starting Razorpay Checkout", e)
        }
    }


    /**
     * The Checkout payment id s becomes "transaction_id", in place of mTXNId. Any exception, such
     * as a non-numeric dollarRate or an unset lateinit field, is shown in an indefinite Snackbar,
     * and the user stays on this screen.
     */
    override fun onPaymentSuccess(s: String) {
        try {
          Log.e("Payment Result",s)
            val intent: Intent = Intent(this,PaymentEndStage::class.java)
            // CLEAR_TOP with SINGLE_TOP reuses an existing PaymentEndStage on the back stack
            // instead of stacking a second one.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("status", "success")
            intent.putExtra("transaction_id",s)
            intent.putExtra("deviceID", deviceID)
            intent.putExtra("days",days)
            intent.putExtra("name", mFirstName)
            intent.putExtra("email", mEmailId)
            intent.putExtra("phone", mPhone)
            // Reported payment is the amount times the rate: 10 with dollarRate "2.5" gives
            // "25.0".
            intent.putExtra("payment", (mAmount.toDouble() * dollarRate.toDouble()).toString())
            intent.putExtra("plan_name", mProductInfo)
             startActivity(intent)
            finish()
        }
        catch (e: Exception) {
            Snackbar.make(coordinatorLayout, e.toString(), Snackbar.LENGTH_INDEFINITE).show()

        }
    }

    /**
     * Shows the Checkout error text and opens Mainframe with it as "payment_result". This activity
     * is left running under it.
     */
    override fun onPaymentError(code: Int, s: String) {
        Snackbar.make(coordinatorLayout, s, Snackbar.LENGTH_INDEFINITE).show()
        val i = Intent(this, Mainframe::class.java)
        i.putExtra(
            "payment_result",
            s
        )
        startActivity(i)
    }

    /**
     * Builds a page holding one hidden form with an input per entry and loads it into the WebView.
     * The form submits by POST to url as soon as the page loads. Values are HTML-encoded, so a
     * quote in "O'Neil" becomes &#39; and cannot end the single-quoted attribute. Keys and the url
     * are inserted unencoded.
     */
    fun webViewClientPost(
        webView: WebView?,
        url: String?,
        postData: Collection<MutableMap.MutableEntry<String, String?>>
    ) {
        val builder = StringBuilder()

        // Builds a page with a hidden form that posts the data to the url as soon as it loads
        builder.append("<html><head></head>")
        builder.append("<body onload='form1.submit()'>")
        builder.append(java.lang.String.format("<form id='form1' action='%s' method='%s'>", url, "post"))
        for (item in postData) {
            builder.append(
                java.lang.String.format(
                    "<input name='%s' type='hidden' value='%s' />",
                    item.key, item.value?.let { TextUtils.htmlEncode(it) }
                )
            )
        }

        builder.append("</form></body></html>")

        Log.d("TAG", "webViewClientPost called: $builder")
        // The !! throws if webView is null. The page is passed as text/html in UTF-8.
        webView!!.loadData(builder.toString(), "text/html", "utf-8")

    }

    /**
     * Returns the digest of the UTF-8 bytes of str as lowercase hex, two characters per byte. Each
     * signed byte is masked to 0..255 and padded to two digits: byte 10 becomes "0a" and byte -1
     * becomes "ff". That gives 64 characters for SHA-256 and 128 for SHA-512.
     */
    fun hashCal(type: String?, str: String): String {
        val hash = str.toByteArray(Charsets.UTF_8)
        val sb = StringBuffer()
        try {
            val algorithm = MessageDigest.getInstance(type)
            algorithm.reset()
            algorithm.update(hash)
            val messageDigest = algorithm.digest()
            for (hex in messageDigest) {
                val hexString = Integer.toHexString(0xFF and hex.toInt())
                if (hexString.length == 1) sb.append(0)
                sb.append(hexString)
            }
        } catch (ignored: NoSuchAlgorithmException) {
        }
        return sb.toString()
    }

    /**
     * Posts the success hand-off through the activity's mHandler. Its success method sends the
     * fields stored in the activity, including mTXNId, and finishes the activity.
     */
    inner class PayUJavaScriptInterface(var mContext: Context) {

        fun success(id: Long, paymentId: String?) {
            // The success page can finish loading twice; the first call has already moved on.
            mHandler?.post {
                mHandler = null
                val intent: Intent = Intent(this@PaymentStage,PaymentEndStage::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("status", "success")
                intent.putExtra("transaction_id", mTXNId)
                intent.putExtra("deviceID", deviceID)
                intent.putExtra("days", days)

                intent.putExtra("name", mFirstName)
                intent.putExtra("email", mEmailId)
                intent.putExtra("phone", mPhone)
                intent.putExtra("payment", mAmount.toDouble().toString())
                intent.putExtra("plan_name", mProductInfo)
                startActivity(intent)
                finish()

            }
        }
    }
    /**
     * The Up button asks the same cancel question as Back. The item is still passed on to the
     * superclass for its return value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onPressingBack()
            }
        }
        return super.onOptionsItemSelected(item)
    }
    /**
     * Replaces the default Back behaviour without calling super, so the activity stays open until
     * the user confirms with "Yes".
     */
    override fun onBackPressed() {
            onPressingBack()
    }


    /**
     * Asks for confirmation before leaving. "Yes" finishes this activity and opens Mainframe with
     * CLEAR_TOP and the cancel message as "payment_result". "No" only dismisses the dialog,
     * leaving the payment page as it was.
     */
    private fun onPressingBack(){
        val i =if(isFromOrder) {
            Intent(this,Mainframe::class.java)
        }else{
            Intent(this,Mainframe::class.java)
        }
        i.flags=Intent.FLAG_ACTIVITY_CLEAR_TOP
        val cancelOrder = AlertDialog.Builder(this)
        cancelOrder.setTitle("Warning")
        i.putExtra(
            "payment_result",
            "Payment transaction canceled"
        )
        cancelOrder.setMessage("Do you cancel this transaction?")
        cancelOrder.setPositiveButton("Yes" , DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
            finish()
            startActivity(i)
        })
        cancelOrder.setNegativeButton("No" , DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
            dialog.dismiss()

        })
        cancelOrder.show()

    }

}
