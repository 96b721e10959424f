/*
 * Reads a version string from the page at mainframe.appURL and compares it with
 * BuildConfig.VERSION_NAME. When the two differ, it shows an indefinite Snackbar whose action
 * opens appURL. run makes a blocking network call, so it must run on a background thread; on the
 * main thread Android throws NetworkOnMainThreadException, which is caught and logged here. Any
 * failure leaves versionName empty, and then no Snackbar is shown.
 */
package com.example.manikandan.ncdexandroid

import android.content.Intent
import android.net.Uri
import android.os.NetworkOnMainThreadException
import android.util.Log
import android.view.View

import com.google.android.material.snackbar.Snackbar

import java.util.concurrent.TimeoutException

import org.jsoup.Jsoup

internal class VersionCheckRunnable(private val mainframe: Mainframe) : Runnable {

    override fun run() {
        var versionName = ""
        try {
            // "&hl=en" asks for the English page. The selector picks one nested span by its
            // position, so if the page layout differs, nothing matches.
            versionName = Jsoup.connect(mainframe.appURL + "&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get()
                    .select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)").first()
                    .ownText()
            // If the selector matches nothing, first() is null and ownText throws, which the
            // generic catch logs, so versionName stays empty.
            Log.e("DocumentText", "" + versionName)
            val currentVersion = BuildConfig.VERSION_NAME
            Log.e("VersionName", currentVersion)
            // Any difference triggers the prompt, not just a newer version: scraped "1.2" against
            // current "1.3" still shows it. An empty string on either side shows nothing.
            if (versionName != "" && "" != currentVersion && versionName != currentVersion) {
                Snackbar.make(mainframe.coordinatorLayout, mainframe.resources.getText(R.string.updateMessage), Snackbar.LENGTH_INDEFINITE).setAction(mainframe.resources.getString(R.string.updateText), object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(mainframe.appURL))
                        mainframe.startActivity(intent)
                    }
                }).show()
            }
        } catch (networkOnMainThreadException: NetworkOnMainThreadException) {
            Log.e("NetworkOnMainThread", networkOnMainThreadException.toString())
        } catch (timeoutException: TimeoutException) {
            Log.e("Timeoutexception", timeoutException.toString())
        } catch (exception: Exception) {
            Log.e("Exception", exception.toString())
        }

        // Runs on the UI thread once every path has finished, logging an empty string when the
        // scrape failed.
        mainframe.runOnUiThread(Runnable { Log.e("DocumentText", versionName) })
    }
}
