package com.renrilin.advantage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.renrilin.advantage.ezone.R
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * Displays a help page in a web view. The content is always loaded without using the cache.
 *
 */
abstract class HelpWebFragment : Fragment() {
    /**
     * Set in onCreateView, which runs before onStart and onStop use it.
     */
    private lateinit var webView: WebView
    protected val tabletInfo: AppState = KoinJavaComponent.get<AppState>(AppState::class.java)

    override fun onStop() {
        super.onStop()
        // Hidden while stopped so that, on return, the old page is not shown before the reload
        // below has drawn.
        webView.visibility = View.INVISIBLE
    }

    override fun onStart() {
        super.onStart()
        Timber.i(getUrl())
        webView.loadUrl(getUrl())
        // The view becomes visible only once the content loaded by the call above is ready to
        // draw. The request id is only passed back to onComplete and is not checked.
        webView.postVisualStateCallback(987654, object : WebView.VisualStateCallback() {
            override fun onComplete(requestId: Long) {
                webView.visibility = View.VISIBLE
            }
        })
    }

    /**
     * This function should be overridden in order to set the url for the content displayed within
     * the web view
     *
     * @return the url of the desired content
     */
    protected abstract fun getUrl() : String


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_lights_help, container, false)
        webView = view.findViewById(R.id.help_webview) as WebView
        // With a WebViewClient set, links open inside this WebView rather than in a separate
        // browser.
        webView.webViewClient = WebViewClient()
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        return view
    }
}
