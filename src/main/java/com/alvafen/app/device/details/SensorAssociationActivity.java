/*
 * Builds a single-choice list of the current location's devices, then its groups, then its scenes,
 * and checks the preselected row. The screen ends with the tapped item's locator, or with none
 * when the unlink label is tapped. Extras are in place before onCreate sets the title, afterViews
 * fills the list once the views are bound, and the up arrow cancels instead of returning a choice.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Chooses the item (device, group or scene of the current location) that a controller, or one
 * slot of it, controls. The choice is returned as the activity result (RESULT_OK) under the keys
 * the controller screens read; "unlink" returns RESULT_OK with no item. The controller screen
 * writes the association itself.
 */
@EActivity(R.layout.activity_sensor_association)
public class SensorAssociationActivity extends AuthorizedAviOnActivity {

    /** Result keys: the one BaseControllersDetailsActivity.sendIntentForResultAndFinish writes and the ones its screens read. */
    public static final String RESULT_ITEM_LOCATOR = "itemLocator";
    public static final String RESULT_LOCATOR = "locator";
    public static final String RESULT_ASSOCIATED_ITEM_LOCATOR = "associatedItemLocator";

    /** Slot of the controller (scene controllers), as the tapped cell's tag. */
    @Extra
    protected String slotString;

    /**
     * Explicit header text; when it is set it takes priority over the slot-based title and the
     * default title.
     */
    @Extra
    protected String title;

    /** The controller. */
    @Extra
    protected ItemLocator locator;

    /**
     * Shows the unlink label; when false, the only ways out are choosing an item or going back.
     */
    @Extra
    protected boolean showUnlink;

    /**
     * Compared by equals with each candidate's locator to decide which row starts checked.
     */
    @Extra
    protected ItemLocator preselectedItem;

    /** The caller saves the association later, together with its other changes. */
    @Extra
    protected boolean delayedAssociation;

    @ViewById(R.id.association_title)
    protected TextView titleTv;

    @ViewById(R.id.association_list)
    protected ListView associationList;

    @ViewById(R.id.association_unlink)
    protected TextView unlinkTv;

    @ViewById(R.id.association_empty)
    protected TextView emptyTv;

    /**
     * Candidates in list-row order. A row position indexes straight into this list, so the list
     * must not change between afterViews and a click.
     */
    protected final List<OperableItem> candidates = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getHeaderText());
    }

    /**
     * Example: with title null and slotString "3", the result is association_slot_title formatted
     * with "3"; with both null, the generic associated-device title is used.
     */
    protected String getHeaderText() {
        if (title != null) {
            return title;
        }
        if (slotString != null) {
            return getString(R.string.association_slot_title, slotString);
        }
        return getString(R.string.title_associated_device);
    }

    @AfterViews
    protected void afterViews() {
        titleTv.setText(getHeaderText());
        unlinkTv.setVisibility(showUnlink ? View.VISIBLE : View.GONE);
        loadCandidates();
        List<String> names = new ArrayList<>();
        // -1 means no row is checked. If several candidates match preselectedItem, the last match
        // wins because the loop keeps overwriting the index.
        int checked = -1;
        for (int i = 0; i < candidates.size(); i++) {
            OperableItem item = candidates.get(i);
            // The row label is the name, two spaces, then the lower-cased type-tag constant in
            // brackets; for example, name Porch with constant SCENE gives "Porch  (scene)".
            names.add(item.getName() + "  (" + item.getTypeTag().name().toLowerCase() + ")");
            if (preselectedItem != null && preselectedItem.equals(item.getLocator())) {
                checked = i;
            }
        }
        associationList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        associationList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        if (checked >= 0) {
            associationList.setItemChecked(checked, true);
        }
        associationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                returnResult(candidates.get(position).getLocator());
            }
        });
        // With no current location, or a location with no items, the list has no rows and the
        // empty label appears.
        emptyTv.setVisibility(candidates.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears first so that a repeated call replaces the candidates instead of duplicating them; a
     * null current location leaves the list empty.
     */
    protected void loadCandidates() {
        candidates.clear();
        Location location = session.getCurrentLocation();
        if (location == null) {
            return;
        }
        candidates.addAll(location.getDevices());
        candidates.addAll(location.getGroups());
        candidates.addAll(location.getScenes());
    }

    @Click(R.id.association_unlink)
    protected void unlinkClicked() {
        returnResult(null);
    }

    /**
     * Writes the same locator under all three keys so that each calling screen finds it under the
     * key it reads. For unlink, each key carries null.
     */
    protected void returnResult(ItemLocator itemLocator) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_ITEM_LOCATOR, itemLocator);
        intent.putExtra(RESULT_LOCATOR, itemLocator);
        intent.putExtra(RESULT_ASSOCIATED_ITEM_LOCATOR, itemLocator);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow ends with RESULT_CANCELED and no data, unlike unlink, so the caller can
        // tell a cancel apart from a cleared association.
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
