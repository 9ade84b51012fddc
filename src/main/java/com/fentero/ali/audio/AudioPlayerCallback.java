/*
 * Callbacks for playback start, playback end and reported sound levels.
 */
package com.fentero.ali.audio;

public interface AudioPlayerCallback {
    /**
     * 开始播放
     */
    public void playStart();

    /**
     * 播放结束
     */
    public void playOver();

    void playSoundLevel(int volume);
}
