/*
 * Builds a SettingsFragment with its beans and views filled in, following the AndroidAnnotations
 * scheme. In onCreate the beans are fetched before the base onCreate runs. Once the view exists,
 * onViewCreated fires the notifier, which looks up the seventeen cells and then calls afterView.
 * Three inherited wait methods are posted to the main thread after a fixed delay instead of
 * running at once. Instances come from builder(), which carries any arguments set on it.
 */
package com.alvafen.app.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.ReclaimHelper_;
import com.alvafen.app.device.details.CustomCellView;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.persistence.ProductsManager_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Injecting subclass of SettingsFragment: beans, the settings_fragment layout and its cells, and the
 * delayed UI-thread methods. Create instances through builder().
 */
public final class SettingsFragment_ extends SettingsFragment implements HasViews, OnViewChangedListener {

    /**
     * init_ registers this fragment on this notifier, and onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view of the current view lifecycle; it is null before onCreateView and after
     * onDestroyView, and internalFindViewById then returns null.
     */
    private View contentView_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this instance's notifier the static current one, so the register
        // call in init_ attaches to it; the earlier notifier is put back afterwards so it stays in
        // force once onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Beans go in before super.onCreate so the base class can use them there; getActivity() is
        // already set because onCreate comes after attachment.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity());
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(getActivity());
        productsManager = ProductsManager_.getInstance_(getActivity());
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(getActivity());
        session = AviOnSession_.getInstance_(getActivity());
        reclaimHelper = ReclaimHelper_.getInstance_(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may supply its own view; only when it returns null is settings_fragment
        // inflated, not attached to the container because the fragment manager adds it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.settings_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cell fields are filled and afterView runs only after the base onViewCreated, so
        // afterView sees a complete view tree.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the old tree so it is not kept, and later lookups return null.
        contentView_ = null;
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup is cast to CustomCellView: an id missing from the layout leaves the field
        // null, and a view of another class makes the cast throw ClassCastException.
        aboutCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.about_cell));
        tourCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.tour_cell));
        rateCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.rate_cell));
        scheduleCheckupCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.location_schedule_repair_cell));
        networkStatusCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.network_status_cell));
        ttlValueCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.ttl_value_cell));
        bridgeSettingsCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.bridge_settings_cell));
        debuggerCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.debugger_cell));
        datetimeSyncCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.datetime_sync_cell));
        blePowerCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.ble_connection_power_cell));
        nodeModeCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.node_mode_cell));
        safeModeCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.safe_mode_cell));
        dockModeCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.dock_mode_cell));
        orphanCell = ((CustomCellView) hasViews.internalFindViewById(R.id.orphan_cell));
        reachableCell = ((CustomCellView) hasViews.internalFindViewById(R.id.reachable_cell));
        fakeRabCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.fake_rab_cell));
        scanLocation = ((CustomCellView) hasViews.internalFindViewById(R.id.scan_location));
        // afterView runs last, once every cell field is assigned.
        afterView();
    }

    @Override
    public void waitAndAddOrphans() {
        // The call returns at once; the base waitAndAddOrphans runs on the main thread 5000 ms
        // later.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SettingsFragment_.super.waitAndAddOrphans();
            }
        }, 5000L);
    }

    @Override
    public void waitAndShowOrphans() {
        // Same 5000 ms delay as waitAndAddOrphans, so when both are called together neither is
        // held back behind the other.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SettingsFragment_.super.waitAndShowOrphans();
            }
        }, 5000L);
    }

    @Override
    public void waitAndShowReachable() {
        // Waits 10000 ms, twice the orphan delays, before the base waitAndShowReachable runs on
        // the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SettingsFragment_.super.waitAndShowReachable();
            }
        }, 10000L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SettingsFragment> {

        @Override
        public SettingsFragment build() {
            // Always creates the injecting subclass, so fragments built here get their beans and
            // views; args holds whatever was set on the builder.
            SettingsFragment_ fragment_ = new SettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
