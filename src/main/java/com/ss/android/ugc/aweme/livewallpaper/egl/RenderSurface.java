/*
 * Adds making the surface current and reading its config id.
 */
package com.ss.android.ugc.aweme.livewallpaper.egl;

public interface RenderSurface extends SizedSurface {
    public void makeCurrent();
    public int getConfigId();
}
