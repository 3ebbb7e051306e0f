/*
 * Turns builder calls into fragment arguments, turns those arguments back into the parent's
 * fields, and then wires up the parent's views and click handlers. The builder stores each value
 * under one of the key constants. onCreate, with this fragment's notifier installed, reads the
 * same keys into the parent's fields before the parent's onCreate runs. After onCreateView,
 * onViewCreated fires the notifier, so onViewChanged looks up every view field, attaches the click
 * listeners and finally calls afterViews. onDestroyView clears all those view fields, and four
 * overridden methods hand the parent's method to the main thread, each with a fixed delay.
 */
package com.alvafen.app.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of OverlayDialog: reads the fragment arguments, inflates
 * overlay_dialog_layout, binds the views and click handlers, calls afterViews, and runs the
 * UI-thread methods on the main thread (with their delays).
 */
public final class OverlayDialog_
    extends OverlayDialog
    implements HasViews, OnViewChangedListener
{
    /**
     * Bundle keys shared by the builder setters and injectFragmentArguments_. A key changed on
     * only one side would leave its field unset.
     */
    public final static String MESSAGE_ARG_ARG = "messageArg";
    public final static String TITLE_ARG_ARG = "titleArg";
    public final static String ACTION_PROGRESS_ARG_ARG = "actionProgressArg";
    public final static String ITEM_NAME_ARG = "itemName";
    public final static String TOTAL_ITEMS_ARG = "totalItems";
    public final static String DESCRIPTION_ARG_ARG = "descriptionArg";
    public final static String OVERLAY_TYPE_ARG = "overlayType";
    public final static String BLE_SAVING_PLEASE_WAIT_ARG = "bleSavingPleaseWait";
    public final static String IS_CANCELABLE_ARG = "isCancelable";
    /**
     * Root view from onCreateView. It is null outside the view's lifetime, so internalFindViewById
     * returns null then.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Start of the chained setup: set arguments on the builder, then call build().
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Runs inside onCreate while this fragment's notifier is current. The arguments are read here,
     * before super.onCreate, so the parent's onCreate already sees them.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Null before the view is created and after it is destroyed, so onViewChanged would bind
        // every field to null in that case.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    private void injectFragmentArguments_() {
        // getArguments() is null when the fragment was made without setArguments, for example by
        // calling new OverlayDialog_() directly; then every field keeps its own value.
        Bundle args_ = getArguments();
        if (args_!= null) {
            // Each field is written only when its key is present, so a value the builder never set
            // leaves the parent's field untouched. Example:
            // builder().titleArg("Saving").totalItems(3).build() sets titleArg to "Saving" and
            // totalItems to 3 and changes none of the others.
            if (args_.containsKey(MESSAGE_ARG_ARG)) {
                messageArg = args_.getString(MESSAGE_ARG_ARG);
            }
            if (args_.containsKey(TITLE_ARG_ARG)) {
                titleArg = args_.getString(TITLE_ARG_ARG);
            }
            if (args_.containsKey(ACTION_PROGRESS_ARG_ARG)) {
                actionProgressArg = args_.getString(ACTION_PROGRESS_ARG_ARG);
            }
            if (args_.containsKey(ITEM_NAME_ARG)) {
                itemName = args_.getString(ITEM_NAME_ARG);
            }
            if (args_.containsKey(TOTAL_ITEMS_ARG)) {
                // Read with getInt to match putInt in the builder's totalItems(int).
                totalItems = args_.getInt(TOTAL_ITEMS_ARG);
            }
            if (args_.containsKey(DESCRIPTION_ARG_ARG)) {
                descriptionArg = args_.getString(DESCRIPTION_ARG_ARG);
            }
            if (args_.containsKey(OVERLAY_TYPE_ARG)) {
                // The enum was stored with putSerializable, so it comes back as a Serializable and
                // must be cast to OverlayDialog.OverlayType.
                overlayType = (OverlayDialog.OverlayType) args_.getSerializable(OVERLAY_TYPE_ARG);
            }
            if (args_.containsKey(BLE_SAVING_PLEASE_WAIT_ARG)) {
                // getBoolean matches the builder's putBoolean; bleSavingPleaseWait and
                // isCancelable change only when their keys were set.
                bleSavingPleaseWait = args_.getBoolean(BLE_SAVING_PLEASE_WAIT_ARG);
            }
            if (args_.containsKey(IS_CANCELABLE_ARG)) {
                isCancelable = args_.getBoolean(IS_CANCELABLE_ARG);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current for init_ and the parent's onCreate, then
        // restores the previous one, so the listener registered in init_ belongs to this fragment
        // only.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view wins; overlay_dialog_layout is inflated only when the parent returns
        // null, with attachToRoot false because the fragment system attaches the view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.overlay_dialog_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the root and every bound view field once the view is destroyed. The fields stay
        // null until onViewChanged binds them again for the next view, so code that touches them
        // in between sees null.
        contentView_ = null;
        spinner = null;
        imgheader = null;
        configuring = null;
        image = null;
        progress = null;
        saving = null;
        title = null;
        message = null;
        optionDismissClaimButton = null;
        wakeUpText = null;
        wakeUpText2Lines = null;
        broken_controller = null;
        unclaim = null;
        discard = null;
        close = null;
        closeFull = null;
        unclaiming = null;
        retryButton = null;
        dismissOverlay = null;
        dismissButton = null;
        messageTitle = null;
        overlayClaimProgress = null;
        titleClaimProgressText = null;
        progressClaim = null;
        cancelClaimProgressButton = null;
        centerTitle = null;
        centerMessage = null;
        messageClaimProgressText = null;
        centerMessageClaimProgressText = null;
        legacyLayout = null;
        retryContainer = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is found in contentView_ through internalFindViewById; an id missing from the
        // layout leaves its field null instead of failing.
        spinner = hasViews.internalFindViewById(R.id.spinner);
        imgheader = hasViews.internalFindViewById(R.id.imgheader);
        configuring = hasViews.internalFindViewById(R.id.configuring);
        image = hasViews.internalFindViewById(R.id.image);
        progress = hasViews.internalFindViewById(R.id.progress);
        saving = hasViews.internalFindViewById(R.id.saving);
        title = hasViews.internalFindViewById(R.id.title);
        message = hasViews.internalFindViewById(R.id.message);
        optionDismissClaimButton = hasViews.internalFindViewById(R.id.option_dismiss_claim);
        wakeUpText = hasViews.internalFindViewById(R.id.wake_up_text);
        wakeUpText2Lines = hasViews.internalFindViewById(R.id.wake_up_text_2_lines);
        broken_controller = hasViews.internalFindViewById(R.id.broken_controller);
        unclaim = hasViews.internalFindViewById(R.id.unclaim);
        discard = hasViews.internalFindViewById(R.id.discard);
        close = hasViews.internalFindViewById(R.id.close);
        closeFull = hasViews.internalFindViewById(R.id.close_full);
        unclaiming = hasViews.internalFindViewById(R.id.unclaiming);
        retryButton = hasViews.internalFindViewById(R.id.retry);
        dismissOverlay = hasViews.internalFindViewById(R.id.dismiss_overlay);
        dismissButton = hasViews.internalFindViewById(R.id.dismiss_failed);
        messageTitle = hasViews.internalFindViewById(R.id.message_title);
        overlayClaimProgress = hasViews.internalFindViewById(R.id.overlay_claim_progress);
        titleClaimProgressText = hasViews.internalFindViewById(R.id.title_claim_progress);
        progressClaim = hasViews.internalFindViewById(R.id.progress_claim);
        cancelClaimProgressButton = hasViews.internalFindViewById(R.id.cancel_claim_progress);
        centerTitle = hasViews.internalFindViewById(R.id.center_title);
        centerMessage = hasViews.internalFindViewById(R.id.center_message);
        messageClaimProgressText = hasViews.internalFindViewById(R.id.message_claim_progress);
        centerMessageClaimProgressText = hasViews.internalFindViewById(R.id.center_message_claim_progress);
        legacyLayout = hasViews.internalFindViewById(R.id.legacy_layout);
        retryContainer = hasViews.internalFindViewById(R.id.retry_container);
        {
            // A listener is attached only when its view exists, so a layout without one of these
            // ids simply skips that handler. Each click calls the parent's matching handler, for
            // example R.id.close_full calls closeFull().
            View view = hasViews.internalFindViewById(R.id.broken_controller);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OverlayDialog_.this.broken_controller();
                    }
                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.close);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OverlayDialog_.this.close();
                    }
                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.close_full);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OverlayDialog_.this.closeFull();
                    }
                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.discard);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OverlayDialog_.this.discard();
                    }
                }
                );
            }
        }
        {
            // R.id.dismiss_failed is the same view held in dismissButton; its click goes to
            // dismiss_failed().
            View view = hasViews.internalFindViewById(R.id.dismiss_failed);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OverlayDialog_.this.dismiss_failed();
                    }
                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.dismiss_overlay);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OverlayDialog_.this.dismiss_overlay();
                    }
                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.retry);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OverlayDialog_.this.retry();
                    }
                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.unclaim);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OverlayDialog_.this.unclaim();
                    }
                }
                );
            }
        }
        // Called last, after every view field and click listener is in place, so afterViews can
        // rely on them.
        afterViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires the notifier filled during onCreate; this is what triggers onViewChanged and the
        // binding above.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void processCompleted(final int numberOfErrors) {
        // The parent's method runs on the main thread with no delay; numberOfErrors is final so
        // the runnable can capture it.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OverlayDialog_.super.processCompleted(numberOfErrors);
            }
        }
        , 0L);
    }

    @Override
    protected void processCompletedDelayed(final int numberOfErrors) {
        // Given a 100 ms delay, so the parent's method runs on the main thread about 0.1 s after
        // this call.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OverlayDialog_.super.processCompletedDelayed(numberOfErrors);
            }
        }
        , 100L);
    }

    @Override
    public void setupViewDelayed() {
        // Given a 200 ms delay, so the parent's setupViewDelayed runs about 0.2 s after this call.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OverlayDialog_.super.setupViewDelayed();
            }
        }
        , 200L);
    }

    @Override
    public void setImageOnLongClickListener(final View.OnLongClickListener imageOnLongClickListener) {
        // The listener is applied from the main thread, so callers on other threads can pass it
        // here.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                OverlayDialog_.super.setImageOnLongClickListener(imageOnLongClickListener);
            }
        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, OverlayDialog>
    {

        /**
         * Each setter writes under the key constant that injectFragmentArguments_ reads and
         * returns the builder, so calls can be chained.
         */
        public FragmentBuilder_ messageArg(String messageArg) {
            args.putString(MESSAGE_ARG_ARG, messageArg);
            return this;
        }

        public FragmentBuilder_ titleArg(String titleArg) {
            args.putString(TITLE_ARG_ARG, titleArg);
            return this;
        }

        public FragmentBuilder_ actionProgressArg(String actionProgressArg) {
            args.putString(ACTION_PROGRESS_ARG_ARG, actionProgressArg);
            return this;
        }

        public FragmentBuilder_ itemName(String itemName) {
            args.putString(ITEM_NAME_ARG, itemName);
            return this;
        }

        public FragmentBuilder_ totalItems(int totalItems) {
            args.putInt(TOTAL_ITEMS_ARG, totalItems);
            return this;
        }

        public FragmentBuilder_ descriptionArg(String descriptionArg) {
            args.putString(DESCRIPTION_ARG_ARG, descriptionArg);
            return this;
        }

        /**
         * Stored as a Serializable; it is read back with getSerializable and a cast.
         */
        public FragmentBuilder_ overlayType(OverlayDialog.OverlayType overlayType) {
            args.putSerializable(OVERLAY_TYPE_ARG, overlayType);
            return this;
        }

        public FragmentBuilder_ bleSavingPleaseWait(boolean bleSavingPleaseWait) {
            args.putBoolean(BLE_SAVING_PLEASE_WAIT_ARG, bleSavingPleaseWait);
            return this;
        }

        public FragmentBuilder_ isCancelable(boolean isCancelable) {
            args.putBoolean(IS_CANCELABLE_ARG, isCancelable);
            return this;
        }

        @Override
        public OverlayDialog build() {
            // Creates this subclass, so the argument reading and view binding above take place;
            // the builder's bundle becomes the fragment's arguments.
            OverlayDialog_ fragment_ = new OverlayDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
