/*
 * Declares the hooks that pick delays and retries per RequestMode, judge readiness, responses and
 * visibility, and expose the current result.
 */
package de.pellatec.truth;

public interface AdEventListener {
   Long resolveDelay(RequestMode operation);

   boolean shouldRetry(long time, RequestMode operation);

   boolean isAdReady(GeoResult request);

   boolean isValidResponse(TimingSettings response);

   boolean onVisibilityChanged(boolean visible);

   Boolean getCanShow();

   TimingSettings getResult();
}
