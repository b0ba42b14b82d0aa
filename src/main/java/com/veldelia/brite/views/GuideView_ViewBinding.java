/*
 * Assigns GuideView's title, detail and image fields from its inflated layout by id, checking each
 * view's class, and clears them again on unbind.
 */
package com.veldelia.brite.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veldelia.brite.R;

public class GuideView_ViewBinding implements Unbinder {
  private GuideView target;

  @UiThread
  public GuideView_ViewBinding(GuideView target) {
    // The view itself is the search root, as its own layout is inflated into it.
    this(target, target);
  }

  @UiThread
  public GuideView_ViewBinding(GuideView target, View source) {
    this.target = target;

    target.guideTitle = Utils.findRequiredViewAsType(source, R.id.textGuideTitle, "field 'guideTitle'", TextView.class);
    target.guideDetail = Utils.findRequiredViewAsType(source, R.id.textGuideDetail, "field 'guideDetail'", TextView.class);
    // The layout's guideImage must be a CustomDraweeView, not just any SimpleDraweeView, or this
    // lookup throws.
    target.guideImage = Utils.findRequiredViewAsType(source, R.id.guideImage, "field 'guideImage'", CustomDraweeView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GuideView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind hit the check above.
    this.target = null;

    target.guideTitle = null;
    target.guideDetail = null;
    target.guideImage = null;
  }
}
