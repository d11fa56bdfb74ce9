/*
 * Holds one playback setup: source and file name, size, volume, and enabled and muted flags, each
 * with a getter and setter and no validation.
 */
package com.ss.android.ugc.aweme.livewallpaper.model;

/**
 * Plain mutable holder. fileName and source start as "" rather than null, numbers start at 0 and
 * flags at false. The setters accept null, which replaces the "" default.
 */
public class PlaybackConfig {
    private int height;
    private boolean enabled;
    private int width;
    /**
     * muted and volume are separate; neither setter changes the other.
     */
    private boolean muted;
    private String fileName = "";
    private String source = "";
    /**
     * No range is enforced, so any float, including negative, is stored as given.
     */
    private float volume;

    public String getFileName() {
        return fileName;
    }

    public int getHeight() {
        return height;
    }

    public String getSource() {
        return source;
    }

    public float getVolume() {
        return volume;
    }

    public int getWidth() {
        return width;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
