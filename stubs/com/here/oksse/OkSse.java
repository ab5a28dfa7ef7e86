// Stand-in for com.here.oksse (OkSse, not served): a server-sent-events client on OkHttp that reads
// the event stream on its own thread and hands each event to the listener.
package com.here.oksse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkSse {
    private final OkHttpClient client;

    public OkSse() {
        this(new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build());
    }

    public OkSse(OkHttpClient client) {
        this.client = client;
    }

    public ServerSentEvent newServerSentEvent(Request request, ServerSentEvent.Listener listener) {
        Stream stream = new Stream(client.newCall(request.newBuilder().header("Accept", "text/event-stream").build()), request, listener);
        new Thread(stream, "OkSse").start();
        return stream;
    }

    private static final class Stream implements ServerSentEvent, Runnable {
        private final Call call;
        private final Request request;
        private final Listener listener;

        Stream(Call call, Request request, Listener listener) {
            this.call = call;
            this.request = request;
            this.listener = listener;
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        public void close() {
            call.cancel();
        }

        @Override
        public void run() {
            try (Response response = call.execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    // The listener's answer is ignored and no reconnect follows, unlike OkSse,
                    // which retries when onRetryError returns true.
                    listener.onRetryError(this, new IllegalStateException("HTTP " + response.code()), response);
                    return;
                }
                listener.onOpen(this, response);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream(), "UTF-8"));
                String id = null, event = null;
                StringBuilder data = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty()) {
                        if (data != null) {
                            listener.onMessage(this, id, event != null ? event : "message", data.toString());
                        }
                        event = null;
                        data = null;
                    } else if (line.startsWith(":")) {
                        listener.onComment(this, line.substring(1).trim());
                    } else {
                        int colon = line.indexOf(':');
                        String field = colon >= 0 ? line.substring(0, colon) : line;
                        String value = colon >= 0 ? line.substring(colon + 1).replaceFirst("^ ", "") : "";
                        if (field.equals("data")) {
                            data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
                        } else if (field.equals("event")) {
                            event = value;
                        } else if (field.equals("id")) {
                            id = value;
                        } else if (field.equals("retry")) {
                            try {
                                // The returned boolean is ignored; OkSse uses it to accept the new
                                // retry delay.
                                listener.onRetryTime(this, Long.parseLong(value));
                            } catch (NumberFormatException ignored) {
                                // not a number: ignored as the event-stream format says
                            }
                        }
                    }
                }
            } catch (Exception e) {
                if (!call.isCanceled()) {
                    listener.onRetryError(this, e, null);
                }
            }
            // onPreRetry is never called, since this stream never reconnects.
            listener.onClosed(this);
        }
    }
}
