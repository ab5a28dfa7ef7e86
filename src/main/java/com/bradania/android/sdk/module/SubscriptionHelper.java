/*
 * Singleton over Android's SubscriptionManager defaults and the telephony system service.
 * getActiveSubscriptionIds() gathers the default data, general, SMS and voice subscription ids
 * into a set and drops the invalid marker. hasSubscriptionsChanged() compares that set with the
 * ids carried by the given phone states. getSubscriptionsInfo() refreshes every phone state and
 * writes them all into one JSON object, returning null if anything throws.
 */
package com.bradania.android.sdk.module;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.cellinfo.PhoneState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SubscriptionHelper {
    private static SubscriptionHelper instance;

    public static SubscriptionHelper getInstance() {
        if (instance == null) {
            synchronized (SubscriptionHelper.class) {
                if (instance == null)
                    instance = new SubscriptionHelper();
            }
        }
        return instance;
    }

    /**
     * A null context gives null instead of a count.
     */
    public Integer getPhoneCount(Context context) {
        if (context == null) {
            return null;
        }
        TelephonyManager telephonyManager = getTelephonyManager(context.getApplicationContext());
        return telephonyManager.getPhoneCount();
    }

    public TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
    }

    /**
     * Binds the manager to the default data subscription. Otherwise it returns the unbound
     * manager.
     */
    public TelephonyManager getDefaultTelephonyManager(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        Integer subId = getDefaultDataSubscriptionId();
        if (subId != null)
            return manager.createForSubscriptionId(subId);
        return manager;
    }

    /**
     * The set removes duplicates, so one SIM that is default for everything yields a single id.
     */
    public Set<Integer> getActiveSubscriptionIds() {
        Set<Integer> activeSubIds = new HashSet<>();
        activeSubIds.add(SubscriptionManager.getDefaultDataSubscriptionId());
        activeSubIds.add(SubscriptionManager.getDefaultSubscriptionId());
        activeSubIds.add(SubscriptionManager.getDefaultSmsSubscriptionId());
        activeSubIds.add(SubscriptionManager.getDefaultVoiceSubscriptionId());
        activeSubIds.remove(SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        return activeSubIds;
    }

    /**
     * Boxes the platform value, so this never returns null. An invalid id is passed through
     * unchanged, unlike in getActiveSubscriptionIds().
     */
    public Integer getDefaultSubscriptionId() {
        return SubscriptionManager.getDefaultSubscriptionId();
    }

    public Integer getDefaultDataSubscriptionId() {
        return SubscriptionManager.getDefaultDataSubscriptionId();
    }

    /**
     * Compares sets, ignoring order and repeats. For example, active ids {1, 2} against phone
     * states for id 1 alone report a change.
     */
    public boolean hasSubscriptionsChanged(List<PhoneState> allPhoneStates) {
        Set<Integer> currentActiveIds = getActiveSubscriptionIds();
        if(currentActiveIds==null){
            return false;
        }
        Set<Integer> phoneStateIds = new HashSet<>();
        for(PhoneState phoneState : allPhoneStates){
            phoneStateIds.add(phoneState.subscriptionId);
        }
        return !currentActiveIds.equals(phoneStateIds);
    }

    /**
     * Fills one object from every phone state. Any exception discards the partial object and
     * yields null.
     */
    public static JSONObject getSubscriptionsInfo(Context context) {
        try {
            JSONObject data = new JSONObject();

            List<PhoneState> allPhoneStates = PhoneState.getAllPhoneStates(context);
            for (PhoneState phoneState : allPhoneStates) {
                phoneState.refresh(context);
                phoneState.toJson(data, true);
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private SubscriptionHelper() {
    }
}
