/*
 * Decides which URLs loaded in an ad's WebView are blocked or reported and tells an AdListener.
 * URLs arrive as a set (blockUrls) or as JSON text (processUrls), and both routes end in
 * processUrlArray. That method skips URLs already seen through urlFilter, resolves new ones with
 * UrlBlocker, records each actioned URL in blockedUrls and adds the block and report reasons to
 * adResult. When any URL is BLOCK_AND_SEND, the remaining callbacks wait for the listener's
 * BlockResultCallback; otherwise they fire at once. release empties caches but keeps listener and
 * blocker. After clearAll drops both, any call that has new URLs to resolve returns false.
 */
package p.haeg.adapters;

import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appharbr.sdk.engine.AdResult;
import com.appharbr.sdk.engine.AdStateResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlBlockChecker {

    /**
     * Holds URLs that got BLOCK_AND_SEND, REPORT_AND_SEND or BLOCK_ONLY. A URL found here counts
     * as blocked and is not resolved again.
     */
    public final UrlSet<String> blockedUrls = new UrlSet<>();
    /**
     * Holds every URL already passed to processUrlArray, so later calls skip it.
     */
    public UrlSet<String> urlFilter = new UrlSet<>();
    public AdResult adResult = new AdResult(AdStateResult.UNKNOWN);
    public UrlBlocker blockerRequester;
    public AdListener adListener;
    /**
     * Set from the first amazon args that contain a non-empty "html" value.
     */
    public String html;

    public UrlBlockChecker(@Nullable UrlBlocker blocker, @NonNull AdListener adListener) {
        // A null blocker is replaced with a default UrlBlocker, so blockerRequester starts
        // non-null.
        if (blocker == null) {
            blocker = new UrlBlocker();
        }
        blockerRequester = blocker;
        this.adListener = adListener;
    }

    @NonNull
    public AdResult getAdResult() {
        return adResult;
    }

    public void release() {
        blockedUrls.clear();
        urlFilter.clear();
        blockerRequester.clearCache();
        adResult.releaseResources();
    }

    public void clearAll() {
        adListener = null;
        blockedUrls.clear();
        urlFilter.clear();
        if (blockerRequester != null) {
            blockerRequester.release();
            blockerRequester = null;
        }
        adResult.releaseResources();
    }

    public boolean blockUrls(@NonNull WeakReference<WebView> webView, @NonNull Set<String> urlsArray) {
        boolean isBlockedUrl = false;
        if (webView != null && webView.get() != null && urlsArray != null && !urlsArray.isEmpty()) {
            Set<String> urls = new HashSet<>(urlsArray);
            // Drops URLs already seen. For example, {a, b} with a seen becomes [{"url":"b"}], and
            // these entries carry no type, so the autoplay and amazon hooks never run for them.
            urls.removeAll(urlFilter.getAll());
            if (urls.isEmpty()) return isBlockedUrl;
            try {
                JSONArray filteredArray = new JSONArray();
                for (String urlString : urls) {
                    JSONObject urlObject = new JSONObject();
                    urlObject.put("url", urlString);
                    filteredArray.put(urlObject);
                }
                isBlockedUrl = processUrlArray(webView, filteredArray);
            } catch (JSONException ignored) {}
        }
        return isBlockedUrl;
    }

    public final void handleAmazonArgs(@Nullable WeakReference<WebView> webView, @Nullable String args) {
        // Only the first non-empty html is stored and sent to the listener. Later calls do nothing
        // once html is set, and invalid JSON is only logged.
        if (TextUtils.isEmpty(html) && !TextUtils.isEmpty(args)) {
            JSONObject objArgs;
            try {
                objArgs = new JSONObject(args);
                html = objArgs.optString("html");
                if (!TextUtils.isEmpty(html)) {
                    if (adListener != null) {
                        adListener.onHtmlReady(webView, html);
                    }
                }
            } catch (JSONException e) {
                Logger.log(e);
            }
        }
    }

    public void processUrls(@NonNull WeakReference<WebView> webView, @NonNull String urls) {
        // Text that starts with "null" means there is no list. Text that fails to parse is ignored
        // without logging.
        if (webView == null || urls.startsWith("null")) return;
        try {
            JSONArray urlArray = new JSONArray(urls);
            processUrlArray(webView, urlArray);
        } catch (JSONException ignored) {}
    }

    public boolean processUrlArray(@NonNull WeakReference<WebView> webView, @NonNull JSONArray urlArray) {
        boolean isBlockedUrl = false;
        if (webView == null || webView.get() == null) return isBlockedUrl;
        // An empty array returns false.
        if (urlArray.length() >= 1) {
            try {
                Set<String> urlsFiltered = new HashSet<>();
                JSONArray filteredArray = new JSONArray();

                for (int i = 0; i < urlArray.length(); i++) {
                    String url = urlArray.getJSONObject(i).optString("url");
                    // Duplicates within one array all reach filteredArray, because urlFilter is
                    // only updated after this loop. The second copy is then found in blockedUrls
                    // if the first one got an action.
                    if (!urlFilter.contains(url)) {
                        urlsFiltered.add(url);
                        filteredArray.put(urlArray.getJSONObject(i));
                    }
                }
                if (urlsFiltered.isEmpty()) {
                    return isBlockedUrl;
                }
                // URLs are marked seen before resolving. A JSON failure later in the loop still
                // leaves them skipped in future calls.
                urlFilter.addAll(urlsFiltered);
                Set<String> urlsBlocked = new HashSet<>();
                Set<String> urlsReported = new HashSet<>();
                List<UrlResult> listReported = new ArrayList<>();
                List<UrlResult> listBlocked = new ArrayList<>();
                boolean isBlockOnly = false;
                for (int i = 0; i < filteredArray.length(); i++) {
                    JSONObject jsonUrl = filteredArray.getJSONObject(i);
                    String url = jsonUrl.optString("url");
                    // A missing type gives an empty string here, while resolve receives null
                    // through optString(key, null).
                    String type = jsonUrl.optString("type");
                    if (blockedUrls.contains(url)) {
                         isBlockedUrl = true;
                    } else {
                        if (blockerRequester != null) {
                           UrlResult urlResult = blockerRequester.resolve(url, jsonUrl.optString("type", null));
                            // Any action other than these three leaves the URL unrecorded and does
                            // not count as blocked.
                            switch (urlResult.getAction()) {
                                case BLOCK_AND_SEND:
                                    blockedUrls.add(url);
                                    listBlocked.add(urlResult);
                                    urlsBlocked.add(urlResult.getUrl());
                                    isBlockedUrl = true;
                                    break;
                                case REPORT_AND_SEND:
                                    blockedUrls.add(url);
                                    listReported.add(urlResult);
                                    urlsReported.add(urlResult.getUrl());
                                    break;
                                case BLOCK_ONLY:
                                    blockedUrls.add(url);
                                    isBlockedUrl = true;
                                    isBlockOnly = true;
                                    break;
                            }

                            // The type hooks run after resolving, whatever the action. Missing
                            // "args" for an amazon entry throws JSONException, which skips all
                            // callbacks below.
                            if (!TextUtils.isEmpty(type)) {
                                if (type.equalsIgnoreCase("autoplay")) {
                                    if (adListener != null) {
                                        adListener.onAutoplay(url);
                                    }
                                } else if (type.equalsIgnoreCase("amazon")) {
                                    handleAmazonArgs(webView, jsonUrl.getString("args"));
                                }
                            }
                        } else {
                            // Without a blocker the call returns false at once, even if earlier
                            // URLs in this array were blocked, and no callbacks run.
                            return false;
                        }
                    }
                }

                // With no listener the result is returned, but adResult receives no reasons.
                if (adListener == null) {
                    return isBlockedUrl;
                }

                adResult.blockReasons.addAll(urlsBlocked);
                adResult.reportReasons.addAll(urlsReported);

                if (!listBlocked.isEmpty()) {
                    // Report results, the BLOCKED and REPORTED state changes and the URL-set
                    // callbacks wait until the listener invokes this callback. The callback checks
                    // adListener again because it may be cleared by then.
                    adListener.onBlockResults(webView, listBlocked, new BlockResultCallback(() -> {
                        if (adListener == null) {
                            return;
                        }
                        if (!listReported.isEmpty()) {
                            adListener.onReportResults(webView, listReported, false, false);
                        }
                        if (!urlsBlocked.isEmpty()) {
                            adListener.onAdBlocked();
                            adResult.changeAdStateIfNeeded(AdStateResult.BLOCKED);
                            adListener.onUrlsBlocked(webView, urlsBlocked);
                        }
                        if (!urlsReported.isEmpty()) {
                            adResult.changeAdStateIfNeeded(AdStateResult.REPORTED);
                            // Passes the blocked set and the reported set together.
                            adListener.onUrlsReported(webView, urlsBlocked, urlsReported);
                        }
                    }));
                } else {
                    if (!listReported.isEmpty()) {
                        // Without BLOCK_AND_SEND, the REPORTED state is set before onReportResults
                        // is called.
                        adResult.changeAdStateIfNeeded(AdStateResult.REPORTED);
                        adListener.onReportResults(webView, listReported, false, false);
                    }
                    // onBlockOnly fires only on this path. A BLOCK_ONLY URL in the same array as a
                    // BLOCK_AND_SEND URL does not trigger it.
                    if (isBlockOnly) {
                        adListener.onBlockOnly(webView);
                    }
                    if (!urlsReported.isEmpty()) {
                        adListener.onUrlsReported(webView, urlsBlocked, urlsReported);
                    }
                }

            } catch (JSONException e) {
                Logger.log(e);
            }
        }
        return isBlockedUrl;
    }
}
