// Stand-in for the UVC camera library's preview view (the device maker's own fork, which no
// registry serves): only the members this plugin calls. It keeps the frames the camera handler
// delivers and measures their rate on SystemClock's time.
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView {
    private double aspectRatio = -1.0;
    private SurfaceTexture surfaceTexture;
    private Bitmap lastFrame;
    private int frames;
    private long lastUpdate = SystemClock.elapsedRealtime();
    private float fps;

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    /** Keeps the width and fits the height to the aspect ratio, when one is set. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio > 0) {
            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() / aspectRatio));
        }
    }

    public synchronized void onFrame(Bitmap frame) {
        lastFrame = frame;
        frames++;
    }

    /** Frames per second received since the previous update or reset. */
    public synchronized void updateFps() {
        long now = SystemClock.elapsedRealtime();
        if (now <= lastUpdate) return;
        fps = frames * 1000f / (now - lastUpdate);
        frames = 0;
        lastUpdate = now;
    }

    public synchronized float getFps() {
        return fps;
    }

    public synchronized void resetFps() {
        frames = 0;
        fps = 0;
        lastUpdate = SystemClock.elapsedRealtime();
    }

    @Override
    public synchronized Bitmap getBitmap() {
        return lastFrame;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(0);
        }
        return surfaceTexture;
    }
}
