/*
 * Connects CreditCardView's annotated fields to the child views of its inflated layout, and later
 * clears them. The constructor looks up each id under source and throws, naming the field, when a
 * view is missing or, for typed lookups, has the wrong class. unbind nulls the same fields and may
 * be called once.
 */
package com.veldelia.brite.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.veldelia.brite.R;

public class CreditCardView_ViewBinding implements Unbinder {
  private CreditCardView target;

  @UiThread
  public CreditCardView_ViewBinding(CreditCardView target) {
    // The view itself serves as the search root, since init inflates the layout into it.
    this(target, target);
  }

  @UiThread
  public CreditCardView_ViewBinding(CreditCardView target, View source) {
    this.target = target;

    // rootView, delete, cardDetailContainer and noCardLayout are untyped lookups, so any View
    // class is accepted for them.
    target.rootView = Utils.findRequiredView(source, R.id.credit_card_view_parent, "field 'rootView'");
    target.lastDigits = Utils.findRequiredViewAsType(source, R.id.textCardLastDigits, "field 'lastDigits'", TextView.class);
    target.expiry = Utils.findRequiredViewAsType(source, R.id.textExpiry, "field 'expiry'", TextView.class);
    target.imageDefaultCard = Utils.findRequiredViewAsType(source, R.id.imageDefaultCardIndicator, "field 'imageDefaultCard'", ImageView.class);
    target.textMakeCardDefault = Utils.findRequiredViewAsType(source, R.id.textMakeCardDefault, "field 'textMakeCardDefault'", TextView.class);
    target.cardBrand = Utils.findRequiredViewAsType(source, R.id.imageCardBrand, "field 'cardBrand'", ImageView.class);
    target.delete = Utils.findRequiredView(source, R.id.imageDeleteCard, "field 'delete'");
    target.cardDetailContainer = Utils.findRequiredView(source, R.id.card_detail_container, "field 'cardDetailContainer'");
    target.noCardLayout = Utils.findRequiredView(source, R.id.noCardLayout, "field 'noCardLayout'");
  }

  @Override
  @CallSuper
  public void unbind() {
    CreditCardView target = this.target;
    // A second unbind fails here, because the first one cleared target below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.lastDigits = null;
    target.expiry = null;
    target.imageDefaultCard = null;
    target.textMakeCardDefault = null;
    target.cardBrand = null;
    target.delete = null;
    target.cardDetailContainer = null;
    target.noCardLayout = null;
  }
}
