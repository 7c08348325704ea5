/*
 * Wraps an ImageView together with the RelativeLayout parameters that place it, loading images by
 * name from ResourceCache at the owning element's width and height. The constructors load the
 * first image on the calling thread. changeImageTo later loads a new image and posts the swap to
 * the view, skipping the work when the name matches the one recorded in imageName.
 */
package no.torsadex.gui.drawing;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import no.torsadex.Debugger;
import no.torsadex.smartly.utils.ResourceCache;

public class GuiImageView {
    private RelativeLayout.LayoutParams layoutParams;
    private String imageName;
    public ImageView imageView;

    /**
     * A null or empty name clears the image. Setting the drawable is posted to the view's message
     * queue, so it runs on the UI thread after this call returns.
     */
    public void changeImageTo(final String imageName, GuiBaseView guiBaseView) {
        // Returns early when the name equals the recorded one, or when both are null or empty, so
        // repeated calls with one name load it only once.
        if ((!TextUtils.isEmpty(this.imageName) && this.imageName.equals(imageName)) ||
                (TextUtils.isEmpty(this.imageName) && TextUtils.isEmpty(imageName))) {
            return;
        }
        Drawable bitmapDrawable = null;
        if (!TextUtils.isEmpty(imageName)) {
            bitmapDrawable = ResourceCache.getInstance().getBitmapDrawable(imageName, guiBaseView.guiBase.w, guiBaseView.guiBase.h, guiBaseView);
        }
        final Drawable drawable = bitmapDrawable;
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageDrawable(drawable);
                imageView.invalidate();
            }
        });
        // The name is stored only on a successful load or a null or empty name. A failed load is
        // therefore tried again on the next call with the same name.
        if (drawable != null || TextUtils.isEmpty(imageName)) {
            this.imageName = imageName;
        }
    }


    private void setUp(Context activity, String imageName, RelativeLayout.LayoutParams layoutParams, GuiBaseView guiBaseView) {
        imageView = new ImageView(activity);

        if (!TextUtils.isEmpty(imageName)) {
            BitmapDrawable bitmapDrawable = ResourceCache.getInstance().getBitmapDrawable(imageName, guiBaseView.guiBase.w, guiBaseView.guiBase.h, guiBaseView);
            // The name is recorded only when the load succeeds, so changeImageTo will try a failed
            // name again.
            if (bitmapDrawable != null) {
                this.imageName = imageName;
            }
            imageView.setImageDrawable(bitmapDrawable);
        }
        // FIT_XY stretches the image to the layout bounds, ignoring its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (Debugger.scopeEnabled("guiinfo")) {
            imageView.setBackgroundColor(0x550000AA);
        }
        this.layoutParams = layoutParams;
    }

    public GuiImageView(GuiBaseView guiBaseView, Context activity, String imageName, RelativeLayout.LayoutParams layoutParams) {
        this.setUp(activity, imageName, layoutParams, guiBaseView);
    }

    /**
     * Places a w by h view with its top-left corner at x, y, using the left and top margins.
     */
    public GuiImageView(GuiBaseView guiBaseView, Context activity, String imageName, int x, int y, int w, int h) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        layoutParams.setMargins(x, y, 0, 0);
        this.setUp(activity, imageName, layoutParams, guiBaseView);
    }

    public RelativeLayout.LayoutParams getLayoutParams() {
        return layoutParams;
    }
}
