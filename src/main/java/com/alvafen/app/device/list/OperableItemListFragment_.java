/*
 * Wires OperableItemListFragment into the Android lifecycle. onCreate reads the filter argument
 * and looks up the beans before the superclass body runs, and onViewCreated binds the list and
 * empty views and then calls afterViews. Several inherited methods are moved between threads:
 * updateListView, refreshList and scrollList run on the main thread, the last one after 500 ms,
 * and the seven-argument populate runs on a background task. A refresh therefore goes main thread,
 * then background for populate, then main thread again for any scroll and list update. Instances
 * come from builder(), which carries the filter into the arguments.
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
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.domain.Item;

import java.util.Collection;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Injecting subclass of OperableItemListFragment: the filter argument, beans, the layout and its
 * views, and the thread hopping of the annotated methods. Create instances through builder().
 */
public final class OperableItemListFragment_ extends OperableItemListFragment implements HasViews, OnViewChangedListener {

    /**
     * Bundle key written by the builder's filter() and read by injectFragmentArguments_, so both
     * sides of the argument Bundle agree.
     */
    public static final String FILTER_ARG = "filter";
    /**
     * This fragment registers itself here during init_; notifyViewChanged in onViewCreated then
     * calls back onViewChanged once the view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view of the fragment: null before onCreateView and after onDestroyView, when
     * internalFindViewById returns null.
     */
    private View contentView_;

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this instance's, so the registration inside
        // init_ lands on onViewChangedNotifier_; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate, so filter and the beans are already set when the
        // Kotlin onCreate and the later lifecycle callbacks use them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        session = AviOnSession_.getInstance_(getActivity());
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity());
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        favoriteManager = FavoriteManager_.getInstance_(getActivity());
        membersRunner = MembersRunner_.getInstance_(getActivity());
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Without arguments or without this key, filter keeps its declared default, DEVICES.
            // Example: builder().filter(DashboardFilter.SCENES) stores SCENES here, so
            // getOperableItems lists the location's scenes and the add button creates a scene.
            if (args_.containsKey(FILTER_ARG)) {
                filter = ((DashboardFilter) args_.getSerializable(FILTER_ARG));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is kept; otherwise the layout is inflated with attachToRoot
        // false, since the fragment manager adds the returned view to container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.list_operable_items, container, false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass so the view is in place; the notifier calls onViewChanged,
        // which binds the views and builds the adapter.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root makes later view lookups return null instead of views of the destroyed
        // hierarchy.
        contentView_ = null;
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both views are bound before afterViews, which sets up recyclerView and writes the empty
        // text into emptyView.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.list));
        emptyView = ((TextView) hasViews.internalFindViewById(R.id.empty));
        afterViews();
    }

    @Override
    public void updateListView() {
        // Moves the inherited body onto the main thread, so the background populate task and other
        // callers off the main thread may call it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemListFragment_.super.updateListView();
            }
        }, 0L);
    }

    @Override
    public void refreshList() {
        // On the main thread the Kotlin body calls populate(0L, false); its seven-argument call
        // then leaves for the background task below.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemListFragment_.super.refreshList();
            }
        }, 0L);
    }

    @Override
    protected void populate(final String tag, final long aviId, final Collection<? extends Item> items, final AviOnListAdapter adapter, final RecyclerView recyclerView, final boolean hasHeaders, final boolean checkFavorites) {
        // The inherited fill runs on a background task; any Throwable goes to the default uncaught
        // exception handler rather than being dropped inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OperableItemListFragment_.super.populate(tag, aviId, items, adapter, recyclerView, hasHeaders, checkFavorites);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void scrollList(final RecyclerView recyclerView, final int position) {
        // The inherited scroll runs on the main thread 500 ms after the call, so it can be
        // requested from the background populate task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OperableItemListFragment_.super.scrollList(recyclerView, position);
            }
        }, 500L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, OperableItemListFragment> {

        @Override
        public OperableItemListFragment build() {
            // The injecting subclass is created so that onCreate reads the arguments set here.
            OperableItemListFragment_ fragment_ = new OperableItemListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ filter(DashboardFilter filter) {
            // Stored as Serializable under FILTER_ARG; injectFragmentArguments_ casts it back to
            // DashboardFilter.
            args.putSerializable(FILTER_ARG, filter);
            return this;
        }
    }
}
