/*
 * Wires SchedulesListFragment into the Android lifecycle. onCreate looks up the session, overlay
 * helper, permissions manager and schedule helper before the superclass body runs, and
 * onViewCreated binds the list and empty views and then calls afterViews. updateListView,
 * refreshList and scrollList run on the main thread, and populate runs on a background task, so
 * the delete callback in the superclass can call refreshList from any thread. The builder takes no
 * arguments; it only sets up the injecting subclass.
 */
package com.alvafen.app.device.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.domain.Item;

import java.util.Collection;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Injecting subclass of SchedulesListFragment: beans, the layout and its views, and the thread
 * hopping of the annotated methods. Create instances through builder().
 */
public final class SchedulesListFragment_ extends SchedulesListFragment implements HasViews, OnViewChangedListener {

    /**
     * This fragment registers itself here during init_, and notifyViewChanged later calls back
     * onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view; null before onCreateView and after onDestroyView.
     */
    private View contentView_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's so the registration in init_ reaches
        // it, and the previous one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Beans are set before super.onCreate, so the Kotlin onCreate and the later lifecycle
        // steps find them in place.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        session = AviOnSession_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity());
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        // The schedule helper used by deleteSchedule.
        scheduleAndScenesHelper = com.alvafen.app.device.schedule.ScheduleAndScenesHelper_.getInstance_(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is kept; otherwise the layout is inflated without attaching,
        // as the fragment manager adds it to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.list_schedules, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass; onViewChanged then binds the views and builds the adapter.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later view lookups return null once the view is gone.
        contentView_ = null;
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both views must be bound before afterViews, which sets up the list and then calls
        // updateListView.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.list));
        emptyView = ((TextView) hasViews.internalFindViewById(R.id.empty));
        afterViews();
    }

    @Override
    public void updateListView() {
        // The inherited body runs on the main thread, where the visibility changes must be made.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.updateListView();
            }
        }, 0L);
    }

    @Override
    public void refreshList() {
        // The reload runs on the main thread, so the delete callback and bus events may call it
        // from other threads.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.refreshList();
            }
        }, 0L);
    }

    @Override
    protected void populate(final String tag, final long aviId, final Collection<? extends Item> items, final AviOnListAdapter adapter, final RecyclerView recyclerView, final boolean hasHeaders, final boolean checkFavorites) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SchedulesListFragment_.super.populate(tag, aviId, items, adapter, recyclerView, hasHeaders, checkFavorites);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void scrollList(final RecyclerView recyclerView, final int position) {
        // The inherited scroll runs on the main thread 500 ms after the call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SchedulesListFragment_.super.scrollList(recyclerView, position);
            }
        }, 500L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SchedulesListFragment> {

        @Override
        public SchedulesListFragment build() {
            // The injecting subclass is created, so onCreate runs the injection above.
            SchedulesListFragment_ fragment_ = new SchedulesListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
