package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.domain.OperableItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The association section of a controller's screen: either the item the controller controls (a
 * "controls" button with its name) or a text inviting to associate one. It remembers whether the
 * first position was set and whether the association changed since.
 */
public class AssociationComponent extends LinearLayout {

    private final TextView associateText;
    private final TextView controlsButton;
    private final List<OperableItem> operableItems = new ArrayList<>();
    private String controllerName;
    private OperableItem controlledItem;
    private boolean initialPositionSet;
    private boolean associationChanged;

    public AssociationComponent(Context context) {
        this(context, null);
    }

    public AssociationComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = ViewUtils.dpToPixels(context, 16);
        setPadding(padding, padding, padding, padding);
        associateText = new TextView(context);
        associateText.setGravity(Gravity.CENTER);
        addView(associateText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        controlsButton = new TextView(context);
        controlsButton.setGravity(Gravity.CENTER);
        controlsButton.setPadding(padding, padding / 2, padding, padding / 2);
        controlsButton.setVisibility(GONE);
        addView(controlsButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The items the controller can be associated with, its name and the item it controls now. */
    public void setUpOperableItems(Collection<? extends OperableItem> devices, Collection<? extends OperableItem> groups,
            Collection<? extends OperableItem> scenes, String name, OperableItem controlled) {
        operableItems.clear();
        if (devices != null) {
            operableItems.addAll(devices);
        }
        if (groups != null) {
            operableItems.addAll(groups);
        }
        if (scenes != null) {
            operableItems.addAll(scenes);
        }
        controllerName = name;
        controlledItem = controlled;
    }

    public List<OperableItem> getOperableItems() {
        return operableItems;
    }

    public OperableItem getControlledItem() {
        return controlledItem;
    }

    /** Shows the item the controller controls. */
    public void showControlsButton(String controlledName) {
        associateText.setText(getContext().getString(R.string.association_controls, controllerName == null ? "" : controllerName));
        controlsButton.setText(controlledName == null ? "" : controlledName);
        controlsButton.setVisibility(VISIBLE);
    }

    /** Shows the invitation to associate the controller with an item. */
    public void showAssociateText(String name) {
        associateText.setText(getContext().getString(R.string.association_associate, name == null ? "" : name));
        controlsButton.setVisibility(GONE);
    }

    public void setOnControlsClickListener(View.OnClickListener listener) {
        controlsButton.setOnClickListener(listener);
    }

    public boolean isInitialPositionSet() {
        return initialPositionSet;
    }

    public void setInitialPositionSet(boolean initialPositionSet) {
        this.initialPositionSet = initialPositionSet;
    }

    public boolean isAssociationChanged() {
        return associationChanged;
    }

    public void setAssociationChanged(boolean associationChanged) {
        this.associationChanged = associationChanged;
    }
}
