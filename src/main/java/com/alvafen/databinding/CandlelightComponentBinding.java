/*
 * Holds the two views of the candlelight_component layout, a RelativeLayout container and a
 * SwitchCompat, plus one bindable CandlelightViewDataItem. Its inflate and bind factories all end
 * in ViewDataBinding.inflateInternal or bind with that layout. They fill in DataBindingUtil's
 * default component when none is given, and the item setter is left to a subclass.
 */
package com.alvafen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.alvafen.R;
import com.alvafen.app.settings.model.CandlelightViewDataItem;

public abstract class CandlelightComponentBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout candlelightContainer;

  /**
   * The switch whose checked state the subclass takes from the item.
   */
  @NonNull
  public final SwitchCompat candlelightSwitch;

  /**
   * Stays null until setCandlelightBindingItem runs, and getCandlelightBindingItem returns it as
   * stored.
   */
  @Bindable
  protected CandlelightViewDataItem mCandlelightBindingItem;

  /**
   * Views are stored in the order given, and _localFieldCount goes straight to ViewDataBinding.
   */
  protected CandlelightComponentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout candlelightContainer, SwitchCompat candlelightSwitch) {
    super(_bindingComponent, _root, _localFieldCount);
    this.candlelightContainer = candlelightContainer;
    this.candlelightSwitch = candlelightSwitch;
  }

  public abstract void setCandlelightBindingItem(
      @Nullable CandlelightViewDataItem candlelightBindingItem);

  @Nullable
  public CandlelightViewDataItem getCandlelightBindingItem() {
    return mCandlelightBindingItem;
  }

  /**
   * With a non-null root and attachToRoot false, the root only lends layout parameters and the
   * caller attaches the view.
   */
  @NonNull
  public static CandlelightComponentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static CandlelightComponentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static CandlelightComponentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<CandlelightComponentBinding>inflateInternal(inflater, R.layout.candlelight_component, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching the view.
   */
  @NonNull
  @Deprecated
  public static CandlelightComponentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CandlelightComponentBinding>inflateInternal(inflater, R.layout.candlelight_component, null, false, component);
  }

  /**
   * The view must be the root of a candlelight_component layout, because the result is cast to
   * this type.
   */
  public static CandlelightComponentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static CandlelightComponentBinding bind(@NonNull View view, @Nullable Object component) {
    return (CandlelightComponentBinding)bind(component, view, R.layout.candlelight_component);
  }
}
