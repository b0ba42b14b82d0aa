/*
 * Fills HistoryView's five TextView fields from its inflated layout by id, requiring each view to
 * exist and to be a TextView. unbind nulls the same fields.
 */
package com.veldelia.brite.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veldelia.brite.R;

public class HistoryView_ViewBinding implements Unbinder {
  private HistoryView target;

  @UiThread
  public HistoryView_ViewBinding(HistoryView target) {
    // The view itself is the search root.
    this(target, target);
  }

  @UiThread
  public HistoryView_ViewBinding(HistoryView target, View source) {
    this.target = target;

    // Each typed lookup throws, naming the field, when the id is missing or the view is not a
    // TextView.
    target.bikeNumber = Utils.findRequiredViewAsType(source, R.id.textBikeNumber, "field 'bikeNumber'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.textDate, "field 'date'", TextView.class);
    target.relativeDate = Utils.findRequiredViewAsType(source, R.id.textRelativeDate, "field 'relativeDate'", TextView.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.textDuration, "field 'duration'", TextView.class);
    target.rent = Utils.findRequiredViewAsType(source, R.id.textRent, "field 'rent'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HistoryView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target here makes any second unbind throw IllegalStateException.
    this.target = null;

    target.bikeNumber = null;
    target.date = null;
    target.relativeDate = null;
    target.duration = null;
    target.rent = null;
  }
}
