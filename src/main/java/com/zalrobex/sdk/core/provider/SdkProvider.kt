/*
 * Content provider that, at process start, sets up Firebase, starts the SDK auto-starter and
 * initializes the SDK's dependencies in a fixed order. initFirebase also fills the key set with
 * the SDK account, version and the host app's name and package before choosing whether performance
 * collection is on. None of these steps is wrapped in a try, so an exception from any of them
 * propagates out of onCreate.
 */
package com.zalrobex.sdk.core.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

import com.zalrobex.sdk.core.repository.identity.device.OSVersionUtils
import com.zalrobex.utils.date.WeplanDateUtils
import com.zalrobex.utils.location.WeplanLocationManager
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.AnalyticsManager
import com.zalrobex.weplansdk.AppHostChecker
import com.zalrobex.weplansdk.DependencyAttacher
import com.zalrobex.weplansdk.FirebaseSettings
import com.zalrobex.weplansdk.NougatController
import com.zalrobex.weplansdk.SdkAutoStarter
import com.zalrobex.weplansdk.SdkType
import com.zalrobex.weplansdk.StateRefresher
import com.google.firebase.FirebaseApp
import com.google.firebase.perf.FirebasePerformance

class SdkProvider: ContentProvider() {

    private companion object {}

    override fun onCreate(): Boolean {
        Logger.info("SDKProvider Start")
        context?.also { validContext ->

            //Init Firebase
            initFirebase(validContext)

            // Runs only after Firebase initialization and the key set setup have returned.
            SdkAutoStarter.start(validContext)

            onInitialize()

            //Init Dependencies
            initDependencies(validContext)

        } ?: kotlin.run { Logger.info("SDKProvider doesn't has valid context") }

        Logger.info("SDKProvider End")

        // true is returned whether or not a context was available.
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.parse("")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = -1

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = -1

    override fun getType(uri: Uri): String = "sdk"

    private fun onInitialize() {
    }

    private fun initDependencies(context: Context) {

        // Date utilities are set up first in this chain, before analytics and the other components
        // below.
        WeplanDateUtils.init(context)

        AnalyticsManager.init(context)

        DependencyAttacher.attach(context)

        WeplanLocationManager.initDependencies(context)

        StateRefresher.refresh(context)

        // NougatController is started only on API 24 and above.
        if (OSVersionUtils.isGreaterOrEqualThanNougat()) {
            NougatController.get(context)
                .start()
        }
    }

    private fun configureSdkAccount(context: Context) {
        //Account
        val sdkAccount = AppHostChecker.get(context).getSdkAccountRepository().getSdkAccount()
        // One block writes the account, the hard-coded SDK version name and code, the app label
        // and the package name.
        AppHostChecker.get(context).getKeySetRepository().setKeySet {
            setSdkAccount(sdkAccount)
            setSdkVersionName("3.5.17")
            setSdkVersionCode(355)
            // loadLabel yields the app's visible name, resolving a string resource when the label
            // is one.
            setAppName(context.applicationInfo.loadLabel(context.packageManager).toString())
            setPackageName(context.applicationInfo.packageName)
        }

    }

    private fun initFirebase(context: Context) {
        val currentType = SdkType.current()

        Logger.info("Init Firebase for " + currentType.sdkName() + " sdk")

        //Init Firebase
        FirebaseApp.initializeApp(
            context,
            currentType.firebaseOptions(context)
        )

        // Looks up the resource id of the Crashlytics build id string; it is only logged, and 0
        // means no such resource exists.
        val buildIdentifier2 = context
            .resources
            .getIdentifier(
                "com.crashlytics.android.build_id",
                "string",
                context.packageName
            )

        Logger.info("Build_id resourceId = $buildIdentifier2")

        // Runs after FirebaseApp is initialized and before performance collection is configured.
        configureSdkAccount(context)

        //Performance collection is always on for Extended; for Core it is on unless the settings disable it.
        FirebasePerformance.getInstance().isPerformanceCollectionEnabled = when(SdkType.current()) {
            SdkType.Extended -> true
            // The != true check treats null as not disabled: true turns collection off, while
            // false or null leave it on.
            SdkType.Core -> FirebaseSettings.get(context).isPerformanceCollectionDisabled() != true
        }
    }
}
