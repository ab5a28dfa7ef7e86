/*
 * Contract for an equalizer attached to an audio session, switched by preset and then released.
 */
package com.garlano.mytunercustomplayer.equalizer;

/**
 * An equalizer bound to a player's audio session; preset -1 turns it off.
 */
public interface AbstractEqualizer {

    void init(int audioSessionId);

    void changePreset(short preset);

    void release();
}
