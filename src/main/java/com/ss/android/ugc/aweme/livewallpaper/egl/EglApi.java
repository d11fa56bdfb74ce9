/*
 * Declares the per-context EGL surface operations that both backends implement, passing surfaces
 * as opaque Objects so either backend's handle types fit.
 */
package com.ss.android.ugc.aweme.livewallpaper.egl;

public interface EglApi {
    public Object createPbufferSurface(int w, int h);
    public Object createSurfaceFromObject(Object surface);
    public boolean swapBuffers(Object surface);
    public void releaseSurface(Object surface);
    public int querySurfaceInt(Object surface, int id);
    public void setPresentationTime(Object surface, long nsecs);
    public void destroySurface(Object surface);
    public void releaseThread();

    public void finalize();
}
