/*
 * Watches for the system broadcast announcing that audio is about to become noisy, and passes it
 * to a callback on a given handler's thread. setRegistered adds or removes one receiver with the
 * application context. The receiver posts itself to the handler. When that task runs, it checks
 * the registered flag again, so a broadcast that arrives just before unregistration does not reach
 * the callback.
 */
package com.applovin.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

final class AudioNoisyController
{
    private final Context context;
    
    private final NoisyReceiver receiver;
    
    private boolean registered;
    
    public AudioNoisyController(final Context context, final Handler handler, final NoisyCallback noisyCallback) {
        this.context = context.getApplicationContext();
        this.receiver = new NoisyReceiver(handler, noisyCallback);
    }
    
    // Lets the receiver check whether it is still registered when its posted task runs.
    public static boolean isRegistered(final AudioNoisyController audioNoisyController) {
        return audioNoisyController.registered;
    }
    
    public void setRegistered(final boolean b) {
        // Only a change of state does anything, so calling it twice with the same value changes
        // nothing: the receiver is never registered twice or unregistered when not registered.
        if (b && !this.registered) {
            this.context.registerReceiver(this.receiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
            this.registered = true;
        }
        else if (!b && this.registered) {
            this.context.unregisterReceiver(this.receiver);
            this.registered = false;
        }
    }
    
    public interface NoisyCallback
    {
        void onAudioBecomingNoisy();
    }
    
    public final class NoisyReceiver extends BroadcastReceiver implements Runnable
    {
        private final NoisyCallback callback;
        private final Handler handler;
        
        public NoisyReceiver(final Handler handler, final NoisyCallback callback) {
            this.handler = handler;
            this.callback = callback;
        }
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
                // Posting moves work from the broadcast delivery to the handler's thread, where
                // the callback then runs.
                this.handler.post(this);
            }
        }
        
        @Override
        public void run() {
            if (AudioNoisyController.isRegistered(AudioNoisyController.this)) {
                this.callback.onAudioBecomingNoisy();
            }
        }
    }
}
