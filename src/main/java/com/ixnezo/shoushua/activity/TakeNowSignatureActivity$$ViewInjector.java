/*
 * Binds and releases the three views of TakeNowSignatureActivity: inject looks up each required
 * view by id from source and casts it into the activity's field, and reset sets those fields back
 * to null.
 */
package com.ixnezo.shoushua.activity;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.kaxiaozhu.four.R;
import com.ixnezo.shoushua.views.PaintView;

public class TakeNowSignatureActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final TakeNowSignatureActivity target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the id is absent from the
    // layout.
    view = finder.findRequiredView(source, R.id.sign_ll, "field 'signPv'");
    target.signPv = (PaintView) view;
    view = finder.findRequiredView(source, R.id.reset_btn, "field 'resetBtn'");
    target.resetBtn = (Button) view;
    view = finder.findRequiredView(source, R.id.submit_btn, "field 'submitBtn'");
    target.submitBtn = (Button) view;
  }

  public static void reset(TakeNowSignatureActivity target) {
    target.signPv = null;
    target.resetBtn = null;
    target.submitBtn = null;
  }
}
