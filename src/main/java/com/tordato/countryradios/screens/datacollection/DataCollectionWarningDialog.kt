/*
 * Shows a rounded, cancelable data-collection warning whose HTML message contains an in-app
 * privacy-policy link. The hosting context becomes the Listener in onAttach and is cleared in
 * onDetach. The Listener hears when that link is tapped and whenever the dialog is dismissed.
 * onCreateView inflates the binding, and onViewCreated then fills in the texts and wires both
 * buttons, so the binding is used only after inflation. Either button dismisses the dialog, which
 * reaches onDismiss and the listener's dismissedDialog call.
 */
package com.tordato.countryradios.screens.datacollection

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.DialogDataCollectionWarningBinding
import java.util.concurrent.atomic.AtomicBoolean

class DataCollectionWarningDialog : DialogFragment() {

    /**
     * Set in onCreateView; onViewCreated relies on it being non-null by then.
     */
    private var binding: DialogDataCollectionWarningBinding? = null
    private var listener: Listener? = null

    companion object

    /**
     * clickedShowPrivacyPolicy fires on the privacy link, and dismissedDialog fires after every
     * dismissal: a button, back, or a touch outside.
     */
    interface Listener {
        fun clickedShowPrivacyPolicy()
        fun dismissedDialog()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting context must implement Listener, otherwise this cast throws
        // ClassCastException.
        listener = context as Listener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), android.R.style.Theme_Material_Light_Dialog_NoActionBar).also { dialog ->
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_rounded_background)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return DialogDataCollectionWarningBinding.inflate(inflater, container, false).also {
            binding = it
        }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.let {
            applyTranslations(it)
            initActions(it)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Cancelling a Dialog also dismisses it, so this runs for cancels as well as button
        // closes.
        listener!!.dismissedDialog()
    }

    fun applyTranslations(binding: DialogDataCollectionWarningBinding) {
        val body = getString(R.string.TRANS_POPUP_PRIVACY_BODY, "app://PRIVACY_POLICY")
        binding.subtitle.text = getString(R.string.TRANS_POPUP_PRIVACY_SUBTITLE)
        binding.message.text = HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Must run after the message text is set, because handleUrlClicks rewrites the spans of
        // the current text; any URL other than the privacy one is ignored.
        binding.message.handleUrlClicks {
            when (it) {
                "app://PRIVACY_POLICY" -> {
                    listener!!.clickedShowPrivacyPolicy()
                }
            }
        }
    }

    fun initActions(binding: DialogDataCollectionWarningBinding) {
        val started = AtomicBoolean(true)

        // Shared by both buttons so they behave the same; dismiss leads to onDismiss.
        val close: () -> Unit = {
            started.set(false)
            dismiss()
        }

        binding.btnClose.setOnClickListener {
            close()
        }

        binding.btnContinue.setOnClickListener {
            close()
        }
    }

    // Replaces each URL span with a clickable span that reports the link's URL instead of opening it
    fun TextView.handleUrlClicks(onClicked: ((url: String) -> Unit)? = null) {
        val spannableStringBuilder = SpannableStringBuilder.valueOf(text)
        val urlSpans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length, URLSpan::class.java)
        for (span in urlSpans) {
            // The new span takes the old span's start and end before that span is removed, so it
            // covers the same characters.
            spannableStringBuilder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onClicked?.invoke(span.url)
                }
            }, spannableStringBuilder.getSpanStart(span), spannableStringBuilder.getSpanEnd(span), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            spannableStringBuilder.removeSpan(span)
        }
        text = spannableStringBuilder
        // Without LinkMovementMethod, taps on a ClickableSpan are not delivered to onClick.
        movementMethod = LinkMovementMethod.getInstance()
    }
}
