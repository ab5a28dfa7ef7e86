/*
 * Classifies a throwable as retryable only when it is a Play services ApiException whose status
 * code appears in a fixed list.
 */
package de.pellatec.truth;

import com.google.android.gms.common.api.ApiException;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ApiErrorChecker {
   public final boolean isRetryableError(Throwable throwable) {
      if (throwable instanceof com.google.android.gms.common.api.ApiException) {
         List retryableApiStatusCodes = CollectionsKt.listOf(new Integer[]{8, 17, 19, 20, 22});
         int statusCode = ((ApiException)throwable).getStatusCode();
         return CollectionsKt.contains((Iterable)retryableApiStatusCodes, statusCode);
      } else {
         // Other throwable types are never retryable, and so is null, because instanceof is false
         // for null.
         return false;
      }
   }
}
