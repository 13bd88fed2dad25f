/*
 * Forwards TextureView surface events to a CameraPreview. When the surface appears or changes
 * size, it stores the new dimensions in surfaceSize and asks the preview to refresh. Destroy and
 * frame-update events do nothing.
 */
package lib.camera.preview;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class TextureListener implements TextureView.SurfaceTextureListener {
    public final CameraPreview owner;

    public TextureListener(CameraPreview cameraPreview) {
        this.owner = cameraPreview;
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        this.owner.surfaceSize = new Size(width, height);
        this.owner.refreshPreview();
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false means TextureView does not release the SurfaceTexture itself.
        return false;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        this.owner.surfaceSize = new Size(width, height);
        this.owner.refreshPreview();
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
