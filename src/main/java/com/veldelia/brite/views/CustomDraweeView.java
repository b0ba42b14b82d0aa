/*
 * A Fresco SimpleDraweeView that changes its aspect ratio to match each image it loads.
 * setImageURI builds every controller with the shared listener below. That listener's intermediate
 * and final image callbacks pass the image's dimensions to updateViewSize, which sets the ratio.
 */
package com.veldelia.brite.views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class CustomDraweeView extends SimpleDraweeView {
    /**
     * One listener per view instance, reused across every load.
     */
    private final ControllerListener listener = new BaseControllerListener<ImageInfo>() {


        @Override
        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
            // Intermediate images, such as progressive previews, also set the ratio, so it may
            // change again when the final image arrives.
            updateViewSize(imageInfo);
        }


        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
            updateViewSize(imageInfo);
        }
    };

    public CustomDraweeView(Context context) {
        super(context);
    }

    public CustomDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomDraweeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    /**
     * Every URI load goes through this listener. The cast is needed because getControllerBuilder
     * returns the base builder type. Passing the old controller lets the pipeline reuse it.
     */
    @Override
    public void setImageURI(Uri uri, Object callerContext) {
        DraweeController controller = ((PipelineDraweeControllerBuilder) getControllerBuilder())
                .setControllerListener(this.listener)
                .setCallerContext(callerContext)
                .setUri(uri)
                .setOldController(getController())
                .build();
        setController(controller);
    }

    void updateViewSize(@Nullable ImageInfo info) {
        if (info != null) {
            // Float division: an 800 by 600 image gives about 1.333. A null info leaves the
            // current ratio unchanged, and a zero height yields Infinity or NaN.
            setAspectRatio((float) info.getWidth() / (float) info.getHeight());
        }
    }
}
