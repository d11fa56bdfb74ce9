/*
 * Wraps an EGL window surface made from either a SurfaceTexture or a Surface; both constructors
 * create the surface immediately, so it is usable once constructed.
 */
package com.ss.android.ugc.aweme.livewallpaper.egl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class SurfaceTextureHolder extends EglSurfaceBase {
    public SurfaceTextureHolder(EglDelegate eglDelegate, SurfaceTexture surfaceTexture) {
        super(eglDelegate);
        createWindowSurface(surfaceTexture);
    }

    public SurfaceTextureHolder(EglDelegate eglDelegate, Surface surface, boolean unusedFlag) {
        super(eglDelegate);
        createWindowSurface(surface);
    }
}
