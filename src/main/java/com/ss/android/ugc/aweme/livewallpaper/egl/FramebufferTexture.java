/*
 * Pairs a GL framebuffer object with an RGBA texture of the setup size, on top of TextureDrawer's
 * setup and release. setup creates the framebuffer first, then creates the texture only if the
 * parent setup succeeds. release frees the parent, then deletes each GL object with a nonzero id
 * and zeroes it, so a second release deletes nothing.
 */
package com.ss.android.ugc.aweme.livewallpaper.egl;

import android.opengl.GLES20;

public class FramebufferTexture extends TextureDrawer {
    private int framebufferId;
    private int textureId;

    private void createFramebuffer() {
        this.framebufferId = GlUtils.createFramebuffer();
    }

    private boolean createTexture(int width, int height) {
        // Null data allocates width×height storage with no contents; true is returned whatever id
        // comes back.
        this.textureId = GlUtils.createTexture(null, width, height, GLES20.GL_RGBA);
        return true;
    }

    @Override
    public void release() {
        super.release();
        int framebuffer = this.framebufferId;
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            this.framebufferId = 0;
        }
        int texture = this.textureId;
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            this.textureId = 0;
        }
    }

    @Override
    public boolean setup(int width, int height) {
        // The framebuffer exists even if super.setup fails, so release is still needed.
        createFramebuffer();
        return super.setup(width, height) && createTexture(width, height);
    }
}
