/*
 * Lets the user pick one of three sensitivity levels and reports the choice on save. The choice is
 * held in sensitivityValue and shown by the selected state of three buttons, which the select
 * methods always set together. Once the views are bound, setInitialValues seeds the choice from
 * the configuredSensitivity extra, and any button click puts the save/cancel helper into edit
 * mode, which canSave reports. Saving, from the helper or the menu item, posts a
 * SensitivityConfiguredEvent and leaves, while cancel and the up arrow leave without posting.
 */
package com.alvafen.app.device.details;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.bus.SensitivityConfiguredEvent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_sensitivity)
public class SensitivityConfigActivity extends AuthorizedAviOnActivity implements SaveCancelHelper.SaveCancelInterface {

  public static String TAG = SensitivityConfigActivity.class.getSimpleName();
  /**
   * The same three numbers are used in the configuredSensitivity extra and the posted event, and
   * setInitialValues maps any other number to high.
   */
  public static final int SENSITIVITY_LOW = 1;
  public static final int SENSITIVITY_MEDIUM = 2;
  public static final int SENSITIVITY_HIGH = 3;

  @ViewById(R.id.level_type_name)
  public TextView sesitivityTitle;
  @ViewById(R.id.sensitivity_low)
  public Button sesitivityLow;
  @ViewById(R.id.sensitivity_medium)
  public Button sesitivityMedium;
  @ViewById(R.id.sensitivity_high)
  public Button sesitivityHigh;

  @Extra
  protected int configuredSensitivity;
  @Bean
  protected SaveCancelHelper saveCancelHelper;

  /**
   * setInitialValues replaces this starting value once the views are bound.
   */
  private int sensitivityValue = SENSITIVITY_LOW;

  /**
   * Each select method sets the value and all three button states together, so exactly one button
   * shows as selected.
   */
  private void selectHigh() {
    sensitivityValue = SENSITIVITY_HIGH;
    sesitivityLow.setSelected(false);
    sesitivityMedium.setSelected(false);
    sesitivityHigh.setSelected(true);
  }

  private void selectLow() {
    sensitivityValue = SENSITIVITY_LOW;
    sesitivityLow.setSelected(true);
    sesitivityMedium.setSelected(false);
    sesitivityHigh.setSelected(false);
  }

  private void selectMedium() {
    sensitivityValue = SENSITIVITY_MEDIUM;
    sesitivityLow.setSelected(false);
    sesitivityMedium.setSelected(true);
    sesitivityHigh.setSelected(false);
  }

  @AfterViews
  protected void afterViews() {
    sesitivityTitle.setText(getResources().getString(R.string.sensitivity).toUpperCase());
    saveCancelHelper.init(this, this, getString(R.string.save));
    setInitialValues();
  }

  protected void backToHome() {
    unpublishProgress();
    finish();
  }

  @Override
  protected boolean canSave() {
    return saveCancelHelper.isInEditMode();
  }

  @Override
  public void onCancelSelected() {
    backToHome();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setActionBarTitle(getResources().getString(R.string.sensitivity));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        backToHome();
        return true;
      case R.id.menu_save:
        onSaveSelected();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onSaveSelected() {
    // The level comes from sensitivityValue, not the buttons, so the last select call decides what
    // is sent. The second argument is always false here.
    eventManager.post(new SensitivityConfiguredEvent(sensitivityValue, false));
    backToHome();
  }

  @Click(R.id.sensitivity_high)
  public void sensitivityHigh() {
    // Edit mode is enabled before selecting, so canSave turns true on the first click, even if the
    // current level is picked again.
    saveCancelHelper.enableEditMode();
    selectHigh();
  }

  @Click(R.id.sensitivity_low)
  public void sensitivityLow() {
    saveCancelHelper.enableEditMode();
    selectLow();
  }

  @Click(R.id.sensitivity_medium)
  public void sensitivityMedium() {
    saveCancelHelper.enableEditMode();
    selectMedium();
  }

  protected void setInitialValues() {
    switch (configuredSensitivity) {
      case SENSITIVITY_LOW:
        selectLow();
        break;
      case SENSITIVITY_MEDIUM:
        selectMedium();
        break;
      case SENSITIVITY_HIGH:
        selectHigh();
        break;
      // A missing extra leaves configuredSensitivity at 0, which lands here and shows high. A
      // value such as 7 also selects high.
      default:
        selectHigh();
        break;
    }
  }

}
