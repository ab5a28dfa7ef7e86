package com.zalrobex.weplansdk

import android.content.Context
import com.zalrobex.utils.date.WeplanDate

/** Where the SDK keeps its account. */
interface AccountStorage {

    fun saveAccount(username: String, password: String, creationDate: WeplanDate, weplanAccountId: Int,
                    relationWeplanDeviceId: Int, relationLinePlanId: Int, isOptIn: Boolean)

    /** The account in the SDK's encrypted preferences (AppHostChecker); only its credentials and opt-in are kept there. */
    class Local(private val context: Context) : AccountStorage {
        override fun saveAccount(username: String, password: String, creationDate: WeplanDate, weplanAccountId: Int,
                                 relationWeplanDeviceId: Int, relationLinePlanId: Int, isOptIn: Boolean) {
            AppHostChecker.get(context).getSdkAccountRepository().saveCredentials(username, password, isOptIn)
        }
    }
}
