/*
 * Shows a consent screen to users outside GDPR scope, where they accept or decline personalised
 * ads. The choice goes to the shared AdsConsent instance and the screen closes. The app's display
 * name is looked up by resource name and put into the title and into each message and button text.
 */
package com.garlano.coreprovider.ads.notgdpr

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garlano.itunerlib.databinding.ActivityConsentAdsBinding
import com.garlano.coreprovider.consent.AdsConsent

internal class NotGdprConsentActivity : AppCompatActivity() {

    companion object {
        fun intent(context: Context): Intent =
            Intent(context, NotGdprConsentActivity::class.java)
    }

    private lateinit var binding: ActivityConsentAdsBinding
    private lateinit var adsConsent: AdsConsent

    /**
     * getIdentifier returns 0 when no string of that name exists, and getString(0) then throws.
     * Being lazy, the lookup runs once, at its first read in onCreate.
     */
    private val myAppName: String by lazy {
        val nameResID =
            resources.getIdentifier("app_header_name", "string", packageName)
        getString(nameResID)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConsentAdsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvTitle.text = myAppName
        // The listeners set up next read adsConsent only on click, so it is assigned before any
        // button can be pressed.
        adsConsent = AdsConsent.instance

        initClickListeners()
        // showLoading and showConsentLayout run back to back within onCreate, so the progress bar
        // is hidden again before the screen is drawn.
        showLoading()
        replaceMyTunerStrings()
        showConsentLayout()
    }

    private fun updateConsent(hasConsented: Boolean) {
        adsConsent.changeConsentForNotGdprUsers(hasConsented)
    }

    private fun initClickListeners() {
        binding.tvMessageLink.setOnClickListener {
            PrivacyPolicy.showScreen(this)
        }
        binding.btnConsentYes.setOnClickListener {
            updateConsent(true)
            // The choice is recorded before finish, so it is stored whichever button closes the
            // screen.
            finish()
        }
        binding.btnConsentNo.setOnClickListener {
            updateConsent(false)
            finish()
        }
    }

    private fun showLoading() {
        binding.crConsentLayout.visibility = View.INVISIBLE
        binding.pbConsentLoading.visibility = View.VISIBLE
    }

    private fun showConsentLayout() {
        binding.pbConsentLoading.visibility = View.INVISIBLE
        binding.crConsentLayout.visibility = View.VISIBLE
    }

    private fun replaceMyTunerStrings() {
        // With IGNORE_CASE, any casing of the word matches. Every match in a view's current text
        // becomes myAppName, and text without the word is left unchanged.
        val myTunerRegex = "myTuner".toRegex(RegexOption.IGNORE_CASE)
        binding.tvMessageFirst.text =
            myTunerRegex.replace(binding.tvMessageFirst.text, myAppName)
        binding.tvMessageSecond.text =
            myTunerRegex.replace(binding.tvMessageSecond.text, myAppName)
        binding.tvMessageThird.text =
            myTunerRegex.replace(binding.tvMessageThird.text, myAppName)
        binding.tvMessageLink.text =
            myTunerRegex.replace(binding.tvMessageLink.text, myAppName)

        binding.btnConsentNo.text =
            myTunerRegex.replace(binding.btnConsentNo.text, myAppName)
        binding.btnConsentYes.text =
            myTunerRegex.replace(binding.btnConsentYes.text, myAppName)

    }
}
