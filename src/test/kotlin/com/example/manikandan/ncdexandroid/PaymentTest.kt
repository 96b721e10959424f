/*
 * Tests the plan list, the PayU payment stage, the screen that handles payment results, and the
 * account editor. stage() reaches PaymentStage the way the app does. It launches an expired
 * Mainframe and then a second Mainframe with payment extras, launches the intent that second one
 * started, and finishes the first. form() pulls the hidden inputs out of the HTML the stage loads
 * into its WebView, so a test can recompute the SHA-512 hash. Outcomes are driven by calling the
 * WebView client's onPageFinished with success or failure URLs. The test then follows
 * PaymentEndStage back to Mainframe and checks the payment_result text and the posted
 * Payment/success form.
 */
package com.example.manikandan.ncdexandroid

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.example.manikandan.ncdexandroid.AppTestSupport.answered
import com.example.manikandan.ncdexandroid.AppTestSupport.app
import com.example.manikandan.ncdexandroid.AppTestSupport.assertShown
import com.example.manikandan.ncdexandroid.AppTestSupport.frame
import com.example.manikandan.ncdexandroid.AppTestSupport.launch
import com.example.manikandan.ncdexandroid.AppTestSupport.mainframe
import com.example.manikandan.ncdexandroid.AppTestSupport.open
import com.example.manikandan.ncdexandroid.AppTestSupport.rows
import com.example.manikandan.ncdexandroid.AppTestSupport.sent
import com.example.manikandan.ncdexandroid.AppTestSupport.started
import com.example.manikandan.ncdexandroid.AppTestSupport.text
import com.example.manikandan.ncdexandroid.AppTestSupport.waitUntil
import com.google.android.material.tabs.TabLayout
import java.security.MessageDigest
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import androidx.recyclerview.widget.RecyclerView

@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * currency goes into the currencytype extra. "India" leads to the PayU form, and
     * "International" leads straight back to Mainframe.
     */
    private fun stage(device: String, currency: String = "India"): PaymentStage {
        val frame = mainframe(device)
        val pay = Intent(app(), Mainframe::class.java).putExtra("amount", "1540").putExtra("planname", "Monthly")
            .putExtra("days", "30").putExtra("dollarrate", "75").putExtra("currencytype", currency)
        val intent = started(launch(Mainframe::class.java, pay).get(), PaymentStage::class.java)
        frame.finish()
        return launch(PaymentStage::class.java, intent).get()
    }

    /**
     * Captures the name and value of each single-quoted hidden input into a map keyed by name.
     * Inputs in any other format do not match, and a repeated name keeps its last value.
     */
    private fun form(html: String) = Regex("<input name='([^']*)' type='hidden' value='([^']*)' />").findAll(html)
        .associate { it.groupValues[1] to it.groupValues[2] }

    @Test
    fun plansListPricesBankDetailsAndPayNow() {
        // The helper's user is expired, so Mainframe opens Plans.
        val activity = mainframe("plans")
        val screen = frame(activity) as Plans
        val list = screen.requireView().findViewById<RecyclerView>(R.id.planlist)
        val plans = rows(list)
        assertEquals("Monthly futures and options calls", text(plans[0], R.id.plans))
        // The first row is the monthly plan, priced with a rupee sign and a space.
        assertEquals("₹ 1540", text(plans[0], R.id.amount))
        idle()
        assertShown(activity, "Account has expired on " + LocalDate.now().minusDays(1))

        val tabs = screen.requireView().findViewById<TabLayout>(R.id.maintablayout)
        tabs.getTabAt(1)!!.select()
        // The condition checks which adapter the list holds, so rows are read only after the tab
        // switch has swapped in BankDetails.
        val bank = rows(list) { list.adapter is BankDetails }
        assertEquals(listOf("Example Research", "State Bank", "000111222333", "Chennai Main", "SBIN0000001"),
            listOf(R.id.username, R.id.bankname, R.id.accountno, R.id.branch, R.id.ifsccode).map { text(bank[0], it) })
        tabs.getTabAt(0)!!.select()
        val again = rows(list) { list.adapter is PlanList }
        // The second row's pay button starts Mainframe with the quarterly plan's extras: 3999, 90
        // days, rate 75, India.
        again[1].findViewById<Button>(R.id.paynow).performClick()
        val pay = started(activity, Mainframe::class.java)
        assertEquals(listOf("3999", "Quarterly", "90", "75", "India"),
            listOf("amount", "planname", "days", "dollarrate", "currencytype").map { pay.getStringExtra(it) })
    }

    @Test
    fun payUFormIsPostedAndTheGatewayAnswerEndsThePayment() {
        val stage = stage("payu")
        val web = stage.findViewById<WebView>(R.id.payumoney_webview)
        val posted = form(shadowOf(web).lastLoadData.data)
        assertEquals("1540", posted["amount"])
        assertEquals("payu@example.com", posted["email"])
        // The hash input is key|txnid|amount|productinfo|firstname|email, followed by
        // pipe-separated empty fields and the salt literal.
        val sequence = listOf("key", "txnid", "amount", "productinfo", "firstname", "email").joinToString("|") { posted[it]!! } +
            "|||||||||||YOUR_SALT"
        // Each of the 64 digest bytes becomes two lowercase hex digits, giving 128 characters,
        // which must match the posted hash.
        val hash = MessageDigest.getInstance("SHA-512").digest(sequence.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(hash, posted["hash"])

        val client = shadowOf(web).webViewClient
        // The failure URL gives status "fail" with days "0". The success URL gives "success" with
        // the plan's 30 days and the txnid that was posted.
        client.onPageFinished(web, "https://payu.herokuapp.com/failure")
        val fail = started(stage, PaymentEndStage::class.java)
        assertEquals("fail", fail.getStringExtra("status"))
        assertEquals("0", fail.getStringExtra("days"))
        client.onPageFinished(web, "https://payu.herokuapp.com/success")
        val success = started(stage, PaymentEndStage::class.java)
        assertEquals("success", success.getStringExtra("status"))
        assertEquals("30", success.getStringExtra("days"))
        assertEquals(posted["txnid"], success.getStringExtra("transaction_id"))
    }

    @Test
    fun otherCurrencyBackAndCheckoutReturnToMainframe() {
        val dollars = stage("pay-usd", currency = "International")
        // A currency other than India goes straight back to Mainframe with a "not supported"
        // message.
        assertTrue(started(dollars, Mainframe::class.java).getStringExtra("payment_result")!!.contains("is not support"))

        val stage = stage("pay-back")
        stage.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("Do you cancel this transaction?", shadowOf(dialog).message.toString())
        // The negative button dismisses the dialog and keeps the stage open. The positive button
        // ends it with the cancelled message.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(stage.isFinishing)
        stage.onBackPressed()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Payment transaction canceled", started(stage, Mainframe::class.java).getStringExtra("payment_result"))

        // Calling startPayment directly returns to Mainframe with the "checkout not available"
        // message.
        stage.startPayment()
        assertEquals("Payment not completed: online checkout is not available",
            started(stage, Mainframe::class.java).getStringExtra("payment_result"))
    }

    @Test
    fun paidPaymentExtendsTheAccountFromToday() {
        val stage = stage("pay-paid")
        val web = stage.findViewById<WebView>(R.id.payumoney_webview)
        // The account expired yesterday, so the 30 days are counted from today and the new expiry
        // is today + 30.
        shadowOf(web).webViewClient.onPageFinished(web, "https://payu.herokuapp.com/success")
        val end = launch(PaymentEndStage::class.java, started(stage, PaymentEndStage::class.java)).get()
        val back = started(end, Mainframe::class.java)
        val expiry = LocalDate.now().plusDays(30).toString()
        assertEquals("Payment received, your plan is valid till $expiry", back.getStringExtra("payment_result"))
        val sentForm = sent("Payment/success", "pay-paid").single()
        // The posted form carries today's date and status "success".
        assertEquals(LocalDate.now().toString(), sentForm["date"])
        assertEquals("success", sentForm["status"])

        val frame = launch(Mainframe::class.java).get()
        waitUntil { frame(frame) != null }
        assertTrue(frame(frame) is MCXCalls)
        // A fresh Mainframe shows the extended expiry in the header and opens MCXCalls.
        assertEquals("Expired on $expiry", text(frame.window.decorView, R.id.validity))
    }

    @Test
    fun failedPaymentFromAValidAccountKeepsItsExpiryAndBackTwiceLeaves() {
        // Ten paid days give an expiry of today + 10. The failed payment must leave it unchanged.
        val frame = mainframe("pay-fail", paidDays = 10)
        frame.finish()
        val expiry = LocalDate.now().plusDays(10).toString()
        val intent = Intent(app(), PaymentEndStage::class.java).putExtra("status", "fail").putExtra("transaction_id", "t1")
            .putExtra("deviceID", "pay-fail").putExtra("email", "pay-fail@example.com").putExtra("phone", "9876543210")
            .putExtra("days", "0").putExtra("payment", "1540.0").putExtra("plan_name", "Monthly")
        val end = launch(PaymentEndStage::class.java, intent).get()
        assertEquals("Payment failed, your plan is not changed", started(end, Mainframe::class.java).getStringExtra("payment_result"))
        // For a failure, the last posted Payment/success form carries the unchanged expiry as its
        // date.
        assertEquals(expiry, sent("Payment/success", "pay-fail").last()["date"])

        // The first back press only shows the interruption toast. The second one finishes the
        // screen.
        end.onBackPressed()
        assertEquals(end.getString(R.string.paymentprocessinterruptmessage), ShadowToast.getTextOfLatestToast())
        assertFalse(end.isFinishing)
        end.onBackPressed()
        assertTrue(end.isFinishing)
    }

    @Test
    fun myAccountShowsAndUpdatesTheDetails() {
        val activity = mainframe("account", paidDays = 30)
        activity.findViewById<View>(R.id.editbutton).performClick()
        idle()
        val view = (frame(activity) as UserAccount).requireView()
        // Waits for the account reply, after which the fields hold the stored name and email.
        answered()
        val name = view.findViewById<EditText>(R.id.name)
        assertEquals("User account", name.text.toString())
        assertEquals("account@example.com", view.findViewById<EditText>(R.id.mail).text.toString())

        // A two-letter name and an address without "@" produce both toasts in one press.
        name.setText("Ra")
        view.findViewById<EditText>(R.id.mail).setText("not-an-email")
        view.findViewById<Button>(R.id.update).performClick()
        assertTrue(ShadowToast.showedToast("Name is Invalid"))
        assertTrue(ShadowToast.showedToast("Invalid Email address"))
        // An empty mobile number is reported by a red hint. None of these presses posts an update.
        view.findViewById<EditText>(R.id.mobileno).setText("")
        view.findViewById<Button>(R.id.update).performClick()
        assertEquals(Color.RED, view.findViewById<EditText>(R.id.mobileno).currentHintTextColor)
        assertTrue(sent("User/updateAccount", "account").isEmpty())

        name.setText("Ravi Kumar")
        view.findViewById<EditText>(R.id.mail).setText("ravi.kumar@example.com")
        view.findViewById<EditText>(R.id.mobileno).setText("+91 91234 56789")
        // Valid details return to Mainframe with a toast. The local row takes the new name, phone
        // and email, and the expiry is kept.
        view.findViewById<Button>(R.id.update).performClick()
        started(activity, Mainframe::class.java)
        assertEquals("Account details are updated", ShadowToast.getTextOfLatestToast())
        val row = UserDBHelper(app(), null).getUser(1).apply { moveToFirst() }
        assertEquals(listOf("Ravi Kumar", "+91 91234 56789", "ravi.kumar@example.com", LocalDate.now().plusDays(30).toString()),
            listOf(row.getString(1), row.getString(3), row.getString(4), row.getString(5)))
    }

    @Test
    fun screensLeftBeforeTheirAnswerLeaveTheNextScreenAlone() {
        val activity = mainframe("plans-leave") // expired: Plans
        val tabs = (frame(activity) as Plans).requireView().findViewById<TabLayout>(R.id.maintablayout)
        answered()
        // The tabs are flipped just before leaving, so a plans reply is still on its way when
        // Holidays opens.
        tabs.getTabAt(1)!!.select()
        tabs.getTabAt(0)!!.select()
        open(activity, R.id.nav_tools)
        Thread.sleep(1000) // the plans reply comes to the screen the user left
        idle()
        // The late reply must not replace Holidays.
        assertTrue(frame(activity) is Holidays)

        activity.findViewById<View>(R.id.editbutton).performClick()
        idle()
        answered()
        (frame(activity) as UserAccount).requireView().findViewById<Button>(R.id.update).performClick()
        open(activity, R.id.nav_tools)
        Thread.sleep(1000) // so does the update's reply
        idle()
        assertTrue(frame(activity) is Holidays)
    }

    @Test
    fun myAccountRefusalShowsTheMessage() {
        val activity = mainframe("account-refused", paidDays = 30)
        // The refusal is set before the editor opens, so its account request is the one refused
        // and the service message is shown.
        stubserver.StubServer.refused += "User/oldUser"
        activity.findViewById<View>(R.id.editbutton).performClick()
        idle()
        answered()
        assertShown(activity, "The service is not available now")
    }
}
