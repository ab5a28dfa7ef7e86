package com.tordato.countryradios.screens.main

import androidx.activity.OnBackPressedCallback
import androidx.navigation.NavController

/**
 * Handles back presses by navigating up in the controller. If it can't navigate up, ends the activity
 */
class ConfigureNavigationControllerCallback(private val controller : NavController, private val activity: MainActivity) : (OnBackPressedCallback) -> Unit {

    override fun invoke(callback: OnBackPressedCallback) {
        // navigateUp returns false at the start destination, where back must close the activity.
        if (!controller.navigateUp()) {
            activity.finish()
        }
    }

}
