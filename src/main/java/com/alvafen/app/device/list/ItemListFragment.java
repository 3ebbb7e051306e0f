package com.alvafen.app.device.list;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Item;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.api.UiThreadExecutor;

/**
 * Base of the dashboard's list screens: fills a list adapter with the location's items off the UI
 * thread and keeps the item that changed in view.
 */
@EFragment
public abstract class ItemListFragment extends Fragment implements Subscriber {

    @Bean
    protected AviOnSession session;
    @Bean
    protected OverlayDialogHelper overlayDialogHelper;
    @Bean
    protected PermissionsManager permissionsManager;

    protected EventManager eventManager = new EventManager();
    protected LinearLayoutManagerWithSmoothScroller linearLayoutManagerWithSmoothScroller;

    /**
     * Copies the items here (off the UI thread), then hands them to the adapter on the UI thread and
     * shows the list. An aviId other than 0 is the item that changed: the list scrolls to it.
     * hasHeaders tells that the adapter puts section headers above its rows, so the scroll position
     * of an item is its adapter position rather than its index. checkFavorites tells that the
     * items are the location's favourites, already in their order.
     */
    @Background
    protected void populate(final String tag, final long aviId, Collection<? extends Item> items, final AviOnListAdapter adapter,
                            final RecyclerView recyclerView, final boolean hasHeaders, final boolean checkFavorites) {
        final List<Item> list = new ArrayList<>(items);
        AviOnLogger.d(tag, "populate " + list.size() + " items" + (checkFavorites ? " (favorites)" : "") + ", changed: " + aviId);
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || adapter == null) {
                    return;
                }
                adapter.setItems(list);
                if (recyclerView != null && recyclerView.getAdapter() != adapter) {
                    recyclerView.setAdapter(adapter);
                }
                updateListView();
                if (aviId != 0L && recyclerView != null) {
                    int position = -1;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getAviId() == aviId) {
                            position = i;
                            break;
                        }
                    }
                    if (position >= 0 && hasHeaders) {
                        position = adapter.getAdapterPosition(position);
                    }
                    if (position >= 0) {
                        scrollList(recyclerView, position);
                    }
                }
            }
        }, 0L);
    }

    /**
     * Runs 500 ms later on the UI thread, once the rows are laid out.
     */
    @UiThread(delay = 500)
    protected void scrollList(RecyclerView recyclerView, int position) {
        if (recyclerView != null && position >= 0 && recyclerView.getAdapter() != null
                && position < recyclerView.getAdapter().getItemCount()) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    /**
     * Shows the list or its empty view, after the adapter has changed.
     */
    protected abstract void updateListView();

    /**
     * Rebuilds the list from the current location.
     */
    public abstract void refreshList();
}
