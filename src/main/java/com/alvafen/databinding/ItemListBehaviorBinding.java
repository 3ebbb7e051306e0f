/*
 * Holds the views of the item_list_behavior layout (an arrow image, container, divider, header and
 * label) plus two bindable values, a Behavior and a BehaviorListHandlers. Both setters are
 * abstract, so a subclass decides how the values reach the views, and the getters return the
 * stored fields unchanged. The inflate and bind overloads all end in ViewDataBinding's
 * inflateInternal or bind with that layout, using DataBindingUtil's default component when none is
 * passed.
 */
package com.alvafen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.alvafen.R;
import com.alvafen.app.device.details.BehaviorListHandlers;
import com.alvafen.domain.Behavior;

public abstract class ItemListBehaviorBinding extends ViewDataBinding {
  @NonNull
  public final ImageView arrowImage;

  @NonNull
  public final LinearLayout container;

  /**
   * Typed only as View, so callers need a cast for any widget-specific methods.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView header;

  @NonNull
  public final TextView label;

  /**
   * Both bindable fields start null and stay null until their setters run.
   */
  @Bindable
  protected Behavior mBehavior;

  @Bindable
  protected BehaviorListHandlers mHandler;

  /**
   * Views are stored in parameter order, and _localFieldCount is passed on to ViewDataBinding
   * unchanged.
   */
  protected ItemListBehaviorBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView arrowImage, LinearLayout container, View divider, TextView header, TextView label) {
    super(_bindingComponent, _root, _localFieldCount);
    this.arrowImage = arrowImage;
    this.container = container;
    this.divider = divider;
    this.header = header;
    this.label = label;
  }

  public abstract void setBehavior(@Nullable Behavior behavior);

  @Nullable
  public Behavior getBehavior() {
    return mBehavior;
  }

  public abstract void setHandler(@Nullable BehaviorListHandlers handler);

  @Nullable
  public BehaviorListHandlers getHandler() {
    return mHandler;
  }

  /**
   * When root is non-null and attachToRoot is false, the root is used only for layout parameters.
   */
  @NonNull
  public static ItemListBehaviorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ItemListBehaviorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemListBehaviorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemListBehaviorBinding>inflateInternal(inflater, R.layout.item_list_behavior, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ItemListBehaviorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemListBehaviorBinding>inflateInternal(inflater, R.layout.item_list_behavior, null, false, component);
  }

  /**
   * The view must be the root of an item_list_behavior layout, because the bound result is cast to
   * this type.
   */
  public static ItemListBehaviorBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemListBehaviorBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemListBehaviorBinding)bind(component, view, R.layout.item_list_behavior);
  }
}
