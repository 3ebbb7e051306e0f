/*
 * Concrete subclass of the fragment that fills the injected beans during onCreate, binds views
 * once the view exists, and moves selected methods onto the UI thread or a background executor.
 * init_ runs before super.onCreate and ends with afterInject. onViewCreated then triggers
 * onViewChanged, which finds the views and runs afterViews. Instances come from FragmentBuilder_,
 * which attaches the argument bundle.
 */
package com.alvafen.app.device.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.HelpSaveCancelHelper_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.device.list.AviOnListAdapter;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.domain.Item;
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

import java.util.Collection;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ApplyScheduleFragment_ extends ApplyScheduleFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier while init_ registers the listener, then restores the
        // previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Each bean is taken from the attached activity. afterInject runs last because it reads
        // viewModel and helpSaveCancelHelper.
        session = AviOnSession_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity());
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        helpSaveCancelHelper = HelpSaveCancelHelper_.getInstance_(getActivity());
        favoriteManager = FavoriteManager_.getInstance_(getActivity());
        viewModel = ApplyScheduleViewModel_.getInstance_(getActivity());
        scheduleRepairLauncher = ScheduleRepairLauncher_.getInstance_(getActivity());
        afterInject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, which binds the views and then runs afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view fields lets the null check in updateListView skip work after the view
        // is gone.
        contentView_ = null;
        listView = null;
        toggleButtonLayout = null;
        userMessage = null;
        emptyView = null;
        title = null;
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    protected void populate(final String TAG, final long deviceAviId, final Collection<? extends Item> newOperableItemList, final AviOnListAdapter aviOnListAdapter, final RecyclerView recyclerView, final boolean hasHeaders, final boolean checkFavorites) {
        // The parent's populate runs on a background thread. Any throwable is passed to the
        // default uncaught-exception handler rather than lost.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ApplyScheduleFragment_.super.populate(TAG, deviceAviId, newOperableItemList, aviOnListAdapter, recyclerView, hasHeaders, checkFavorites);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void scrollList(final RecyclerView recyclerView, final int position) {
        // The scroll runs on the UI thread after a 500 ms delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ApplyScheduleFragment_.super.scrollList(recyclerView, position);
            }
        }, 500L);
    }

    @Override
    public void onSaveSelected() {
        // Posted to the UI thread with no delay, so the caller returns before the prompt or save
        // begins; refresh and updateListView below work the same way.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ApplyScheduleFragment_.super.onSaveSelected();
            }
        }, 0L);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listView = (ListView) hasViews.internalFindViewById(R.id.operable_item_list);
        toggleButtonLayout = (ToggleButtonLayout) hasViews.internalFindViewById(R.id.toggleButtonLayout);
        userMessage = (UserMessage) hasViews.internalFindViewById(R.id.userMessage);
        emptyView = hasViews.internalFindViewById(R.id.empty);
        title = (TextView) hasViews.internalFindViewById(R.id.header_info);
        afterViews();
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ApplyScheduleFragment_.super.refresh();
            }
        }, 0L);
    }

    @Override
    public void updateListView() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ApplyScheduleFragment_.super.updateListView();
            }
        }, 0L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ApplyScheduleFragment> {

        @Override
        public ApplyScheduleFragment build() {
            // Builds this subclass, not the plain fragment, so the injection and view binding
            // above take effect.
            ApplyScheduleFragment_ fragment_ = new ApplyScheduleFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
