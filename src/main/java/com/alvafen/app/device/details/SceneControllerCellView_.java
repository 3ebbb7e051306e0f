/*
 * Builds a scene controller cell by inflating the scene_controller_cell layout into the view once,
 * binding its children to the superclass fields and calling configure(). Views can come from XML,
 * where the framework calls onFinishInflate, or from a build factory, which calls it directly;
 * both paths reach the same inflate-and-bind step. The item setters and reset are reposted to the
 * main thread, so callers on other threads can use them.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.domain.OperableItem;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jetbrains.annotations.NotNull;

public final class SceneControllerCellView_
        extends SceneControllerCellView
        implements HasViews, OnViewChangedListener {

    /**
     * Guards onFinishInflate so the layout is inflated and bound only once, even if the method
     * runs again.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SceneControllerCellView_(Context context) {
        super(context);
        init_();
    }

    public SceneControllerCellView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SceneControllerCellView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    /**
     * A view created in code gets no onFinishInflate call from the framework, so the factory makes
     * that call itself to inflate and bind the layout before returning.
     */
    public static SceneControllerCellView build(Context context) {
        SceneControllerCellView_ view_ = new SceneControllerCellView_(context);
        view_.onFinishInflate();
        return view_;
    }

    public static SceneControllerCellView build(Context context, AttributeSet attrs) {
        SceneControllerCellView_ view_ = new SceneControllerCellView_(context, attrs);
        view_.onFinishInflate();
        return view_;
    }

    public static SceneControllerCellView build(Context context, AttributeSet attrs, int defStyleAttr) {
        SceneControllerCellView_ view_ = new SceneControllerCellView_(context, attrs, defStyleAttr);
        view_.onFinishInflate();
        return view_;
    }

    private void init_() {
        // Temporarily installs this view's notifier so the registration below attaches the view to
        // its own notifier, then restores the prior one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag is set before inflating, so a nested call during inflation skips the block;
        // super.onFinishInflate still runs on every call, outside the guard.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates with this view as the parent, so the cell's children become this view's
            // children and findViewById can reach them.
            LinearLayout.inflate(getContext(), R.layout.scene_controller_cell, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Binds the fields from the freshly inflated layout, where a missing id leaves its field
        // null; configure() runs last so it sees every field set.
        slotText = ((TextView) hasViews.internalFindViewById(R.id.slot_text));
        imageView = ((RoundedImageView) hasViews.internalFindViewById(R.id.item_device_thumbnail));
        mProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.item_device_image_progress));
        tagText = ((TextView) hasViews.internalFindViewById(R.id.item_tag_label));
        nameText = ((TextView) hasViews.internalFindViewById(R.id.item_device_label));
        editImage = ((ImageView) hasViews.internalFindViewById(R.id.edit_image));
        emptySlot = hasViews.internalFindViewById(R.id.empty_slot);
        fullSlot = hasViews.internalFindViewById(R.id.full_slot);
        presetModeSlot = hasViews.internalFindViewById(R.id.preset_mode_slot);
        keyValue = ((TextView) hasViews.internalFindViewById(R.id.preset_item_tag_value));
        rowContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.row_container));
        arrowImage = ((ImageView) hasViews.internalFindViewById(R.id.arrow_image));
        configure();
    }

    @Override
    public void reset() {
        // Reposts to the main thread through UiThreadExecutor; setOperableItem and the two
        // preset-mode setters below do the same with their item argument captured as final.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SceneControllerCellView_.super.reset();
            }
        }, 0);
    }

    @Override
    public void setOperableItem(@NotNull final OperableItem operableItem) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SceneControllerCellView_.super.setOperableItem(operableItem);
            }
        }, 0);
    }

    @Override
    public void setOperableItemForPresetMode(@NotNull final OperableItem operableItem) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SceneControllerCellView_.super.setOperableItemForPresetMode(operableItem);
            }
        }, 0);
    }

    @Override
    public void setPresetModeOnFor(@NotNull final OperableItem operableItem) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SceneControllerCellView_.super.setPresetModeOnFor(operableItem);
            }
        }, 0);
    }

}
