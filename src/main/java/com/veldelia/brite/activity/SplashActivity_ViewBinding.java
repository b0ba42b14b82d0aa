/*
 * Connects SplashActivity's logo field to its view. The one-argument constructor searches the
 * window's decor view, and the two-argument one looks up R.id.logoDrawable under any given root
 * and assigns it.
 */
package com.veldelia.brite.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veldelia.brite.R;

public class SplashActivity_ViewBinding implements Unbinder {
  private SplashActivity target;

  @UiThread
  public SplashActivity_ViewBinding(SplashActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SplashActivity_ViewBinding(SplashActivity target, View source) {
    this.target = target;

    target.logodrawable = Utils.findRequiredViewAsType(source, R.id.logoDrawable, "field 'logodrawable'", SimpleDraweeView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SplashActivity target = this.target;
    // Clears the target so a second unbind throws instead of running silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logodrawable = null;
  }
}
