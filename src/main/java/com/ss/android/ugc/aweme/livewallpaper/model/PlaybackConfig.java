package com.ss.android.ugc.aweme.livewallpaper.model;

/**
 * Plain mutable holder. label and path start as "" rather than null, numbers start at 0 and flags
 * at false. The setters accept null, which replaces the "" default.
 */
public class PlaybackConfig {
    private int count;
    private boolean enabled;
    private int index;
    private boolean visible;
    private String label = "";
    private String path = "";
    private float scale;

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public String getPath() {
        return path;
    }

    public float getScale() {
        return scale;
    }

    public int getIndex() {
        return index;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
