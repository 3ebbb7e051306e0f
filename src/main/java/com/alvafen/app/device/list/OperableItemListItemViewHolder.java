/*
 * Binds one controllable item (device, group or scene) to a list row and keeps the row in step
 * with that item. showItem moves the state observer to the new item, precomputes the name text and
 * calls updateView. updateView also runs on item state changes and on bus events for BLE data,
 * connection, sorting, firmware and targeted redraws. Most of the row is built in a runnable
 * posted to a handler, while the firmware alert icons are set directly on the calling thread.
 * Input flows the other way: dragging the dimmer dims the item and sends local broadcasts, the
 * arrow opens settings, and the scene buttons start or stop the scene.
 */
package com.alvafen.app.device.list;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import androidx.core.text.PrecomputedTextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.list.ViewHolder;
import com.alvafen.app.component.RoundedImageViewWithShadow_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_;
import com.alvafen.bus.AvailableFirmwareEvent;
import com.alvafen.bus.AviOnBleDataEvent;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.OTALaunchEvent;
import com.alvafen.bus.SafeModeActionUnavailableEvent;
import com.alvafen.bus.SortItemsEvent;
import com.alvafen.bus.UpdateItemViewEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemStateObservable;
import com.alvafen.domain.ItemStateObserver;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.FontUtils;
import com.alvafen.util.MultipleStateSeekBar;
import com.alvafen.util.PictureMapper;
import com.alvafen.util.ViewUtils;

/**
 * The bound item lives in operableItem, and every listener reads that field when it fires, so a
 * recycled row always acts on the item bound last.
 */
public class OperableItemListItemViewHolder extends ViewHolder<OperableItem> implements ItemStateObserver,  Subscriber {

    /**
     * The broadcast action for live dim changes; the two extras below carry the new 0–255 level as
     * an int and the item's avi id.
     */
    public static String BROADCAST_ACTION_DIM                       = "com.alvafen.app.device.list.DeviceListItem.DIM";
    public static String BROADCAST_ACTION_DIM_EXTRA                 = "com.alvafen.app.device.list.DeviceListItem.DIM_CHANGE";
    public static String BROADCAST_ACTION_DIM_EXTRA_ID              = "com.alvafen.app.device.list.DeviceListItem.ID";
	private static String TAG = OperableItemListItemViewHolder.class.getSimpleName();
	private EventManager      eventManager            = new EventManager();
	private OperableItem      operableItem;
    /**
     * Set from SortItemsEvent; while true, every row shows the overlay and drag handle, not only
     * the item being sorted.
     */
    private boolean     onSortMode      = false;
    /**
     * Level already broadcast during the current drag, or -1 when nothing was sent;
     * onStopTrackingTouch compares against it to avoid sending the same value twice.
     */
    private int         lastDimSent     = -1;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the holder; updateView
     * and updateLastSeenView post their UI work through it.
     */
    private final Handler               uiThreadHandler = new Handler();
    private Typeface                    customFont;
    private Typeface                    mediumFont;

    private View mBgLayout;
    private TextView         imageTag;
    private ImageView        imageTagProgressShadow;
    private TextView         tagLabel;
    private AppCompatTextView      mLabel;
    private TextView         mScheduleLabel;
    private ImageView        mCountdownOnOffImage;
    private View mOnOffLedLight;
    private MultipleStateSeekBar mDimmer;
    private View onOffButtons;
    private TextView         offButton, onButton;
    private ProgressBar      mProgressBar;
    private RoundedImageViewWithShadow_ mThumbnailWithShadow;
    private ImageView        mAlertIcon, mDFUAlertIcon;
    private View     mHandlerView;
    private View       mOverView;
    private TextView         mTextProgress;
    private ImageView    mTextProgressShadow;
    private LinearLayout arrowView;
    private ImageView arrow;
    private ViewGroup container;



    /**
     * Text metrics taken from mLabel once; namePrecomputed must be built with them to be accepted
     * by setPrecomputedText.
     */
    private PrecomputedTextCompat.Params paramsForName;
    private PrecomputedTextCompat namePrecomputed;

    private PermissionsManager permissionsManager;

	public OperableItemListItemViewHolder(View view, AviOnListAdapter adapter) {
		super(view, adapter);
		eventManager.register(this);
		// The row takes bus events while it is in a window, so a row the list let go is released.
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				eventManager.register(OperableItemListItemViewHolder.this);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				eventManager.unregister(OperableItemListItemViewHolder.this);
			}
		});
        // Permission checks gate live group dimming, the enabled state of the dimmer, the dim
        // percentage text and the firmware upgrade icons.
        this.permissionsManager = PermissionsManager_.getInstance_(view.getContext());


		mBgLayout = view.findViewById(R.id.bg_layout);
		imageTag = (TextView) view.findViewById(R.id.item_text_tag);
        imageTagProgressShadow = (ImageView) view.findViewById(R.id.item_text_tag_shadow);
		tagLabel = (TextView) view.findViewById(R.id.item_tag_label);
		mLabel = (AppCompatTextView) view.findViewById(R.id.item_device_label);
        mScheduleLabel = (TextView) view.findViewById(R.id.item_schedule);
		mCountdownOnOffImage = (ImageView) view.findViewById(R.id.countdown_on_off_image);
		mOnOffLedLight = view.findViewById(R.id.item_led_light);
		mDimmer = (MultipleStateSeekBar) view.findViewById(R.id.item_dimming);
        onOffButtons = view.findViewById(R.id.on_off_buttons);
		offButton = (TextView) view.findViewById(R.id.button_off);
		onButton = (TextView) view.findViewById(R.id.button_on);

        mProgressBar = (ProgressBar) view.findViewById(R.id.item_device_image_progress);
        mThumbnailWithShadow = (RoundedImageViewWithShadow_) view.findViewById(R.id.item_device_thumbnail_with_shadow);
        mAlertIcon = (ImageView) view.findViewById(R.id.firmware_on_off_image);
        mDFUAlertIcon = (ImageView) view.findViewById(R.id.dfu_alert);

        mHandlerView = view.findViewById(R.id.handler_view);
        mOverView = view.findViewById(R.id.over_view);
        mTextProgress = (TextView) view.findViewById(R.id.item_text_progress);
        mTextProgressShadow = (ImageView) view.findViewById(R.id.item_text_progress_shadow);
        arrowView = (LinearLayout) view.findViewById(R.id.arrow_view);
        arrow = (ImageView) view.findViewById(R.id.arrow);
        container  = (ViewGroup) view.findViewById(R.id.container);


        customFont = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);
        mediumFont = FontUtils.getTypeface(FontUtils.Fonts.MEDIUM);

		FontUtils.applyFont(tagLabel, FontUtils.Fonts.MEDIUM, true);
        FontUtils.applyFont(mTextProgress, FontUtils.Fonts.MEDIUM);
        mLabel.setTypeface(customFont, Typeface.BOLD);
        mScheduleLabel.setTypeface(customFont, Typeface.BOLD);
        mTextProgress.setTypeface(mediumFont, Typeface.BOLD);


        // Read after the typeface is set on the line above, so the params include that typeface;
        // if they were read earlier, they would not match the TextView and setPrecomputedText
        // would throw.
        paramsForName = TextViewCompat.getTextMetricsParams(mLabel);

		if (mDimmer != null) {
			mDimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count, so the setProgress calls in updateView do not feed
					// back into dim commands.
					if (operableItem != null && operableItem.supportDim() && fromUser) {
						// A drag gives the whole group one level, so the mixed state is cleared
						// before redrawing.
						operableItem.setHasMixedDim(false);
						operableItem.dim(progress);
						// Live sending happens for non-group items only while the mesh is active,
						// and for groups only when the live-dim permission is granted. In every
						// other case lastDimSent stays -1 and the final value goes out on release.
						if ((AviOnApplication.getInstance().isMeshActive() && !Item.Tag.GROUP.equals(operableItem.getTypeTag())) ||
							(Item.Tag.GROUP.equals(operableItem.getTypeTag()) && permissionsManager.isGroupLiveDimAvailable())) {
							lastDimSent = progress;
							sendDimming(progress);
						}
						updateView();
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Example: a live drag ends at 128, lastDimSent is 128 and dim() is 128, so
					// nothing more is sent; without live sending lastDimSent is -1 and 128 is sent
					// once here.
					if (operableItem != null && operableItem.getOperations() != null && operableItem.getOperations().hasDim() && lastDimSent != operableItem.dim()) {
						sendDimming(operableItem.dim());
					}
					// Reset so the next drag starts with no value recorded.
					lastDimSent = -1;
				}
			});
			// Dim levels use a 0–255 scale; updateView uses 255 as its full-on default, and the
			// percentage text converts from this range.
			mDimmer.setMax(255);
		}

        if (mAlertIcon != null) {
            // Both alert icons post the same launch event with the currently bound item;
            // updateView decides which one is visible.
            mAlertIcon.setOnClickListener(view1 -> eventManager.post(new OTALaunchEvent(operableItem)));
        }

        if (mDFUAlertIcon != null) {
            mDFUAlertIcon.setOnClickListener(view1 -> eventManager.post(new OTALaunchEvent(operableItem)));
        }

        if (arrowView != null) {
            arrowView.setOnClickListener(view1 -> {
                // In safe mode, a notice event is posted and the settings screen does not open.
                if(AviOnApplication.getInstance().getBLEService() != null && AviOnApplication.getInstance().getBLEService().isOnSafeMode()) {
                    eventManager.post(new SafeModeActionUnavailableEvent());
                } else if (operableItem != null) {

                    OperableItemSettingsActivity_
                    .intent(itemView.getContext())
                    .locator(operableItem.getLocator()).start();
                }
            });
        }

        if (offButton != null && onButton != null) {
            // These buttons become visible only in updateView's branch for items that are neither
            // DEVICE nor GROUP, and both handlers cast the bound item to Scene.
            offButton.setOnClickListener(view1 -> {
                if (AviOnApplication.getInstance().getBLEService() != null)
                    AviOnApplication.getInstance().getBLEService().stopScene((Scene) operableItem);
            });
            onButton.setOnClickListener(view1 -> {
                if (AviOnApplication.getInstance().getBLEService() != null)
                    AviOnApplication.getInstance().getBLEService().startScene((Scene) operableItem);
            });
        }

        // Setting a listener makes the overlay clickable, so while it is shown in sort mode it
        // takes the taps aimed at the controls under it.
        mOverView.setOnClickListener(view1 -> {

        });


        //Tag view to see last seen value for test accounts
        if (User.getInstance().getCredentials() != null && User.getInstance().getCredentials().isAviOnTestAccount()) {
            // This runnable reschedules itself every second while the row is attached to a window,
            // whether or not an item is bound. The refresh is skipped unless a DEVICE is bound
            // with a raw last-seen above 0.
            final Handler uiHandler = new Handler();
            // Holds both conditions before touching the label, so an unbound row or a non-device
            // item only reschedules.
            final Runnable lastSeenTick = new Runnable() {
                @Override
                public void run() {
                    if (operableItem != null && Item.Tag.DEVICE.equals(operableItem.getTypeTag()))
                        if (operableItem.getLastSeenRaw() > 0)
                            updateLastSeenView();
                    uiHandler.postDelayed(this, 1000); //1 second interval
                }
            };
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Any pending tick is removed first, so attaching twice never runs two chains
                    // of this runnable at once.
                    uiHandler.removeCallbacks(lastSeenTick);
                    uiHandler.postDelayed(lastSeenTick, 1000);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    uiHandler.removeCallbacks(lastSeenTick);
                }
            });
            // A view that is already attached gets no attach callback, so the chain has to start
            // here.
            if (view.isAttachedToWindow()) {
                uiHandler.postDelayed(lastSeenTick, 1000);
            }
        }
	}

    /**
     * Needs a bound item; it must run before updateView, because the posted runnable reads
     * namePrecomputed rather than the item's name.
     */
    private void prepareValuesForUpdate() {
        //Precompute the name text
        namePrecomputed = PrecomputedTextCompat.create(operableItem.getName(), paramsForName);
    }

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process get the
	 * level.
	 */
	private void sendDimming(int progress) {
        Intent intent   = new Intent(BROADCAST_ACTION_DIM);
        intent.putExtra(BROADCAST_ACTION_DIM_EXTRA, progress);
        intent.putExtra(BROADCAST_ACTION_DIM_EXTRA_ID, operableItem.getAviId());

        // Broadcast the dim change locally
        LocalBroadcastManager.getInstance(itemView.getContext()).sendBroadcast(intent);
    }

    /**
     * Only test accounts see the last-seen text; for everyone else the label stays as updateView
     * left it, which is invisible for devices.
     */
    private void setLastSeenLabel() {
        try {
            if (User.getInstance().getCredentials() != null && User.getInstance().getCredentials().isAviOnTestAccount()) {
                tagLabel.setVisibility(View.VISIBLE);
                tagLabel.setText(operableItem.getLastSeen());
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG,"Error updating tag view: " + e.getMessage());
        }
    }



    @Override
    public OperableItem getItem() {
        return operableItem;
    }

    /**
     * The old item's observer is removed first, so a recycled row is no longer redrawn by the item
     * it showed before.
     */
    @Override
    public void showItem(OperableItem item) {
        if(operableItem != null) operableItem.removeStateObserver(this);
        operableItem = item;
        operableItem.addStateObserver(this);
        prepareValuesForUpdate();
        updateView();
    }

    /**
     * Compares against the bound item's id, so this expects showItem to have run; events for other
     * items are ignored.
     */
    public void onEventMainThread(UpdateItemViewEvent updateItemViewEvent) {
        if(updateItemViewEvent.getId() == operableItem.getAviId()) {
            updateView();
        }
    }

    public void onEventMainThread(SortItemsEvent onSortItem) {
        onSortMode = onSortItem.isOnSortMode();
        updateView();
    }

    /**
     * Any connection change redraws the row, because the OTA icons and group mixed state depend on
     * BLE service state and reachability.
     */
    public void onEventMainThread(ConnectionEvent connectionEvent) {
        AviOnLogger.i(TAG,"ConnectionEvent received, state: "+connectionEvent.isConnected());
        updateView();
    }

    /**
     * The mixed-values look applies only to groups that are reachable and whose members report
     * different dim levels; any failure is recorded and logged, and the dimmer is left as it was.
     */
    private void updateGroupStatus() {
        try {
            mDimmer.setMixedValuesState(
                    Item.Tag.GROUP.equals(operableItem.getTypeTag()) && AviOnApplication.getInstance().canReachRab() && getItem().hasMixedDim());
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating operableitem GroupStatus: " +e.getMessage()));
            AviOnLogger.e(TAG,"Error updating GroupStatus view: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only DEVICE items show last-seen; the label update is posted to the handler.
     */
    private void updateLastSeenView() {
        if(operableItem != null && Item.Tag.DEVICE.equals(operableItem.getTypeTag()))
            uiThreadHandler.post(this::setLastSeenLabel);
    }

    private void updateView() {
        if(operableItem != null) {
            // Scenes always count as on, and a group with mixed dim counts as on even when isOn()
            // is false. This is computed before posting, so the runnable uses the state from call
            // time.
            boolean isOn = Item.Tag.SCENE.equals(operableItem.getTypeTag()) ||
                    operableItem.isOn() || (Item.Tag.GROUP.equals(operableItem.getTypeTag()) && operableItem.hasMixedDim());
            uiThreadHandler.post(() ->
            {
                try {
                    AviOnLogger.v(TAG, "updating OperableItemListItemViewHolder: " + operableItem.getName() +" - PIC downloaded "+operableItem.isPictureDownloaded());

                    try {
                        // If namePrecomputed was built with params that no longer match mLabel,
                        // this throws, and the catch falls back to plain setText.
                        TextViewCompat.setPrecomputedText(mLabel, namePrecomputed);
                    } catch (Exception e) {
                        mLabel.setText(operableItem.getName());
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating precomputed name: " +e.getMessage()));
                        AviOnLogger.e(TAG, "Error updating precomputed name: " + e.getMessage());
                        e.printStackTrace();
                    }

                    try {
                        PictureMapper.setImage(operableItem.getTypeTag(),
                                mThumbnailWithShadow.getImageView(), mProgressBar,
                                operableItem.getPicture(), operableItem.getPictureLastUpdate(), !isOn);
                    } catch (Exception e) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating image: " + e.getMessage()));
                        AviOnLogger.e(TAG, "Error updating image: " + e.getMessage());
                        e.printStackTrace();
                    }

                    try {
                        // Every tag view is reset first, so a recycled row does not keep the tag
                        // layout of the item it showed before.
                        tagLabel.setSelected(isOn);
                        tagLabel.setVisibility(View.INVISIBLE);
                        imageTag.setVisibility(View.INVISIBLE);
                        imageTagProgressShadow.setVisibility(View.INVISIBLE);
                        onOffButtons.setVisibility(View.GONE);
                        if (Item.Tag.DEVICE.equals(operableItem.getTypeTag())) {
                            setLastSeenLabel();
                        } else if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
                            tagLabel.setVisibility(View.VISIBLE);
                            tagLabel.setText(R.string.group_caps);
                        } else {
                            // Items that are neither DEVICE nor GROUP take this branch. A custom
                            // picture gets 5dp margins, no letter spacing and a shadow; without
                            // one the tag uses 15dp margins and 0.1 letter spacing.
                            boolean hasCustomImage = operableItem.getPicture() != null;
                            tagLabel.setVisibility(View.INVISIBLE);
                            imageTag.setVisibility(View.VISIBLE);
                            imageTag.setText(R.string.scene_caps);
                            imageTag.setTextColor(hasCustomImage ?
                                    getContentView().getResources().getColor(R.color.image_tag_with_image, AviOnApplication.getInstance().getTheme()) :
                                    getContentView().getResources().getColor(R.color.image_tag_no_image, AviOnApplication.getInstance().getTheme()));

                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageTag.getLayoutParams();
                            int margin = hasCustomImage ? ViewUtils.dpToPixels(AviOnApplication.getInstance(), 5) : ViewUtils.dpToPixels(AviOnApplication.getInstance(), 15);

                            params.setMargins(margin, margin, margin, margin);

                            imageTag.setLayoutParams(params);
                            imageTag.setLetterSpacing(hasCustomImage ? .0f : .1f);
                            imageTagProgressShadow.setVisibility(hasCustomImage ? View.VISIBLE : View.INVISIBLE);
                            onOffButtons.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating tag viewholder: " + e.getMessage()));
                        AviOnLogger.e(TAG, "Error updating tag view: " + e.getMessage());
                        e.printStackTrace();
                    }

                    try {
                        if (operableItem.supportDim()) {
                            if (isOn) {
                                // On with no current and no remembered level shows full 255;
                                // otherwise the current level wins, then the remembered one.
                                // Example: dim 0 and last value 180 shows 180.
                                if (operableItem.dim() == 0 && operableItem.dimLastValue() == 0)
                                    mDimmer.setProgress(255);
                                else if (operableItem.dim()!=0)
                                    mDimmer.setProgress(operableItem.dim());
                                else
                                    mDimmer.setProgress(operableItem.dimLastValue());
                            } else {
                                mDimmer.setProgress(0);
                            }

                        }

                        // Dimmable items show the slider and non-dimmable ones the LED light; the
                        // scene check below runs last and hides both for scenes.
                        if (operableItem.supportDim()) {
                            mOnOffLedLight.setVisibility(View.GONE);
                            mDimmer.setVisibility(View.VISIBLE);
                        } else if(!Item.Tag.SCENE.equals(operableItem.getTypeTag())){
                            mOnOffLedLight.setVisibility(View.VISIBLE);
                            mDimmer.setVisibility(View.GONE);
                        }

                        if(Item.Tag.SCENE.equals(operableItem.getTypeTag())) {
                            mOnOffLedLight.setVisibility(View.GONE);
                            mDimmer.setVisibility(View.GONE);
                        }


                        // Without control permission the slider still shows the level but cannot
                        // be dragged.
                        mDimmer.setEnabled(permissionsManager.isControlAvailable(operableItem));

                    } catch (Exception e) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating powerdim viewholder: " + e.getMessage()));
                        AviOnLogger.e(TAG, "Error updating powerdim view: " + e.getMessage());
                        e.printStackTrace();
                    }

                    try {
                        mBgLayout.setSelected(isOn);
                        mLabel.setSelected(isOn);
                        mScheduleLabel.setSelected(isOn);
                        mOnOffLedLight.setSelected(isOn);
                        mThumbnailWithShadow.setHasShadow(!isOn);
                        arrow.setSelected(isOn);

                        if(operableItem.hasActiveSchedule())
                            mScheduleLabel.setText(operableItem.getNextScheduleAction());
                        else
                            mScheduleLabel.setText(R.string.no_schedule);


                        mCountdownOnOffImage.setSelected(isOn);
                        if (operableItem.isActiveCountdown()) {
                            mCountdownOnOffImage.setVisibility(View.VISIBLE);
                        } else {
                            mCountdownOnOffImage.setVisibility(View.GONE);
                        }
                        mAlertIcon.setSelected(isOn);

                        // The overlay and handle show for all rows in sort mode or just for the
                        // row being dragged; the handle is registered with the base class for drag
                        // start.
                        if (onSortMode || operableItem.isBeingSorted()) {
                            mOverView.setVisibility(View.VISIBLE);
                            mHandlerView.setVisibility(View.VISIBLE);
                            setDragHandleView(mHandlerView);
                        } else {
                            mOverView.setVisibility(View.GONE);
                            mHandlerView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating misc viewholder: " + e.getMessage()));
                        AviOnLogger.e(TAG, "Error updating misc view: " + e.getMessage());
                        e.printStackTrace();
                    }

                    try {
                        // Cleared first so the level text never carries over from another item or
                        // state.
                        mTextProgress.setVisibility(View.GONE);
                        mTextProgress.setText("");
                        mTextProgressShadow.setVisibility(View.GONE);
                        // Reads the progress set earlier in this same runnable, so this block must
                        // stay after the dimmer block. An off item (progress 0) and a mixed group
                        // show no percentage.
                        if (mDimmer != null &&
                                permissionsManager.isVisibleDimLevelAvailable() &&
                                !Item.Tag.SCENE.equals(operableItem.getTypeTag())
                                && operableItem.supportDim() && !operableItem.hasMixedDim() && mDimmer.getProgress() != 0) {


                            mTextProgress.setVisibility(View.VISIBLE);
                            mTextProgress.setText(AviOnApplication.getInstance().getResources().getString(R.string.dim_level_value, OperableItem.getPercentDimFromFullValue(mDimmer.getProgress())));
                            mTextProgressShadow.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating progress viewholder: " +e.getMessage()));
                        AviOnLogger.e(TAG, "Error updating progress view: " + e.getMessage());
                        e.printStackTrace();
                    }

                    // Runs last so the mixed-values look overrides the single progress value set
                    // above.
                    updateGroupStatus();
                } catch (Exception e) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating operableitem viewholder: " +e.getMessage()));
                    AviOnLogger.e(TAG, "Error updating main view: " + e.getMessage());
                    e.printStackTrace();
                }
            });

            try {

                // Both icons are hidden first, so only the helper calls below can make one
                // visible.
                mAlertIcon.setVisibility(View.INVISIBLE);
                mDFUAlertIcon.setVisibility(View.INVISIBLE);

                // The cast to Device holds because the type tag is checked first. Devices already
                // in DFU status skip the normal alert, and both icons stay hidden in safe mode or
                // without a BLE service.
                if (AviOnApplication.getInstance().getBLEService() != null && !AviOnApplication.getInstance().getBLEService().isOnSafeMode() && Item.Tag.DEVICE.equals(operableItem.getTypeTag())
                        && !((Device) operableItem).getHardwareDescriptor().isOnDFUStatus())
                    OTAHelper.showAlertIcon(((Device) operableItem).getHardwareDescriptor(), mAlertIcon, container, mDFUAlertIcon, permissionsManager.isDeviceUpgradingAvailable());
                else
                    mAlertIcon.setVisibility(View.INVISIBLE);

                // The DFU icon is decided for every device in this state, whether or not it is in
                // DFU status.
                if (AviOnApplication.getInstance().getBLEService() != null && !AviOnApplication.getInstance().getBLEService().isOnSafeMode() && Item.Tag.DEVICE.equals(operableItem.getTypeTag()))
                    OTAHelper.showDFUAlertIcon(((Device) operableItem).getHardwareDescriptor(), mDFUAlertIcon, mAlertIcon , permissionsManager.isDeviceUpgradingAvailable());
                else
                    mDFUAlertIcon.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Error updating operableitem OTA icons: " +e.getMessage()));
                AviOnLogger.e(TAG, "Error updating OTA view: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the observed item on any state change; updateView does the rest of the work,
     * including the thread hop.
     */
    @Override
    public void onStateChanged(ItemStateObservable observable) {
        updateView();
    }

    /**
     * Redraws only when the BLE target matches the bound item's avi id; like the other filtered
     * events, it expects an item to be bound.
     */
    public void onEventMainThread(AviOnBleDataEvent aviOnBleDataEvent) {
        if(aviOnBleDataEvent.getBleTarget() == operableItem.getAviId()) {
            updateView();
        }
    }

    /**
     * Not filtered by item: every bound row rebuilds its name text and redraws, which refreshes
     * the firmware alert icons.
     */
    public void onEventMainThread(AvailableFirmwareEvent event) {
        prepareValuesForUpdate();
        updateView();
    }

}
