/*
 * Full-screen dialog that shows help images, chosen by a HelpType argument, as swipeable pages
 * with an underline indicator. A finish button dismisses it. afterViews maps the type to one, two
 * or three drawable steps in the adapter, then connects the pager, the adapter and the indicator.
 * The fragment is retained, so when its view is recreated the adapter already holds its steps and
 * is only attached again.
 */
package com.alvafen.app.help;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.alvafen.R;
import com.alvafen.util.ScreenUtils;
import com.github.jrejaud.viewpagerindicator2.UnderlinePageIndicator;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.activity_help)
public class HelpDialog extends DialogFragment implements ViewPager.OnPageChangeListener {

	/**
	 * Picks which help images appear; afterViews maps each value to a fixed list of drawables.
	 */
	public enum HelpType {
		FAVORITES_LIST, DEVICE_LIST, DEVICE_SETTINGS_HUECCT, CLAIMING, GROUP_LIST, GROUP_SETTINGS,
		SCENE_LIST, CONTROLLERS_LIST, SCHEDULE_LIST, SCHEDULE_APPLY, SCHEDULE_SETTINGS
	}

	/**
	 * Filled from the fragment arguments in onCreate, before the views exist; stays null if the
	 * builder never set it.
	 */
	@FragmentArg protected HelpType helpType;

	@ViewById protected ViewPager pager;
	@ViewById protected ImageView finishButton;
	@ViewById protected UnderlinePageIndicator indicator;

	/**
	 * Created in onCreate, so a retained instance keeps the same adapter, steps included, across
	 * view recreation.
	 */
	@Bean
	protected HelpAdapter helpAdapter;

	@AfterInject
	protected void afterInject() {
	}

	@AfterViews
	protected void afterViews() {

		// A null helpType leaves the adapter empty, so the pager shows no pages.
		// Steps are added only once; the retained adapter keeps them when the view is recreated.
		if (helpType != null && helpAdapter.getCount() == 0) {
			switch (helpType) {
				case FAVORITES_LIST:
					helpAdapter.addStep(R.drawable.favorites_list_help_1);
					break;
				case DEVICE_LIST:
					helpAdapter.addStep(R.drawable.device_list_help_1);
					break;
				case DEVICE_SETTINGS_HUECCT:
					// Gives three pages when the screen fails the 600 check and two when it
					// passes.
					helpAdapter.addStep(R.drawable.lumenetix_help_1);
					helpAdapter.addStep(R.drawable.lumenetix_help_2);
					// The third step is only shown on smaller screens
					if (!ScreenUtils.screenSizeBiggerThan(getActivity().getWindowManager(), 600))
					{
						helpAdapter.addStep(R.drawable.lumenetix_help_3);
					}
					break;
				case CLAIMING:
					helpAdapter.addStep(R.drawable.claiming_help_1);
					helpAdapter.addStep(R.drawable.claiming_help_2);
					break;
				case GROUP_LIST:
					helpAdapter.addStep(R.drawable.group_list_help_1);
					break;
				case GROUP_SETTINGS:
					helpAdapter.addStep(R.drawable.group_detail_help_1);
					break;
				case SCENE_LIST:
					helpAdapter.addStep(R.drawable.scene_list_help_1);
					break;
				case CONTROLLERS_LIST:
					helpAdapter.addStep(R.drawable.controllers_list_rab_help_1);
					break;
				case SCHEDULE_LIST:
					helpAdapter.addStep(R.drawable.schedule_list_help);
					break;
				case SCHEDULE_SETTINGS:
					helpAdapter.addStep(R.drawable.schedule_setting_help);
					helpAdapter.addStep(R.drawable.schedule_settings_help_2);
					break;
				case SCHEDULE_APPLY:
					helpAdapter.addStep(R.drawable.schedule_apply_help_1);
					helpAdapter.addStep(R.drawable.schedule_apply_help_2);
					break;
			}
		}

		// The pager gets its adapter first, and only then is the indicator bound to the pager.
		pager.setAdapter(helpAdapter);
		indicator.setFades(false);
		// Page changes reach this fragment through the indicator, but its listener methods do
		// nothing.
		indicator.setOnPageChangeListener(this);
		indicator.setViewPager(pager);
	}

	@Click(R.id.finishButton)
	protected void clickFinishButton() {
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back press dismisses the dialog just as the finish button does.
		dialog.setCancelable(true);
		// Retaining the instance keeps helpType and the filled adapter through configuration
		// changes, which is why afterViews checks getCount before adding steps.
		setRetainInstance(true);

		// Change layout to fullscreen to override notification bar
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);

		return dialog;
	}

	//ViewPager.OnPageChangeListener
	@Override
	public void onPageScrollStateChanged(int i) {}

	@Override
	public void onPageScrolled(int i, float v, int i1) {}

	@Override
	public void onPageSelected(int i) {}
}
