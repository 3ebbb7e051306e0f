/*
 * Fills an AddNewDeviceFragment with its beans and views using AndroidAnnotations. onCreate
 * fetches the beans, including a fresh adapter and view model for this screen, and calls initAuth
 * before the base onCreate. After the view is created, the notifier binds the list, buttons, help
 * texts and toggle layout, then calls afterViews. UI methods such as refresh, showMessage and the
 * result dialogs are posted to the main thread, two of them after 5000 and 10000 ms.
 * incrementErrorCount runs in the background.
 */
package com.alvafen.app.device.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.app.rating.AppDataManager_;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Injecting subclass of AddNewDeviceFragment: beans, views (its own onCreateView inflates
 * list_add_new_device) and the thread hopping of the annotated methods.
 */
public final class AddNewDeviceFragment_ extends AddNewDeviceFragment implements HasViews, OnViewChangedListener {

    /**
     * init_ registers this fragment on this notifier, and onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped only around init_ and super.onCreate, so the register
        // call in init_ attaches this fragment to its own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity());
        // AddNewDeviceAdapter_ and AddNewDeviceFragmentViewModel_ hand out a new object per call,
        // so each fragment instance owns its own adapter and view model.
        addNewDeviceAdapter = AddNewDeviceAdapter_.getInstance_(getActivity());
        viewModel = AddNewDeviceFragmentViewModel_.getInstance_(getActivity());
        appDataManager = AppDataManager_.getInstance_(getActivity());
        appDataCollector = AppDataCollector_.getInstance_(getActivity());
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        // initAuth runs after every bean above is set and before the base onCreate.
        initAuth();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // There is no fallback layout here: a null from the base onCreateView leaves every view
        // field null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view fields are bound only after the base onViewCreated has run.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the root so lookups after the view is gone return null.
        contentView_ = null;
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The list uses the platform id android.R.id.list rather than an app id.
        list = ((ListView) hasViews.internalFindViewById(android.R.id.list));
        addButton = ((TextView) hasViews.internalFindViewById(R.id.addButton));
        textSort = ((TextView) hasViews.internalFindViewById(R.id.textSort));
        helpAc = ((TextView) hasViews.internalFindViewById(R.id.helpAc));
        // infoAc, infoBattery and empty are plain Views, so no cast can fail for them.
        infoAc = hasViews.internalFindViewById(R.id.infoAc);
        helpBattery = ((TextView) hasViews.internalFindViewById(R.id.helpBattery));
        infoBattery = hasViews.internalFindViewById(R.id.infoBattery);
        empty = hasViews.internalFindViewById(R.id.empty);
        toggleButtonLayout = ((ToggleButtonLayout) hasViews.internalFindViewById(R.id.toggleButtonLayout));
        findingWake = ((TextView) hasViews.internalFindViewById(R.id.findingWake));
        // afterViews runs once all ten fields are assigned.
        afterViews();
    }

    @Override
    protected void incrementErrorCount() {
        // The base incrementErrorCount runs on a background thread, so it must not touch views.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AddNewDeviceFragment_.super.incrementErrorCount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onScanFinishWithoutItems() {
        // Posted to the main thread, so a caller on a background thread still reaches the views
        // from the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddNewDeviceFragment_.super.onScanFinishWithoutItems();
            }
        }, 0L);
    }

    @Override
    protected void publishProgress(final boolean show, final OverlayDialogHelper.DialogCallback callback) {
        // show and callback are passed unchanged to the base publishProgress on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddNewDeviceFragment_.super.publishProgress(show, callback);
            }
        }, 0L);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddNewDeviceFragment_.super.refresh();
            }
        }, 0L);
    }

    @Override
    protected void showMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddNewDeviceFragment_.super.showMessage(message);
            }
        }, 0L);
    }

    @Override
    public void showdialogok() {
        // The base showdialogok runs 5000 ms after the call; showdialogpartialok waits 10000 ms.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddNewDeviceFragment_.super.showdialogok();
            }
        }, 5000L);
    }

    @Override
    public void showdialogpartialok() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddNewDeviceFragment_.super.showdialogpartialok();
            }
        }, 10000L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, AddNewDeviceFragment> {

        @Override
        public AddNewDeviceFragment build() {
            // Always creates the injecting subclass, carrying the builder's arguments.
            AddNewDeviceFragment_ fragment_ = new AddNewDeviceFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
