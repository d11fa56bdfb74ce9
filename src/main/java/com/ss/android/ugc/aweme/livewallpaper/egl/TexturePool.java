/*
 * A bounded pool of GL textures handed out as RenderSurface objects. acquire reuses a free texture
 * first and creates a new one while fewer than poolLimit exist. Otherwise it waits up to waitTime
 * ms for recycle to put one back. Each created texture gets the pool itself as its EglApi.
 * allTextures holds every texture created and freeTextures the ones available; each list is locked
 * on itself. clear releases them all and empties both lists.
 */
package com.ss.android.ugc.aweme.livewallpaper.egl;

import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TexturePool implements BaseTexture.EglApi {
    private List<RenderSurface> allTextures;
    private List<RenderSurface> freeTextures;
    private final int height;
    private final int poolLimit;
    /**
     * When true, acquire builds wrappers with texture id -1 and allocates no GL texture; when
     * false it creates a real one.
     */
    private final boolean sized;
    private final int width;

    private static class PooledTexture extends BaseTexture implements BaseTexture.EglApi {
        public PooledTexture(int texture, int width, int height, EglApi api) {
            super(texture, width, height, api);
        }

        public static RenderSurface createSized(int width, int height, int texture, EglApi api) {
            return new PooledTexture(texture, width, height, api);
        }

        public static RenderSurface createNew(int width, int height, EglApi api) {
            RenderSurface result = null;
            int texture;
            // A 0×0 pool only generates an id with no storage; any nonzero dimension allocates
            // RGBA storage of that size.
            if (width != 0 || height != 0) {
                texture = GlUtils.createTexture(null, width, height, GLES20.GL_RGBA);
            } else {
                texture = GlUtils.generateTextureId();
            }
            // An id of 0 or below counts as failure and yields null, which acquire does not add to
            // allTextures.
            if (texture > 0) {
                result = createSized(width, height, texture, api);
            }
            Log.d("MusMediaST", " create  mTex ===" + texture);
            return result;
        }

        protected static RenderSurface createFor(TexturePool pool) {
            return createNew(pool.getWidth(), pool.getHeight(), pool);
        }

        @Override
        public void recycle(RenderSurface surface) {
            // Only drops the listener; this wrapper's own recycle does not return anything to the
            // pool.
            this.listener = null;
        }

        @Override
        public void release() {
            super.release();
        }
    }

    public void onLog(String str) {
    }

    public TexturePool(int poolLimit, int width, int height, boolean sized) {
        this.width = width;
        this.height = height;
        this.poolLimit = poolLimit;
        this.sized = sized;
        this.allTextures = new ArrayList<>();
        this.freeTextures = new ArrayList<>();
    }

    private int sizeOf(List<RenderSurface> list) {
        int size;
        // Locks the list so the count agrees with other threads that use it under the same lock.
        synchronized (list) {
            size = list.size();
        }
        return size;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Returns null if nothing is free, the limit is reached and no texture comes back within
     * waitTime; a waitTime of 0 makes Object.wait block until notified. Example: poolLimit 2 with
     * both textures out, so a third acquire waits until recycle adds one.
     */
    public RenderSurface acquire(int waitTime) {
        RenderSurface surface;
        synchronized (this.freeTextures) {
            // Removes from the head, so freed textures are reused in the order they came back.
            surface = this.freeTextures.size() > 0 ? this.freeTextures.remove(0) : null;
        }
        boolean wait = false;
        if (surface == null) {
            synchronized (this.allTextures) {
                // The size check and the add share one lock, so concurrent acquires cannot create
                // more than poolLimit.
                if (this.allTextures.size() < this.poolLimit) {
                    if (this.sized) {
                        surface = PooledTexture.createSized(this.width, this.height, -1, this);
                    } else {
                        surface = PooledTexture.createFor(this);
                    }
                    if (surface != null) {
                        this.allTextures.add(surface);
                    }
                } else {
                    wait = true;
                }
            }
        }
        if (wait) {
            // Pool is full: wait for a texture to be recycled
            synchronized (this.freeTextures) {
                try {
                    // A texture recycled since the full check is already here, and its notify gone.
                    if (this.freeTextures.isEmpty()) {
                        // wait releases the freeTextures lock so recycle can enter. It returns on
                        // notify, on timeout, on a spurious wakeup, or via the interrupt catch.
                        this.freeTextures.wait(waitTime);
                    }
                } catch (InterruptedException e) {
                }
                // Another woken waiter may already have taken the texture, so this re-checks and
                // can leave surface null.
                if (this.freeTextures.size() > 0) {
                    surface = this.freeTextures.remove(0);
                }
            }
        }
        if (surface != null) {
            // Only a surface actually handed out is marked in use.
            surface.markInUse();
        }
        return surface;
    }

    @Override
    public void recycle(RenderSurface texture) {
        synchronized (this.freeTextures) {
            this.freeTextures.add(texture);
            // notifyAll wakes every waiter; those that find the list empty again return null.
            this.freeTextures.notifyAll();
        }
    }

    public void clear() {
        synchronized (this) {
            int createCount = sizeOf(this.allTextures);
            int recycleCount = sizeOf(this.freeTextures);
            // A mismatch means textures are still checked out; it is only logged.
            if (createCount != recycleCount) {
                Log.d("MusMediaST", createCount + "===" + recycleCount);
            }
            synchronized (this.allTextures) {
                // The cast holds because PooledTexture's factories create every entry added here.
                for (RenderSurface texture : this.allTextures) {
                    ((PooledTexture) texture).release();
                }
                this.allTextures.clear();
            }
            synchronized (this.freeTextures) {
                this.freeTextures.clear();
                // Wakes any waiting acquire, which then finds the list empty and returns null.
                this.freeTextures.notifyAll();
            }
        }
    }
}
