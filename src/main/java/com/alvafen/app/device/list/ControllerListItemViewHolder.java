/*
 * Binds one list row to a Controller or a Rab and keeps it current. showItem moves the state
 * observer from the old item to the new one and calls updateView, which posts a redraw to a
 * Handler; the redraw reads mItem when it runs, so a redraw queued before a rebind shows the newer
 * item. Item state changes, firmware and connection events, and BLE data aimed at this item all
 * lead to updateView. For test accounts a one-second task refreshes the last-seen label while the
 * row is in a window. Controller rows describe what the controller drives and show firmware
 * alerts, while Rab rows show network status.
 */
package com.alvafen.app.device.list;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.list.ViewHolder;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.bus.AvailableFirmwareEvent;
import com.alvafen.bus.AviOnBleDataEvent;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.OTALaunchEvent;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemStateObservable;
import com.alvafen.domain.ItemStateObserver;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.RemoteStatus;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.PictureMapper;
import com.google.common.base.Optional;

public class ControllerListItemViewHolder extends ViewHolder<Item> implements ItemStateObserver, Subscriber {

    private static String TAG = ControllerListItemViewHolder.class.getSimpleName();

    private Item mItem;
    private EventManager eventManager = new EventManager();
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the holder;
     * updateView and updateLastSeenView post every view change through it.
     */
    private final Handler uiThreadHandler = new Handler();
    private View mViewItem;
    private TextView mLabel;
    private TextView mOperableItemLabel;
    private ProgressBar mProgressBar;
    private ImageView mThumbnail;
    private ImageView mAlertIcon;
    private ImageView mDFUAlertIcon;
    private View mThumbnailContainer;
    private TextView lastSeenTv;
    private ViewGroup container;
    private PermissionsManager permissionsManager;
    private AviOnSession aviOnSession;

    public ControllerListItemViewHolder(View itemView, AviOnListAdapter listAdapter) {
        super(itemView, listAdapter);
        // The holder registers for bus events as soon as it is created, because the
        // onEventMainThread methods depend on that. It takes them while it is in a window, so a
        // row the list let go is released.
        eventManager.register(this);
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                eventManager.register(ControllerListItemViewHolder.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                eventManager.unregister(ControllerListItemViewHolder.this);
            }
        });
        mViewItem = itemView;
        mLabel = itemView.findViewById(R.id.item_device_label);
        mOperableItemLabel = itemView.findViewById(R.id.item_operable_item);
        mProgressBar = itemView.findViewById(R.id.item_device_image_progress);
        mThumbnail = itemView.findViewById(R.id.item_device_thumbnail);
        mAlertIcon = itemView.findViewById(R.id.firmware_on_off_image);
        mDFUAlertIcon = itemView.findViewById(R.id.dfu_alert);
        mThumbnailContainer = itemView.findViewById(R.id.image_container);
        lastSeenTv = itemView.findViewById(R.id.item_last_seen);
        container = itemView.findViewById(R.id.list_layout);
        if (mAlertIcon != null) {
            // Both alert icons post the same OTALaunchEvent, and mItem is read at click time, so
            // the event carries whatever item the row holds then, which is null before showItem.
            mAlertIcon.setOnClickListener(v -> eventManager.post(new OTALaunchEvent(mItem)));
        }
        if (mDFUAlertIcon != null) {
            mDFUAlertIcon.setOnClickListener(v -> eventManager.post(new OTALaunchEvent(mItem)));
        }
        permissionsManager = PermissionsManager_.getInstance_(itemView.getContext());
        aviOnSession = AviOnSession_.getInstance_(itemView.getContext());
        // The account is checked once here: the last-seen timer exists only for holders built
        // while a test account is signed in, though setLastSeenLabel checks again on each redraw.
        if (User.getInstance().getCredentials().isAviOnTestAccount()) {
            // Like uiThreadHandler, this handler uses the constructing thread's looper; it runs
            // only the last-seen tick.
            Handler handler = new Handler();
            Runnable lastSeenTick = new Runnable() {
                @Override
                public void run() {
                    // Items with no last-seen value (raw value 0 or less) are skipped, but the
                    // task still reposts itself below.
                    if (mItem != null && mItem.getLastSeenRaw() > 0) {
                        updateLastSeenView();
                    }
                    // The task reposts itself, so the refresh keeps repeating while the row is
                    // attached to a window.
                    handler.postDelayed(this, 1000);
                }
            };
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Removing first keeps a single tick task in the queue even if the row is
                    // attached again without a detach in between.
                    handler.removeCallbacks(lastSeenTick);
                    handler.postDelayed(lastSeenTick, 1000);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Removing the pending tick ends the self-reposting loop until the next attach
                    // starts it again.
                    handler.removeCallbacks(lastSeenTick);
                }
            });
            // The attach listener fires only on later attaches, so a row already in a window
            // starts its tick here.
            if (itemView.isAttachedToWindow()) {
                handler.postDelayed(lastSeenTick, 1000);
            }
        }
    }

    /**
     * Shows mItem's formatted last-seen text for test accounts and uses GONE otherwise, so the
     * label takes no space; callers check that mItem is not null first.
     */
    private void setLastSeenLabel() {
        if (User.getInstance().getCredentials() != null
                && User.getInstance().getCredentials().isAviOnTestAccount()) {
            lastSeenTv.setVisibility(View.VISIBLE);
            lastSeenTv.setText(mItem.getLastSeen());
        } else {
            lastSeenTv.setVisibility(View.GONE);
        }
    }

    private void updateLastSeenView() {
        if (mItem != null) {
            // Posting, rather than setting the text directly, sends the change through the same
            // handler that updateView uses.
            uiThreadHandler.post(this::setLastSeenLabel);
        }
    }

    /**
     * The alert icons depend on firmware state, so a firmware event redraws the row whichever item
     * it names.
     */
    public void onEventMainThread(AvailableFirmwareEvent event) {
        updateView();
    }

    @Override
    public void onStateChanged(ItemStateObservable itemStateObservable) {
        updateView();
    }

    /**
     * Does nothing until showItem has bound an item.
     */
    public void updateView() {
        if (mItem != null) {
            uiThreadHandler.post(() -> {
                // mItem is read here, when the task runs, not when the task was posted.
                AviOnLogger.v(TAG, "updating ControllerListItemViewHolder: " + mItem.getName() + " - PIC downloaded " + mItem.isPictureDownloaded());
                mLabel.setText(mItem.getName());
                mLabel.setSelected(true);
                setLastSeenLabel();

                PictureMapper.setImage(null, mThumbnail, mProgressBar, mItem.getPicture(), mItem.getPictureLastUpdate());

                StyleSpan regularSpan = new StyleSpan(Typeface.NORMAL);
                // Every item that is not a Controller is drawn as a Rab in the else branch.
                if (mItem instanceof Controller) {
                    Controller controller = (Controller) mItem;
                    // Default label: the name of the controller's operable item, or an empty
                    // string when it has none.
                    boolean hasOperableItems = controller.hasOperableItem();
                    String operableItemName = hasOperableItems
                            ? controller.getOperableItem().getName()
                            : "";

                    // Scene controllers are described by their controlled actions. With one
                    // action, or in preset mode, the label names the target of the first action as
                    // found in the current location, and keeps the default name if the lookup
                    // finds nothing. With three actions outside preset mode, it shows the
                    // several-devices text.
                    if (ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controller.getControllerConfiguration().getType())) {
                        hasOperableItems = !controller.getControlledActions().isEmpty();
                        if (controller.getControlledActions().size() == 1
                                || controller.getControllerConfiguration().isPresetMode()) {
                            // Preset mode can reach this point with no actions, so the iterator is
                            // checked before next().
                            if (controller.getControlledActions().iterator().hasNext()) {
                                ControlledAction controlledAction =
                                        (ControlledAction) controller.getControlledActions().iterator().next();

                                Optional<?> operableItem = aviOnSession
                                        .getCurrentLocation()
                                        .findAllOperableItem(controlledAction.getTarget());
                                if (operableItem.isPresent()) {
                                    operableItemName = ((OperableItem) operableItem.get()).getName();
                                }
                            }
                        } else if (controller.getControlledActions().size() > 1) {
                            operableItemName = AviOnApplication.getInstance().getString(R.string.several_devices);
                        }
                    }

                    // The selected state marks the row as associated, and the same flag chooses
                    // which label text follows.
                    mViewItem.setSelected(hasOperableItems);
                    if (hasOperableItems) {
                        String text = AviOnApplication.getInstance().getString(R.string.controls_device, operableItemName);
                        SpannableStringBuilder str = new SpannableStringBuilder(text);

                        // The normal-typeface span runs from the first occurrence of the target
                        // name to the end of the text, so any text before the name keeps the
                        // label's own style.
                        int indexOfTargetItem = text.indexOf(operableItemName);
                        str.setSpan(regularSpan, indexOfTargetItem, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        mOperableItemLabel.setText(str);
                        mThumbnailContainer.setAlpha(1f);
                    } else {
                        String text = AviOnApplication.getInstance().getString(R.string.tap_to_associate);
                        SpannableStringBuilder str = new SpannableStringBuilder(text);
                        str.setSpan(regularSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        mOperableItemLabel.setText(str);
                        // Unassociated controllers are dimmed to 40% opacity, but only when they
                        // have a picture.
                        if (controller.getPicture() != null) {
                            mThumbnailContainer.setAlpha(.4f);
                        }
                    }
                    //show firmware alerts only when firmware update availability
                    mAlertIcon.setSelected(true);
                    // Three cases. In BLE safe mode both icons are hidden. In DFU status outside
                    // safe mode, the regular icon is hidden and OTAHelper decides the DFU icon.
                    // Otherwise OTAHelper decides the regular icon and the DFU icon is hidden.
                    if ((AviOnApplication.getInstance().getBLEService() != null && AviOnApplication.getInstance().getBLEService().isOnSafeMode())
                            || ((Controller) mItem).getHardwareDescriptor().isOnDFUStatus()) {
                        mAlertIcon.setVisibility(View.INVISIBLE);
                    } else {
                        OTAHelper.showAlertIcon(((Controller) mItem).getHardwareDescriptor(),
                                mAlertIcon, container, mDFUAlertIcon, permissionsManager.isControllerUpgradingAvailable());
                    }
                    if (!(AviOnApplication.getInstance().getBLEService() != null && AviOnApplication.getInstance().getBLEService().isOnSafeMode())
                            && ((Controller) mItem).getHardwareDescriptor().isOnDFUStatus()) {
                        OTAHelper.showDFUAlertIcon(((Controller) mItem).getHardwareDescriptor(),
                                mDFUAlertIcon, mAlertIcon, permissionsManager.isControllerUpgradingAvailable());
                    } else {
                        mDFUAlertIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    Rab rab = (Rab) mItem;
                    // For Rabs, being configured sets the selected state and the 40% dim (when a
                    // picture exists), the way association does for controllers.
                    boolean configured = rab.isConfigured();
                    mViewItem.setSelected(configured);
                    if (rab.getPicture() != null) {
                        mThumbnailContainer.setAlpha(configured ? 1f : .4f);
                    }
                    Context context = mOperableItemLabel.getContext();
                    // Online and offline each show the SSID when one is configured, and an
                    // Ethernet text otherwise. A Rab that is neither shows configuring or
                    // not-configured, depending on its remote status.
                    if (rab.isOnline()) {
                        mOperableItemLabel.setText(rab.hasSSIDConfigured()
                                ? context.getString(R.string.online_wifi, rab.getSsid())
                                : context.getString(R.string.online_ethernet));
                    } else if (rab.isOffline()) {
                        mOperableItemLabel.setText(rab.hasSSIDConfigured()
                                ? context.getString(R.string.offline_wifi, rab.getSsid())
                                : context.getString(R.string.offline_ethernet));
                    } else {
                        if (RemoteStatus.CONFIGURING.equals(rab.getHardwareDescriptor().getRemoteStatus())) {
                            mOperableItemLabel.setText(R.string.configuration_in_process);
                        } else {
                            mOperableItemLabel.setText(R.string.not_configured);
                        }
                    }
                    // Rab rows never show firmware alerts.
                    mAlertIcon.setVisibility(View.INVISIBLE);
                    mDFUAlertIcon.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public Item getItem() {
        return mItem;
    }

    public void onEventMainThread(ConnectionEvent event) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected());
        updateView();
    }

    @Override
    public void showItem(Item item) {
        // Detaching from the previous item stops it from redrawing this row once the row shows
        // another item; binding the same item again removes and re-adds the observer.
        Item current = mItem;
        if (current != null) {
            current.removeStateObserver(this);
        }
        mItem = item;
        mItem.addStateObserver(this);
        updateView();
    }

    public void onEventMainThread(AviOnBleDataEvent event) {
        // Only BLE data aimed at this item's aviId triggers a redraw.
        if (event.getBleTarget() == mItem.getAviId()) {
            updateView();
        }
    }

}
