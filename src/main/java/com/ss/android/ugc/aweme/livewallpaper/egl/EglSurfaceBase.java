/*
 * Holds at most one surface handle created through an EglDelegate and forwards present, swap,
 * release and destroy calls for it. A second create before destroy throws IllegalStateException.
 * Offscreen surfaces cache their size, while window surfaces keep -1 and query the delegate on
 * each getWidth or getHeight. destroy clears the handle and size so a new surface can be created;
 * release leaves both in place.
 */
package com.ss.android.ugc.aweme.livewallpaper.egl;

import android.util.Log;

/**
 * Common behavior for a Window surface and a PBuffer
 */
public class EglSurfaceBase {

    private Object surface;
    private static int EGL_WIDTH  = 0x3057;
    private static int EGL_HEIGHT = 0x3056;
    private int height = -1;
    private int width = -1;
    protected EglDelegate eglCore;

    protected EglSurfaceBase(EglDelegate eglCore) {
        surface = null;

        this.eglCore = eglCore;
    }

    public void createOffscreenSurface(int w, int h) {
        if (surface != null) {
            throw new IllegalStateException("surface already created");
        }
        surface = eglCore.createPbuffer(w, h);
        height = h;
        width = w;
    }

    public void createWindowSurface(Object s) {
        if(surface != null) {
            throw new IllegalStateException("surface already created");

        }
        surface = eglCore.wrapSurface(s);
    }

    public int getHeight() {
        // The -1 sentinel means no cached size, so the delegate is asked for the height attribute
        // each time.
        return height < 0 ? eglCore.queryInt(surface, EGL_HEIGHT) : height;
    }

    public int getWidth() {
        return width < 0 ? eglCore.queryInt(surface, EGL_WIDTH) : width;
    }

    public void release() {
        eglCore.releaseSurface(surface);
    }

    public void destroy() {
        eglCore.destroySurface(surface);
        surface = null;
        width = -1;
        height = -1;
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(surface, nsecs);
    }

    public boolean swapBuffers() {
        boolean res = eglCore.swapBuffers(surface);
        if(!res) {
            Log.d("EglSurfaceBase", "WARNING: swapBuffers() failed");
        }
        return res;
    }
}
