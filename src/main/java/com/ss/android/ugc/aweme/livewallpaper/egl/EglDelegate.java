/*
 * Wraps one EglApi backend and forwards each surface call to it, with several methods renamed. The
 * backend is chosen once in the constructor: PrimaryEglApi when GlUtils.isEglAvailable() is true,
 * otherwise FallbackEglApi. The static defaultDisplay repeats that check on every call. Surfaces
 * and contexts pass through as plain Objects, so callers need not know which backend's types are
 * in use.
 */
package com.ss.android.ugc.aweme.livewallpaper.egl;

/**
 * Delegator of egl api.
 */
public class EglDelegate {
    private EglApi impl;

    public EglDelegate(Object sharedCtx, int eglVersion) {
        impl = (GlUtils.isEglAvailable()) ?
            new PrimaryEglApi(sharedCtx, eglVersion) :
            new FallbackEglApi(sharedCtx, eglVersion);
    }

    public static Object defaultDisplay() {
        return (GlUtils.isEglAvailable()) ?
            PrimaryEglApi.defaultDisplay() :
            FallbackEglApi.defaultDisplay();
    }

    public Object createPbuffer(int w, int h) {
        return impl.createPbufferSurface(w, h);
    }

    public Object wrapSurface(Object s) {
        return impl.createSurfaceFromObject(s);
    }

    public void releaseSurface(Object surface) {
        impl.releaseSurface(surface);
    }

    public int queryInt(Object surface, int id) {
        return impl.querySurfaceInt(surface, id);
    }

    public void makeNothingCurrent() {
        impl.releaseThread();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if(impl != null) {
                impl.finalize();
            }
        } finally {
            super.finalize();
        }
    }

    public void destroySurface(Object s) {
        impl.destroySurface(s);
    }

    public void setPresentationTime(Object surface, long nsecs) {
        impl.setPresentationTime(surface, nsecs);
    }

    public boolean swapBuffers(Object surface) {
        return impl.swapBuffers(surface);
    }
}
