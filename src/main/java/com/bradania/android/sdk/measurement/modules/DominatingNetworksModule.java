/*
 * Counts, per SIM subscription, how often sampled phone states fall into each mix of radio family
 * (GSM, 3G, HSPA, HSPA+, LTE, 5G, Wi-Fi) and activity (idle, voice, data, voice and data). start()
 * copies the location, then posts one classification task to a private HandlerThread. That task
 * takes the module lock and bumps counters in countsByNetwork, keyed by subscription id.
 * getJsonResult, getResult and its three private helpers take the same lock, so counter updates
 * and reads never interleave. Counters last until reset(), while getJsonResult clears both
 * timestamps each time it gets past its hasData check, so the next task opens a new time window.
 */
package com.bradania.android.sdk.measurement.modules;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.cellinfo.PhoneState;
import com.bradania.android.sdk.module.MeasurementModule;
import com.bradania.android.sdk.module.SubscriptionHelper;
import com.bradania.android.sdk.network.LocationUtils;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The instance monitor is the only lock: the synchronized methods and the worker task's
 * synchronized block all use it.
 */
public class DominatingNetworksModule implements MeasurementModule
{
  /**
   * Used both as the name returned by getName and as the name of the worker HandlerThread.
   */
  private static final String MODULE_NAME = "DominatingNetworks";

  /**
   * Worker that runs the classification tasks; start() creates it lazily and creates a new one
   * once it has terminated, and stop() quits it.
   */
  private HandlerThread         handlerThread;
  /**
   * Application context, read on the worker thread by NetworkUtils.isWifiConnected for every
   * classified state.
   */
  private Context                 context;
  /**
   * Copy of the most recent non-null location passed to start(); stays null until the first one
   * arrives.
   */
  private Location lastLocation = null;
  /**
   * Wall-clock milliseconds, or -1 when unset. The first task after a clear sets startTimestamp;
   * finishTimestamp is set only when getJsonResult writes a result. Both return to -1 after that
   * and on reset(). They are volatile because the worker thread writes startTimestamp without
   * holding the module lock.
   */
  private volatile long             startTimestamp       = -1;
  private volatile long             finishTimestamp      = -1;

  /**
   * Counters per subscription id. A key is added the first time a state for that subscription is
   * classified, and keys are only removed by reset(). The map is read and written only under the
   * module lock.
   */
  private HashMap <Integer, NetworkCounts> countsByNetwork = new HashMap<>();

  /**
   * One subscription's tally. Each radio family has four counters, split by whether the call state
   * is 0 and whether the data state is 2. Two Wi-Fi counters grow only when the call state is 0.
   * As a non-static inner class, each instance is tied to its module.
   */
  public class NetworkCounts implements BlockStatus
  {
    int gsmIdle;     // AccessNetwork_GSM_Idle
    int gsmVoice;    // AccessNetwork_GSM_VoicesCount
    int gsmData;     // AccessNetwork_GSM_DataCount
    int gsmVoiceAndData;     // AccessNetwork_GSM_VoicesCount & DataCount

    int umtsIdle;     // AccessNetwork_3G_Idle
    int umtsVoice;    // AccessNetwork_3G_VoicesCount
    int umtsData;     // AccessNetwork_3G_DataCount
    int umtsVoiceAndData;     // AccessNetwork_3G_VoicesCount & DataCount

    int fiveGIdle;     // AccessNetwork_5G_Idle
    int fiveGVoice;    // AccessNetwork_5G_VoicesCount
    int fiveGData;     // AccessNetwork_5G_DataCount
    int fiveGVoiceAndData;     // AccessNetwork_5G_VoicesCount & DataCount

    int hspaIdle;     // AccessNetwork_HSPA_Idle
    int hspaVoice;    // AccessNetwork_HSPA_VoicesCount
    int hspaData;     // AccessNetwork_HSPA_DataCount
    int hspaVoiceAndData;     // AccessNetwork_HSPA_VoicesCount & DataCount

    int hspapIdle;     // AccessNetwork_HSPAP_Idle
    int hspapVoice;    // AccessNetwork_HSPAP_VoicesCount
    int hspapData;     // AccessNetwork_HSPAP_DataCount
    int hspapVoiceAndData;     // AccessNetwork_HSPAP_VoicesCount & DataCount

    int lteIdle;     // AccessNetwork_LTE_Idle
    int lteVoice;    // AccessNetwork_LTE_VoicesCount
    int lteData;     // AccessNetwork_LTE_DataCount
    int lteVoiceAndData;     // AccessNetwork_LTE_VoicesCount & DataCount

    /**
     * Wi-Fi has no voice counters. A state is tallied here in addition to any cellular counter it
     * matched, so the Wi-Fi pair overlaps the cellular counts rather than splitting them further.
     */
    int wifiIdle;    // AccessNetwork_WiFi_Idle
    int wifiData;    // AccessNetwork_WiFi_DataCount

    /**
     * Private, so instances are only created by the module, inside the classification task.
     */
    private NetworkCounts() {}

    /**
     * Counters start at zero and are only incremented, so the sum turns positive once one state
     * has been tallied; e.g. lteData = 3 with all others 0 gives 3 > 0, true.
     */
    @Override
    public boolean hasData()
    {
      return gsmIdle + gsmVoice + gsmData + gsmVoiceAndData + umtsIdle + umtsVoice + umtsData + umtsVoiceAndData + hspaIdle + hspaVoice + hspaData + hspaVoiceAndData + hspapIdle + hspapVoice + hspapData + hspapVoiceAndData + lteIdle + lteVoice + lteData + lteVoiceAndData + fiveGIdle + fiveGVoice + fiveGData + fiveGVoiceAndData + wifiData + wifiIdle > 0;
    }
  }

  public DominatingNetworksModule(Context context)
  {
    // Keeps the application context, which stays valid for the life of the process, because it is
    // used later from the worker thread rather than during this call.
    this.context = context.getApplicationContext();
    // Starts with an empty counter map and both timestamps at -1.
    reset();
  }

  /**
   * Get module result in JSON format
   * @param jsonResult - parent JSON object to save result into
   */
  @Override
  public synchronized void getJsonResult(JSONObject jsonResult, boolean addLocation, boolean addTimestamp)
  {
    EDebug.l("DominatingNetworksModule::getJsonResult()");

    // Returns without touching jsonResult when no subscription has a non-zero counter or no
    // location has been seen. The timestamps are then left as they are, so the current window
    // keeps running.
    if (!hasData())
    {
      EDebug.l("DominatingNetworksModule::getJsonResult: INVALID result");
      return ;
    }

    // Closes the current window. The start is whatever the first task after the last clear
    // recorded, or -1 if no task has run since then while older counters remain.
    finishTimestamp = System.currentTimeMillis();

    try
    {
      // Writes every subscription in the map, including ones whose counters are all zero. Such an
      // entry gets only the timestamps and location when those are requested, or stays an empty
      // object.
      for (Integer key : countsByNetwork.keySet())
      {
        NetworkCounts networkCounts = countsByNetwork.get(key);

        if (networkCounts == null)
          continue;

        // Merges into any existing "subId_<id>" object in the parent rather than replacing it, so
        // keys already there survive and keys of the same name are overwritten.
        if (!jsonResult.has("subId_" + key))
          jsonResult.put("subId_" + key, new JSONObject());

        // The cast needs whatever sits under this key to be a JSONObject. Otherwise the exception
        // reaches the catch below, and the remaining subscriptions are not written.
        JSONObject subJson = (JSONObject)jsonResult.get("subId_" + key);

        {
          // Zero counters are left out, so a consumer must read an absent key as 0.
          if (networkCounts.gsmIdle != 0)
            subJson.put("access_netw_gsm_idle", networkCounts.gsmIdle);
          if (networkCounts.gsmVoice != 0)
            subJson.put("access_netw_gsm_voice", networkCounts.gsmVoice);
          if (networkCounts.gsmData != 0)
            subJson.put("access_netw_gsm_data", networkCounts.gsmData);

          if (networkCounts.umtsIdle != 0)
            subJson.put("access_netw_3g_idle", networkCounts.umtsIdle);
          if (networkCounts.umtsVoice != 0)
            subJson.put("access_netw_3g_voice", networkCounts.umtsVoice);
          if (networkCounts.umtsData != 0)
            subJson.put("access_netw_3g_data", networkCounts.umtsData);

          if (networkCounts.hspaIdle != 0)
            subJson.put("access_netw_hspa_idle", networkCounts.hspaIdle);
          if (networkCounts.hspaVoice != 0)
            subJson.put("access_netw_hspa_voice", networkCounts.hspaVoice);
          if (networkCounts.hspaData != 0)
            subJson.put("access_netw_hspa_data", networkCounts.hspaData);

          if (networkCounts.hspapIdle != 0)
            subJson.put("access_netw_hspap_idle", networkCounts.hspapIdle);
          if (networkCounts.hspapVoice != 0)
            subJson.put("access_netw_hspap_voice", networkCounts.hspapVoice);
          if (networkCounts.hspapData != 0)
            subJson.put("access_netw_hspap_data", networkCounts.hspapData);

          if (networkCounts.lteIdle != 0)
            subJson.put("access_netw_lte_idle", networkCounts.lteIdle);
          if (networkCounts.lteVoice != 0)
            subJson.put("access_netw_lte_voice", networkCounts.lteVoice);
          if (networkCounts.lteData != 0)
            subJson.put("access_netw_lte_data", networkCounts.lteData);

          if (networkCounts.wifiIdle != 0)
            subJson.put("access_netw_wifi_idle", networkCounts.wifiIdle);
          if (networkCounts.wifiData != 0)
            subJson.put("access_netw_wifi_data", networkCounts.wifiData);

          if (networkCounts.fiveGIdle != 0)
            subJson.put("access_netw_5g_idle", networkCounts.fiveGIdle);
          if (networkCounts.fiveGVoice != 0)
            subJson.put("access_netw_5g_voice", networkCounts.fiveGVoice);
          if (networkCounts.fiveGData != 0)
            subJson.put("access_netw_5g_data", networkCounts.fiveGData);

          // The combined voice-and-data counters follow the same rule and are left out when zero.
          if (networkCounts.lteVoiceAndData != 0)
           subJson.put("access_netw_lte_voice_and_data", networkCounts.lteVoiceAndData);
          if (networkCounts.hspapVoiceAndData != 0)
            subJson.put("access_netw_hspap_voice_and_data", networkCounts.hspapVoiceAndData);
          if (networkCounts.hspaVoiceAndData != 0)
            subJson.put("access_netw_hspa_voice_and_data", networkCounts.hspaVoiceAndData);
          if (networkCounts.fiveGVoiceAndData != 0)
            subJson.put("access_netw_5g_voice_and_data", networkCounts.fiveGVoiceAndData);
          if (networkCounts.umtsVoiceAndData != 0)
            subJson.put("access_netw_3g_voice_and_data", networkCounts.umtsVoiceAndData);
          if (networkCounts.gsmVoiceAndData != 0)
            subJson.put("access_netw_gsm_voice_and_data", networkCounts.gsmVoiceAndData);

          // The same start and finish values go into every subscription's object.
          if (addTimestamp)
          {
            subJson.put("StartTimestamp", startTimestamp);
            subJson.put("FinishTimestamp", finishTimestamp);
          }

          // lastLocation is not null here, because hasData() required it.
          if (addLocation)
            subJson.put("Location", LocationUtils.convertLocationToJson(lastLocation));
        }
      }
    } catch (Exception e) {
      // An exception stops the remaining subscriptions from being written, but the timestamps
      // below are still cleared.
      EDebug.l(e);
    }

    // Clear timestamps
    startTimestamp = -1;
    finishTimestamp = -1;

    // Counters survive this call, so each later result still includes every state counted since
    // the last reset(). Its timestamps cover only the window opened by the first task after this
    // call.
    return ;
  }

  /**
   * Check if any counter is non-zero and a location is known
   */
  @Override
  public synchronized boolean hasData()
  {
    // Returns at the first subscription with a non-zero counter, and the answer then depends only
    // on lastLocation, so the map's iteration order does not change the result. An empty map gives
    // false.
    for (Integer key : countsByNetwork.keySet())
    {
      NetworkCounts networkCounts = countsByNetwork.get(key);

      if (networkCounts == null)
        continue;

      if (networkCounts.hasData())
        return (lastLocation != null);
    }

    return false;
  }

  @Override
  public String getName() { return MODULE_NAME; }

  /**
   * Returns at once; counting happens later on the worker thread, so a result read right after
   * start() may not yet include these states.
   */
  @Override
  public void start(Location location, final PhoneState... pState)
  {
    // An explicit null array is ignored. An empty array still posts a task, which can set
    // startTimestamp but counts nothing.
    if (pState == null)
    {
      EDebug.l("@ DominatingNetworksModule::start(): pState == null");
      return ;
    }

    // Reuses the worker while it is alive. After stop() has let it finish, a new thread with the
    // same name is started.
    if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED)
    {
      handlerThread = new HandlerThread(MODULE_NAME);
      handlerThread.start();
    }

    // A null location keeps the previous one. The copy constructor keeps later changes to the
    // caller's object out of the stored location.
    if (location != null)
    {
      lastLocation = new Location(location);
    }

    // getLooper waits until the started thread has prepared its looper, so the handler is bound to
    // the worker thread. A new Handler is made on each call, but all of them post to that one
    // queue.
    Handler mHandler = new Handler(handlerThread.getLooper());
    // Each call to start() queues exactly one task, and tasks run in posting order. The pState
    // array is read when the task runs, not when start() is called.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        // Runs outside the lock; only the first task after a clear records the start of the
        // window.
        if (startTimestamp == -1)
          startTimestamp = System.currentTimeMillis();

        // Holds the module lock so counters never change while a reader is iterating the map.
        synchronized (DominatingNetworksModule.this)
        {
        try
        {
          // Each PhoneState is handled on its own. An unavailable one is skipped with continue,
          // but an exception drops the remaining states of this task.
          for (PhoneState ps : pState)
          {
            // At first check if the subId exists as a key
            if (!countsByNetwork.containsKey(ps.subscriptionId) || countsByNetwork.get(ps.subscriptionId) == null)
              countsByNetwork.put(ps.subscriptionId, new NetworkCounts());

            // Non-null here, because the lines above insert a fresh NetworkCounts for a missing or
            // null entry.
            NetworkCounts networkCounts = countsByNetwork.get(ps.subscriptionId);

            int networkType = ps.networkType;

            // AccessNetwork dominating calculation; Integer.MAX_VALUE marks an unknown value
            int callState =
                ps.callState != Integer.MAX_VALUE ?
                    ps.callState :
                    ps.lCallState;
            // Same fallback for the data state: dataConnection is used when dataState is unknown,
            // and it may itself be unknown.
            int dataState =
                ps.dataState != Integer.MAX_VALUE ?
                    ps.dataState :
                    ps.dataConnection;

            // A call state of 2 is only kept for the default subscription
            final Integer defaultSubId = SubscriptionHelper.getInstance().getDefaultSubscriptionId();
            // Example: with default subscription 1, a state for subscription 2 with callState 2
            // becomes 0, so it lands in an idle or data counter. Other non-zero call states are
            // kept. If no default is known, nothing is rewritten.
            if (defaultSubId != null && defaultSubId.intValue() != ps.subscriptionId && callState == 2)
            {
              callState = 0;
            }

            // Checked after the fallbacks, so a state is skipped only when its network type is
            // unknown, or when both sources of its call or data state are. Nothing is counted for
            // it, not even Wi-Fi.
            if (dataState == Integer.MAX_VALUE ||
                networkType == Integer.MAX_VALUE ||
                callState == Integer.MAX_VALUE)
            {
              EDebug.l("@ DominatingNetworksModule:: DS, NT, CS - UNAVAILABLE");
              continue;
            }

            // GSM
            if ((networkType == 16 || networkType == 1 || networkType == 2) &&
                callState == 0 && dataState != 2)
              networkCounts.gsmIdle++;

            // For network types 16, 1 and 2, the four GSM conditions split on callState 0 versus
            // non-zero and dataState 2 versus anything else, so exactly one of them holds. E.g.
            // type 1 with callState 1 and dataState 0 increments only gsmVoice.
            if ((networkType == 16 || networkType == 1 || networkType == 2) &&
                callState != 0 && dataState != 2)
              networkCounts.gsmVoice++;

            if ((networkType == 16 || networkType == 1 || networkType == 2) &&
                callState == 0 && dataState == 2)
              networkCounts.gsmData++;

            if ((networkType == 16 || networkType == 1 || networkType == 2) &&
                callState != 0 && dataState == 2)
              networkCounts.gsmVoiceAndData++;

            // -----------------------------
            if (networkType == 3 && callState == 0 && dataState != 2)
              networkCounts.umtsIdle++;
            // Type 3 uses the same split; e.g. callState 0 with dataState 2 increments only
            // umtsData.
            if (networkType == 3 && callState != 0 && dataState != 2)
              networkCounts.umtsVoice++;
            if (networkType == 3 && callState == 0 && dataState == 2)
              networkCounts.umtsData++;
            if (networkType == 3 && callState != 0 && dataState == 2)
              networkCounts.umtsVoiceAndData++;

            // -----------------------------
            if (NetworkUtils.is5G(networkType) && callState == 0 && dataState != 2)
              networkCounts.fiveGIdle++;
            // NetworkUtils.is5G decides 5G membership, and it is checked independently of the
            // numbered families above and below.
            if (NetworkUtils.is5G(networkType) && callState != 0 && dataState != 2)
              networkCounts.fiveGVoice++;
            if (NetworkUtils.is5G(networkType) && callState == 0 && dataState == 2)
              networkCounts.fiveGData++;
            if (NetworkUtils.is5G(networkType) && callState != 0 && dataState == 2)
              networkCounts.fiveGVoiceAndData++;
            // -----------------------------

            if ((networkType == 8 || networkType == 9 || networkType == 10) &&
                (callState == 0 && dataState != 2))
              networkCounts.hspaIdle++;

            // Types 8, 9 and 10 share the HSPA counters and the same four-way split.
            if ((networkType == 8 || networkType == 9 || networkType == 10) &&
                (callState != 0 && dataState != 2))
              networkCounts.hspaVoice++;

            if ((networkType == 8 || networkType == 9 || networkType == 10) &&
                (callState == 0 && dataState == 2))
              networkCounts.hspaData++;

            if ((networkType == 8 || networkType == 9 || networkType == 10) &&
                (callState != 0 && dataState == 2))
              networkCounts.hspaVoiceAndData++;
            // -----------------------------

            if (networkType == 15 && callState == 0 && dataState != 2)
              networkCounts.hspapIdle++;
            // Only type 15 feeds the hspap counters.
            if (networkType == 15 && callState != 0 && dataState != 2)
              networkCounts.hspapVoice++;
            if (networkType == 15 && callState == 0 && dataState == 2)
              networkCounts.hspapData++;
            if (networkType == 15 && callState != 0 && dataState == 2)
              networkCounts.hspapVoiceAndData++;
            // -----------------------------

            if (networkType == 13 && callState == 0 && dataState != 2)
              networkCounts.lteIdle++;
            // Only type 13 feeds the LTE counters. E.g. callState 2 with dataState 2 on the
            // default subscription increments lteVoiceAndData; the same state on another
            // subscription increments lteData.
            if (networkType == 13 && callState != 0 && dataState != 2)
              networkCounts.lteVoice++;
            if (networkType == 13 && callState == 0 && dataState == 2)
              networkCounts.lteData++;
            if (networkType == 13 && callState != 0 && dataState == 2)
              networkCounts.lteVoiceAndData++;

            // -----------------------------

            if (NetworkUtils.isWifiConnected(context) && callState == 0 && dataState != 2)
              ++networkCounts.wifiIdle;
            // Wi-Fi is checked per PhoneState, so with two subscriptions one task can add two to a
            // Wi-Fi counter. During a non-zero call state nothing is added here. A network type
            // outside the numbered families and not accepted by is5G is tallied only here.
            if (NetworkUtils.isWifiConnected(context) && callState == 0 && dataState == 2)
              ++networkCounts.wifiData;

          } // for
        } catch (Exception e) {
          // Logs and ends this task; counters already incremented in it remain.
          EDebug.l(e);
        }
        }
      } // run
    });
  }

  @Override
  public void stop()
  {
    // quit ends the looper without running tasks still queued, so states posted but not yet
    // classified are lost. Counters and timestamps are untouched, and the field is kept so start()
    // can check the thread's state.
    if (handlerThread != null)
      handlerThread.quit();
  }

  /**
   * Reset all data
   */
  @Override
  public synchronized void reset()
  {
    // Also called from the constructor; clears every subscription's counters and both timestamps.
    startTimestamp = -1;
    finishTimestamp = -1;

    // lastLocation is not cleared, so a location from before the reset still satisfies
    // hasData().
    countsByNetwork.clear();
  }

  /**
   * Return last location handle
   */
  @Override
  public Location getLocation()
  {
    // Returns the stored instance itself, not a copy; null until start() has received a location.
    return this.lastLocation;
  }

  /**
   * @param resultType - 0: JSON object string, 1: map, 2: JSON string with all counters
   */
  @Override
  public Object getResult(int resultType)
  {
    // Type 0 yields a JSON string with only the non-zero counters; type 1 a map with string
    // values; type 2 a JSON string with every counter.
    if (resultType == 0)
      return getJsonObject();

    if (resultType == 1)
    {
      return getResultMap();
    }

    if (resultType == 2)
      return getJsonString();

    // Any other type returns null.
    return null;
  }

  /**
   * Get module result in JSON format, including zero counters
   */
  private synchronized String getJsonString()
  {
    // Unlike getJsonObject, every counter is written, zeros included, so each subscription object
    // has all 26 keys. Not gated by hasData: an empty map yields "{}".
    JSONObject json = null;

    try
    {
      json = new JSONObject();

      for (Integer key : countsByNetwork.keySet())
      {
        NetworkCounts networkCounts = countsByNetwork.get(key);

        if (networkCounts == null)
          continue;

        JSONObject subJson = new JSONObject();

        //--------------------------------------------------------------
        subJson.put("access_netw_gsm_idle", networkCounts.gsmIdle);
        subJson.put("access_netw_gsm_voice", networkCounts.gsmVoice);
        subJson.put("access_netw_gsm_data", networkCounts.gsmData);

        // -----------------------------------------------------------
        subJson.put("access_netw_3g_idle", networkCounts.umtsIdle);
        subJson.put("access_netw_3g_voice", networkCounts.umtsVoice);
        subJson.put("access_netw_3g_data", networkCounts.umtsData);

        // -----------------------------------------------------------
        subJson.put("access_netw_hspa_idle", networkCounts.hspaIdle);
        subJson.put("access_netw_hspa_voice", networkCounts.hspaVoice);
        subJson.put("access_netw_hspa_data", networkCounts.hspaData);

        // -----------------------------------------------------------
        subJson.put("access_netw_hspap_idle", networkCounts.hspapIdle);
        subJson.put("access_netw_hspap_voice", networkCounts.hspapVoice);
        subJson.put("access_netw_hspap_data", networkCounts.hspapData);

        // -----------------------------------------------------------
        subJson.put("access_netw_lte_idle", networkCounts.lteIdle);
        subJson.put("access_netw_lte_voice", networkCounts.lteVoice);
        subJson.put("access_netw_lte_data", networkCounts.lteData);

        // -----------------------------------------------------------
        subJson.put("access_netw_wifi_idle", networkCounts.wifiIdle);
        subJson.put("access_netw_wifi_data", networkCounts.wifiData);

        // -----------------------------------------------------------
        subJson.put("access_netw_5g_idle", networkCounts.fiveGIdle);
        subJson.put("access_netw_5g_voice", networkCounts.fiveGVoice);
        subJson.put("access_netw_5g_data", networkCounts.fiveGData);

        // -----------------------------------------------------------
        subJson.put("access_netw_lte_voice_and_data", networkCounts.lteVoiceAndData);
        subJson.put("access_netw_hspap_voice_and_data", networkCounts.hspapVoiceAndData);
        subJson.put("access_netw_hspa_voice_and_data", networkCounts.hspaVoiceAndData);
        subJson.put("access_netw_5g_voice_and_data", networkCounts.fiveGVoiceAndData);
        subJson.put("access_netw_3g_voice_and_data", networkCounts.umtsVoiceAndData);
        subJson.put("access_netw_gsm_voice_and_data", networkCounts.gsmVoiceAndData);

        // Uses the same "subId_<id>" key form as getJsonResult.
        json.put("subId_" + key.toString(), subJson);
      }
      //--------------------------------------------------------------

    } catch (Exception e) {
      // Any failure discards the partial object, so the caller gets null rather than a partial
      // string.
      json = null;
    }

    return (json != null ? json.toString() : null);
  }

  /**
   * Get module result as a map of subId keys to maps of non-zero counters
   */
  private synchronized HashMap<String, Object> getResultMap()
  {
    HashMap<String, Object> map = new HashMap<>();

    try
    {
      for (Integer key : countsByNetwork.keySet())
      {
        NetworkCounts networkCounts = countsByNetwork.get(key);

        if (networkCounts == null)
          continue;

        // Counter values are stored as decimal strings, e.g. 7 becomes "7", whereas the JSON forms
        // keep numbers.
        HashMap<String, String> subMap = new HashMap<>();

        //--------------------------------------------------------------
        if (networkCounts.gsmIdle != 0)
          subMap.put("access_netw_gsm_idle", String.valueOf(networkCounts.gsmIdle));

        if (networkCounts.gsmVoice != 0)
          subMap.put("access_netw_gsm_voice", String.valueOf(networkCounts.gsmVoice));

        if (networkCounts.gsmData != 0)
          subMap.put("access_netw_gsm_data", String.valueOf(networkCounts.gsmData));

        // -----------------------------------------------------------
        if (networkCounts.umtsIdle != 0)
          subMap.put("access_netw_3g_idle", String.valueOf(networkCounts.umtsIdle));

        if (networkCounts.umtsVoice != 0)
          subMap.put("access_netw_3g_voice", String.valueOf(networkCounts.umtsVoice));

        if (networkCounts.umtsData != 0)
          subMap.put("access_netw_3g_data", String.valueOf(networkCounts.umtsData));

        // -----------------------------------------------------------
        if (networkCounts.hspaIdle != 0)
          subMap.put("access_netw_hspa_idle", String.valueOf(networkCounts.hspaIdle));

        if (networkCounts.hspaVoice != 0)
          subMap.put("access_netw_hspa_voice", String.valueOf(networkCounts.hspaVoice));

        if (networkCounts.hspaData != 0)
          subMap.put("access_netw_hspa_data", String.valueOf(networkCounts.hspaData));

        // -----------------------------------------------------------
        if (networkCounts.hspapIdle != 0)
          subMap.put("access_netw_hspap_idle", String.valueOf(networkCounts.hspapIdle));

        if (networkCounts.hspapVoice != 0)
          subMap.put("access_netw_hspap_voice", String.valueOf(networkCounts.hspapVoice));

        if (networkCounts.hspapData != 0)
          subMap.put("access_netw_hspap_data", String.valueOf(networkCounts.hspapData));

        // -----------------------------------------------------------
        if (networkCounts.lteIdle != 0)
          subMap.put("access_netw_lte_idle", String.valueOf(networkCounts.lteIdle));

        if (networkCounts.lteVoice != 0)
          subMap.put("access_netw_lte_voice", String.valueOf(networkCounts.lteVoice));

        if (networkCounts.lteData != 0)
          subMap.put("access_netw_lte_data", String.valueOf(networkCounts.lteData));

        // -----------------------------------------------------------
        if (networkCounts.wifiIdle != 0)
          subMap.put("access_netw_wifi_idle", String.valueOf(networkCounts.wifiIdle));

        if (networkCounts.wifiData != 0)
          subMap.put("access_netw_wifi_data", String.valueOf(networkCounts.wifiData));

        // -----------------------------------------------------------
        if (networkCounts.fiveGIdle != 0)
          subMap.put("access_netw_5g_idle", String.valueOf(networkCounts.fiveGIdle));

        if (networkCounts.fiveGVoice != 0)
          subMap.put("access_netw_5g_voice", String.valueOf(networkCounts.fiveGVoice));

        if (networkCounts.fiveGData != 0)
          subMap.put("access_netw_5g_data", String.valueOf(networkCounts.fiveGData));

        // -----------------------------------------------------------
        if (networkCounts.lteVoiceAndData != 0)
          subMap.put("access_netw_lte_voice_and_data", String.valueOf(networkCounts.lteVoiceAndData));

        if (networkCounts.hspapVoiceAndData != 0)
          subMap.put("access_netw_hspap_voice_and_data", String.valueOf(networkCounts.hspapVoiceAndData));

        if (networkCounts.hspaVoiceAndData != 0)
          subMap.put("access_netw_hspa_voice_and_data", String.valueOf(networkCounts.hspaVoiceAndData));

        if (networkCounts.fiveGVoiceAndData != 0)
          subMap.put("access_netw_5g_voice_and_data", String.valueOf(networkCounts.fiveGVoiceAndData));

        if (networkCounts.umtsVoiceAndData != 0)
          subMap.put("access_netw_3g_voice_and_data", String.valueOf(networkCounts.umtsVoiceAndData));

        if (networkCounts.gsmVoiceAndData != 0)
          subMap.put("access_netw_gsm_voice_and_data", String.valueOf(networkCounts.gsmVoiceAndData));

        // A subscription whose counters are all zero still appears, with an empty inner map.
        map.put("subId_" + key.toString(), subMap);
      }
      //--------------------------------------------------------------

    } catch (Exception e) {
      // Unlike the string forms, a failure returns whatever was built so far instead of null.
      EDebug.l(e);
    }

    return map;
  }

  /**
   * Get module result in JSON format, non-zero counters only
   */
  private synchronized String getJsonObject()
  {
    // Produces the same counter keys and zero omissions as getJsonResult, but in a fresh object,
    // without timestamps or location, and not gated by hasData. The result can therefore be "{}"
    // or hold empty subscription objects.
    JSONObject json = null;

    try
    {
      json = new JSONObject();

      for (Integer key : countsByNetwork.keySet())
      {
        NetworkCounts networkCounts = countsByNetwork.get(key);

        if (networkCounts == null)
          continue;

        JSONObject subJson = new JSONObject();

        //--------------------------------------------------------------
        if (networkCounts.gsmIdle != 0)
          subJson.put("access_netw_gsm_idle", networkCounts.gsmIdle);

        if (networkCounts.gsmVoice != 0)
          subJson.put("access_netw_gsm_voice", networkCounts.gsmVoice);

        if (networkCounts.gsmData != 0)
          subJson.put("access_netw_gsm_data", networkCounts.gsmData);

        // -----------------------------------------------------------
        if (networkCounts.umtsIdle != 0)
          subJson.put("access_netw_3g_idle", networkCounts.umtsIdle);

        if (networkCounts.umtsVoice != 0)
          subJson.put("access_netw_3g_voice", networkCounts.umtsVoice);

        if (networkCounts.umtsData != 0)
          subJson.put("access_netw_3g_data", networkCounts.umtsData);

        // -----------------------------------------------------------
        if (networkCounts.hspaIdle != 0)
          subJson.put("access_netw_hspa_idle", networkCounts.hspaIdle);

        if (networkCounts.hspaVoice != 0)
          subJson.put("access_netw_hspa_voice", networkCounts.hspaVoice);

        if (networkCounts.hspaData != 0)
          subJson.put("access_netw_hspa_data", networkCounts.hspaData);

        // -----------------------------------------------------------
        if (networkCounts.hspapIdle != 0)
          subJson.put("access_netw_hspap_idle", networkCounts.hspapIdle);

        if (networkCounts.hspapVoice != 0)
          subJson.put("access_netw_hspap_voice", networkCounts.hspapVoice);

        if (networkCounts.hspapData != 0)
          subJson.put("access_netw_hspap_data", networkCounts.hspapData);

        // -----------------------------------------------------------
        if (networkCounts.lteIdle != 0)
          subJson.put("access_netw_lte_idle", networkCounts.lteIdle);

        if (networkCounts.lteVoice != 0)
          subJson.put("access_netw_lte_voice", networkCounts.lteVoice);

        if (networkCounts.lteData != 0)
          subJson.put("access_netw_lte_data", networkCounts.lteData);

        // -----------------------------------------------------------
        if (networkCounts.wifiIdle != 0)
          subJson.put("access_netw_wifi_idle", networkCounts.wifiIdle);

        if (networkCounts.wifiData != 0)
          subJson.put("access_netw_wifi_data", networkCounts.wifiData);

        // -----------------------------------------------------------
        if (networkCounts.fiveGIdle != 0)
          subJson.put("access_netw_5g_idle", networkCounts.fiveGIdle);

        if (networkCounts.fiveGVoice != 0)
          subJson.put("access_netw_5g_voice", networkCounts.fiveGVoice);

        if (networkCounts.fiveGData != 0)
          subJson.put("access_netw_5g_data", networkCounts.fiveGData);

        // -----------------------------------------------------------
        if (networkCounts.lteVoiceAndData != 0)
          subJson.put("access_netw_lte_voice_and_data", networkCounts.lteVoiceAndData);

        if (networkCounts.hspapVoiceAndData != 0)
          subJson.put("access_netw_hspap_voice_and_data", networkCounts.hspapVoiceAndData);

        if (networkCounts.hspaVoiceAndData != 0)
          subJson.put("access_netw_hspa_voice_and_data", networkCounts.hspaVoiceAndData);

        if (networkCounts.fiveGVoiceAndData != 0)
          subJson.put("access_netw_5g_voice_and_data", networkCounts.fiveGVoiceAndData);

        if (networkCounts.umtsVoiceAndData != 0)
          subJson.put("access_netw_3g_voice_and_data", networkCounts.umtsVoiceAndData);

        if (networkCounts.gsmVoiceAndData != 0)
          subJson.put("access_netw_gsm_voice_and_data", networkCounts.gsmVoiceAndData);

        // All-zero subscriptions still get an entry, as an empty object.
        json.put("subId_" + key.toString(), subJson);
      }
      //--------------------------------------------------------------

    } catch (Exception e) {
      // As in getJsonString, a failure yields null instead of a partial string.
      json = null;
    }

    return (json != null ? json.toString() : null);
  }
}
