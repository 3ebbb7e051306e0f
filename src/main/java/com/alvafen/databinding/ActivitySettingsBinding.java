/*
 * Holds typed references to the views of the activity_settings layout plus one bindable
 * ItemViewData, and offers static inflate and bind factories. Each inflate overload ends in
 * ViewDataBinding.inflateInternal with that layout, and each bind overload ends in
 * ViewDataBinding's bind with the same layout. DataBindingUtil's default component is used when
 * none is given. The view fields are final and assigned once by the constructor, while setting the
 * item is left to a subclass that updates the bound views.
 */
package com.alvafen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.alvafen.R;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.settings.model.ItemViewData;

public abstract class ActivitySettingsBinding extends ViewDataBinding {
  /**
   * These are the section containers and title rows for advanced, general, other and uncommon
   * settings; the subclass locates each one by its view id.
   */
  @NonNull
  public final LinearLayout advancedSettingsContainer;

  @NonNull
  public final LinearLayout advancedSettingsContainerTitle;

  @NonNull
  public final LinearLayout generalSettingsContainer;

  @NonNull
  public final LinearLayout generalSettingsContainerTitle;

  @NonNull
  public final LinearLayout groupSettingsContainer;

  @NonNull
  public final LinearLayout mainSettingContainer;

  /**
   * The normal preset block has an outer container, a header text and the container its preset
   * views go into. The uncommon preset fields below mirror this trio.
   */
  @NonNull
  public final LinearLayout normalPresetContainer;

  @NonNull
  public final TextView normalPresetHeader;

  @NonNull
  public final LinearLayout normalPresetViewContainer;

  /**
   * These are the button, icon and text of the off half of the group power control, and the on
   * half follows with the same three parts.
   */
  @NonNull
  public final RelativeLayout offButtonGroups;

  @NonNull
  public final ImageView offPowerIconGroups;

  @NonNull
  public final TextView offPowerTextGroups;

  @NonNull
  public final RelativeLayout onButtonGroups;

  /**
   * Together with powerIcon and the two group buttons, this view has its selected state driven by
   * the bound item, and the subclass finds it without a view id.
   */
  @NonNull
  public final RelativeLayout onOffButton;

  @NonNull
  public final LinearLayout onOffButtonGroups;

  @NonNull
  public final ImageView onPowerIconGroups;

  @NonNull
  public final TextView onPowerTextGroups;

  @NonNull
  public final TextView operableItemTitle;

  @NonNull
  public final LinearLayout otherSettingsContainer;

  @NonNull
  public final LinearLayout otherSettingsContainerTitle;

  @NonNull
  public final ImageView powerIcon;

  @NonNull
  public final LinearLayout presetSettingsContainerTitle;

  /**
   * The app's own header view, held with its own type so callers need no cast.
   */
  @NonNull
  public final SettingsHeader settingsHeader;

  @NonNull
  public final LinearLayout uncommonPresetContainer;

  @NonNull
  public final TextView uncommonPresetHeader;

  @NonNull
  public final LinearLayout uncommonPresetSettingsContainerTitle;

  @NonNull
  public final LinearLayout uncommonPresetViewContainer;

  @NonNull
  public final LinearLayout uncommonSettingsContainer;

  @NonNull
  public final LinearLayout uncommonSettingsContainerTitle;

  /**
   * Stays null until setOperableitem runs, and getOperableitem returns it as stored.
   */
  @Bindable
  protected ItemViewData mOperableitem;

  /**
   * _localFieldCount is forwarded unchanged, and the view arguments must match the field order
   * because each one is stored in the field at the same position.
   */
  protected ActivitySettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout advancedSettingsContainer, LinearLayout advancedSettingsContainerTitle,
      LinearLayout generalSettingsContainer, LinearLayout generalSettingsContainerTitle,
      LinearLayout groupSettingsContainer, LinearLayout mainSettingContainer,
      LinearLayout normalPresetContainer, TextView normalPresetHeader,
      LinearLayout normalPresetViewContainer, RelativeLayout offButtonGroups,
      ImageView offPowerIconGroups, TextView offPowerTextGroups, RelativeLayout onButtonGroups,
      RelativeLayout onOffButton, LinearLayout onOffButtonGroups, ImageView onPowerIconGroups,
      TextView onPowerTextGroups, TextView operableItemTitle, LinearLayout otherSettingsContainer,
      LinearLayout otherSettingsContainerTitle, ImageView powerIcon,
      LinearLayout presetSettingsContainerTitle, SettingsHeader settingsHeader,
      LinearLayout uncommonPresetContainer, TextView uncommonPresetHeader,
      LinearLayout uncommonPresetSettingsContainerTitle, LinearLayout uncommonPresetViewContainer,
      LinearLayout uncommonSettingsContainer, LinearLayout uncommonSettingsContainerTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.advancedSettingsContainer = advancedSettingsContainer;
    this.advancedSettingsContainerTitle = advancedSettingsContainerTitle;
    this.generalSettingsContainer = generalSettingsContainer;
    this.generalSettingsContainerTitle = generalSettingsContainerTitle;
    this.groupSettingsContainer = groupSettingsContainer;
    this.mainSettingContainer = mainSettingContainer;
    this.normalPresetContainer = normalPresetContainer;
    this.normalPresetHeader = normalPresetHeader;
    this.normalPresetViewContainer = normalPresetViewContainer;
    this.offButtonGroups = offButtonGroups;
    this.offPowerIconGroups = offPowerIconGroups;
    this.offPowerTextGroups = offPowerTextGroups;
    this.onButtonGroups = onButtonGroups;
    this.onOffButton = onOffButton;
    this.onOffButtonGroups = onOffButtonGroups;
    this.onPowerIconGroups = onPowerIconGroups;
    this.onPowerTextGroups = onPowerTextGroups;
    this.operableItemTitle = operableItemTitle;
    this.otherSettingsContainer = otherSettingsContainer;
    this.otherSettingsContainerTitle = otherSettingsContainerTitle;
    this.powerIcon = powerIcon;
    this.presetSettingsContainerTitle = presetSettingsContainerTitle;
    this.settingsHeader = settingsHeader;
    this.uncommonPresetContainer = uncommonPresetContainer;
    this.uncommonPresetHeader = uncommonPresetHeader;
    this.uncommonPresetSettingsContainerTitle = uncommonPresetSettingsContainerTitle;
    this.uncommonPresetViewContainer = uncommonPresetViewContainer;
    this.uncommonSettingsContainer = uncommonSettingsContainer;
    this.uncommonSettingsContainerTitle = uncommonSettingsContainerTitle;
  }

  /**
   * Implementations store the item and schedule a rebind, and null is accepted.
   */
  public abstract void setOperableitem(@Nullable ItemViewData operableitem);

  @Nullable
  public ItemViewData getOperableitem() {
    return mOperableitem;
  }

  /**
   * With a non-null root and attachToRoot false, the root only supplies layout parameters and the
   * caller adds the view itself.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates with no parent, so the root view takes no layout parameters from a container.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Every inflate overload ends here or in the next method, with R.layout.activity_settings fixed
   * as the layout.
   */
  @Deprecated
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivitySettingsBinding>inflateInternal(inflater, R.layout.activity_settings, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivitySettingsBinding>inflateInternal(inflater, R.layout.activity_settings, null, false, component);
  }

  /**
   * The view must be the root of an inflated activity_settings layout, because ViewDataBinding's
   * bind result is cast to this type.
   */
  public static ActivitySettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySettingsBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivitySettingsBinding)bind(component, view, R.layout.activity_settings);
  }
}
