package de.pellatec.truth;

public interface AdEventListener {
   /**
    * A null delay lets the implementation signal no delay for this operation.
    */
   Long resolveDelay(Operation operation);

   boolean shouldRetry(long time, Operation operation);

   boolean isAdReady(Request request);

   boolean isValidResponse(Response response);

   boolean onVisibilityChanged(boolean visible);

   Boolean getCanShow();

   Response getResult();
}
