/*
 * Loads the URI from the starting intent into a WebView and checks each navigation for an OAuth2
 * redirect link. On a redirect, the activity returns an OK result and finishes. The result carries
 * the query's code, or a null code plus error_description. A back press returns a cancelled result
 * instead.
 */
package com.welrinix.cards.ui.screens.cards

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.welrinix.base.isOAuth2RedirectLink
import com.welrinix.cards.R

class LinkedinOAuthActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_linkedin_oauth)
        val intent = getIntent()
        val uri = intent.data
        val webView = findViewById<WebView>(R.id.webview)
        webView.webViewClient = object : WebViewClient() {
            // Intercepts the OAuth2 redirect and hands the code or the error back to the caller
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.isOAuth2RedirectLink()) {
                    val uri = Uri.parse(url)
                    val code = uri.getQueryParameter("code")
                    if (code != null) {
                        val result = Intent()
                        result.putExtras(bundleOf("code" to code))
                        setResult(RESULT_OK, result)
                        finish()
                    } else {
                        val result = Intent()
                        // A missing code still gives RESULT_OK, so callers tell failure apart by
                        // the null code extra and read error.
                        result.putExtras(bundleOf("code" to null ))
                        result.putExtras(bundleOf("error" to uri.getQueryParameter("error_description")))
                        setResult(RESULT_OK, result)
                        finish()
                    }
                    // Returning true keeps the WebView from loading the redirect URL; false lets
                    // every other page load normally.
                    return true
                }
                return false
            }
        }
        // Throws if the starting intent carries no data URI, so callers must always set one.
        webView.loadUrl(uri!!.toString())
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        finish()
    }
}
