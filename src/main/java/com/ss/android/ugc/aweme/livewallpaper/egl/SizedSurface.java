/*
 * Minimal read-only width and height contract for a surface.
 */
package com.ss.android.ugc.aweme.livewallpaper.egl;

public interface SizedSurface {
    public int getWidth();
    public int getHeight();

}
