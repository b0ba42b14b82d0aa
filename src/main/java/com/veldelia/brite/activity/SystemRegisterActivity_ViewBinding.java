/*
 * Connects SystemRegisterActivity's seven view fields to their views by id. Each lookup fails with
 * a message naming the field if the id is missing or the view has the wrong type. The one-argument
 * constructor searches the window's decor view. unbind nulls every field and the target, and a
 * second unbind throws IllegalStateException.
 */
package com.veldelia.brite.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veldelia.brite.R;

public class SystemRegisterActivity_ViewBinding implements Unbinder {
  private SystemRegisterActivity target;

  @UiThread
  public SystemRegisterActivity_ViewBinding(SystemRegisterActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SystemRegisterActivity_ViewBinding(SystemRegisterActivity target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.toolbarSystemName, "field 'title'", TextView.class);
    // checkBoxLayout is a plain View, so it needs no type check.
    target.checkBoxLayout = Utils.findRequiredView(source, R.id.checkBoxLayout, "field 'checkBoxLayout'");
    target.checkTNC = Utils.findRequiredViewAsType(source, R.id.checkboxTNC, "field 'checkTNC'", AppCompatCheckBox.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.textDescription, "field 'description'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.textName, "field 'name'", TextView.class);
    target.submitButton = Utils.findRequiredViewAsType(source, R.id.buttonSubmit, "field 'submitButton'", Button.class);
    target.systemImage = Utils.findRequiredViewAsType(source, R.id.imageViewSystem, "field 'systemImage'", SimpleDraweeView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SystemRegisterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are nulled on the activity read before the target was cleared.
    target.title = null;
    target.checkBoxLayout = null;
    target.checkTNC = null;
    target.description = null;
    target.name = null;
    target.submitButton = null;
    target.systemImage = null;
  }
}
