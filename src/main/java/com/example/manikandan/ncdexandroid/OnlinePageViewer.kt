/*
 * Makes a WebView, turns JavaScript on and loads the page named by the "urllink" argument,
 * returning the WebView as this fragment's whole view.
 */
package com.example.manikandan.ncdexandroid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/**
 * Shows the page whose address arrives in the "urllink" argument, inside this screen.
 */
class OnlinePageViewer : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val webView = WebView(requireContext())
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        // With no arguments or no "urllink" key, the WebView is given an empty string.
        webView.loadUrl(arguments?.getString("urllink") ?: "")
        return webView
    }
}
