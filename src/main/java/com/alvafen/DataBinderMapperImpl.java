/*
 * Maps layout resource ids and root-view tags to the generated binding classes of three layouts,
 * and turns binding variable ids back into names. getDataBinder first converts a resource id into
 * a local index through INTERNAL_LAYOUT_ID_LOOKUP, then checks the root view's tag against the one
 * expected string before building the binding. getLayoutId goes the other way, from tag to
 * resource id, and collectDependencies reports the base adapters mapper alongside this one.
 */
package com.alvafen;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import com.alvafen.databinding.ActivitySettingsBindingImpl;
import com.alvafen.databinding.CandlelightComponentBindingImpl;
import com.alvafen.databinding.ItemListBehaviorBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYSETTINGS = 1;

  private static final int LAYOUT_CANDLELIGHTCOMPONENT = 2;

  private static final int LAYOUT_ITEMLISTBEHAVIOR = 3;

  /**
   * Keys are R.layout ids and values are the local constants above; these start at 1, so the
   * SparseIntArray default of 0 for an unknown key means the layout is not handled here.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings, LAYOUT_ACTIVITYSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.candlelight_component, LAYOUT_CANDLELIGHTCOMPONENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_list_behavior, LAYOUT_ITEMLISTBEHAVIOR);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // An unknown layoutId yields 0, which skips the tag checks and ends in the null return below.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A root view without a tag cannot be matched to a layout variant, so this throws instead of
      // returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYSETTINGS: {
          // Only the _0 tag is accepted; a view tagged layout/activity_settings_1, for example,
          // reaches the throw below.
          if("layout/activity_settings_0".equals(tag)) {
            return new ActivitySettingsBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_CANDLELIGHTCOMPONENT: {
          if("layout/candlelight_component_0".equals(tag)) {
            return new CandlelightComponentBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for candlelight_component is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLISTBEHAVIOR: {
          if("layout/item_list_behavior_0".equals(tag)) {
            return new ItemListBehaviorBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for item_list_behavior is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id outside 0 to 4.
    String localizedName = InnerBrLookup.sKeys.get(localId);
    return localizedName;
  }

  @Override
  public int getLayoutId(String tag) {
    // Null and unknown tags both give 0, the same value the lookup above uses for an unmatched
    // layout.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // Only the first view's tag is checked and no case builds a binding here, so even a matched
    // layout ends in null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  private static class InnerBrLookup {
    /**
     * Index equals the BR constant of the same name.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(5);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "behavior");
      sKeys.put(2, "candlelightBindingItem");
      sKeys.put(3, "handler");
      sKeys.put(4, "operableitem");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Inverse of the tag checks in getDataBinder: tag string to R.layout id.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/activity_settings_0", R.layout.activity_settings);
      sKeys.put("layout/candlelight_component_0", R.layout.candlelight_component);
      sKeys.put("layout/item_list_behavior_0", R.layout.item_list_behavior);
    }
  }
}
