/*
 * Binds ReportBugActivity's image view and two text fields from a root view, and wires the reset
 * and submit buttons to clearForm and reportBug. The one-argument constructor uses the window's
 * decor view as the root. Each lookup is required, so a missing id fails with an error naming the
 * field or method. DebouncingOnClickListener drops a click that comes right after another one.
 */
package com.veldelia.brite.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veldelia.brite.R;

public class ReportBugActivity_ViewBinding implements Unbinder {
  private ReportBugActivity target;

  private View resetButtonView;

  private View submitButtonView;

  @UiThread
  public ReportBugActivity_ViewBinding(ReportBugActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReportBugActivity_ViewBinding(final ReportBugActivity target, View source) {
    this.target = target;

    View view;
    target.image = Utils.findRequiredViewAsType(source, R.id.selectedImage, "field 'image'", SimpleDraweeView.class);
    target.inputBikeNumber = Utils.findRequiredViewAsType(source, R.id.inputBikeNumber, "field 'inputBikeNumber'", EditText.class);
    target.inputIssue = Utils.findRequiredViewAsType(source, R.id.inputDescription, "field 'inputIssue'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnReset, "method 'clearForm'");
    resetButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clearForm();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSubmit, "method 'reportBug'");
    submitButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.reportBug();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReportBugActivity target = this.target;
    // A second unbind throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.inputBikeNumber = null;
    target.inputIssue = null;

    // Listeners are removed so the button views no longer reach the activity.
    resetButtonView.setOnClickListener(null);
    resetButtonView = null;
    submitButtonView.setOnClickListener(null);
    submitButtonView = null;
  }
}
