/*
 * Shows a survey web page in a dialog sized to 90% of the screen's width and height. newInstance
 * puts the URL in the fragment arguments, and initScreen reads it back through getSurveyUrl when
 * it loads the page. The binding exists from onCreateView until onDestroy. In between,
 * onViewCreated resizes the window and wires up the views. A progress bar stays visible until the
 * WebViewClient reports that the page has finished.
 */
package com.tordato.countryradios.screens.survey

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.tordato.countryradios.databinding.DialogRemoteSurveyBinding

class RemoteSurveyDialog : DialogFragment() {

    companion object {
        private const val ARG_WEBVIEW_URL = "ARG_WEBVIEW_URL"

        /**
         * The URL goes into the arguments bundle rather than a field, so the framework restores it
         * along with the fragment.
         */
        fun newInstance(url: String): RemoteSurveyDialog {
            val args = bundleOf(ARG_WEBVIEW_URL to url)
            val fragment = RemoteSurveyDialog()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set only between onCreateView and onDestroy, the window that the !! uses depend on.
     */
    private var binding: DialogRemoteSurveyBinding? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setStyle(STYLE_NO_FRAME, android.R.style.Theme)
        // resizeDialog calls requireActivity, so it throws if the fragment is not attached.
        resizeDialog(dialog)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        fun inflateView() = DialogRemoteSurveyBinding.inflate(layoutInflater)
        binding = inflateView()
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        resizeDialog(requireDialog())
        with (binding!!) {
            initScreen(this)
        }
    }

    override fun onDestroy() {
        // This halts any page still loading while the WebView can still be reached; after the next
        // line it can't be.
        binding?.webview?.stopLoading()
        binding = null
        super.onDestroy()
    }

    fun getSurveyUrl(): String? {
        // Returns null when the key is absent, and requireArguments throws if no bundle was set.
        return requireArguments().getString(ARG_WEBVIEW_URL)
    }

    fun resizeDialog(dialog: Dialog) {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.let { windowManager ->
            val window = dialog.window!!
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val layoutParams = WindowManager.LayoutParams()
            // Copying the current attributes keeps every other window setting and changes only
            // width and height.
            layoutParams.copyFrom(window.attributes)
            // For example, a 1080x2340 display gives 972x2106; toInt drops any fraction.
            val dialogWindowWidth = (displayMetrics.widthPixels * 0.9f).toInt()
            val dialogWindowHeight = (displayMetrics.heightPixels * 0.9f).toInt()
            layoutParams.width = dialogWindowWidth
            layoutParams.height = dialogWindowHeight
            window.attributes = layoutParams
        }
    }

    fun initScreen(binding: DialogRemoteSurveyBinding) = with (binding) {
        webview.settings.javaScriptEnabled = true
        progressBar.visibility = View.VISIBLE
        webview.loadUrl(getSurveyUrl()!!)
        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hide the loading indicator once the survey page is shown
                binding.progressBar.visibility = View.GONE
            }
        }
        closeButton.setOnClickListener {
            dismiss()
        }
    }

}
