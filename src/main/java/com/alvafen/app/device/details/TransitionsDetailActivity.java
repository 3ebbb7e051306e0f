/*
 * Edits a scene's transition. onCreate resolves the scene from the locator extra in the current
 * location. afterViews fills a switch, a 0..60 second duration picker and a start-point radio
 * group from the scene's Transition, and save sends the edited Transition through
 * scheduleAndScenesHelper. Only on a SUCCESS response is the transition added to the scene, the
 * session stored, and listeners and the changes service told; any other code shows a generic error
 * and leaves the screen open. The settings container is shown only while the switch is on.
 */
package com.alvafen.app.device.details;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Scene;
import com.alvafen.domain.Transition;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * The transition of a scene: whether it fades in, over how many seconds, and where it starts from
 * (off, the current status, or another scene). Saving writes it to the scene's members over the
 * mesh, stores it and pushes the scene to the server.
 */
@EActivity(R.layout.activity_transitions_detail)
public class TransitionsDetailActivity extends AuthorizedAviOnActivity {

    /**
     * Upper bound of the duration picker. A stored duration above it shows as 60 and is written
     * back as 60 if saved.
     */
    public static final int MAX_DURATION_SECONDS = 60;

    @Extra
    protected ItemLocator locator;

    @ViewById(R.id.transition_scene_name)
    protected TextView sceneNameTv;

    @ViewById(R.id.transition_enabled)
    protected CompoundButton enabledSwitch;

    @ViewById(R.id.transition_duration)
    protected NumberPicker durationPicker;

    @ViewById(R.id.transition_start)
    protected RadioGroup startGroup;

    @ViewById(R.id.transition_settings)
    protected View settingsContainer;

    /**
     * Null when the locator does not resolve to a Scene; afterViews then closes the screen.
     */
    protected Scene scene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.scene_transition);
        // Resolved in onCreate so the scene is ready before afterViews reads it.
        Item item = session.getCurrentLocation().findItem(locator);
        // Any other item type, or no item, gives null rather than a failed cast.
        scene = item instanceof Scene ? (Scene) item : null;
    }

    @AfterViews
    protected void afterViews() {
        // finish() does not end this method, so the return is needed; every line below assumes a
        // scene.
        if (scene == null) {
            finish();
            return;
        }
        sceneNameTv.setText(scene.getName());
        durationPicker.setMinValue(0);
        durationPicker.setMaxValue(MAX_DURATION_SECONDS);
        Transition transition = scene.getTransition();
        // A missing Transition reads as disabled, with duration 0 and FROM_OFF.
        boolean enabled = transition != null && transition.isTransitionEnabled();
        enabledSwitch.setChecked(enabled);
        // Clamped into the picker's range: a stored 90 shows as 60, and -5 as 0.
        durationPicker.setValue(transition != null ? Math.max(0, Math.min(MAX_DURATION_SECONDS, transition.getDuration())) : 0);
        Transition.TransitionType type = transition != null && transition.getSelectedTransition() != null
                ? transition.getSelectedTransition() : Transition.TransitionType.FROM_OFF;
        // radioFor and selectedType map in opposite directions; any type other than FROM_SCENE and
        // FROM_STATUS lands on the from-off button.
        startGroup.check(radioFor(type));
        // Set from the initial value because the listener below fires only on later changes.
        settingsContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
    }

    protected int radioFor(Transition.TransitionType type) {
        switch (type) {
            case FROM_SCENE:
                return R.id.transition_from_scene;
            case FROM_STATUS:
                return R.id.transition_from_status;
            default:
                return R.id.transition_from_off;
        }
    }

    protected Transition.TransitionType selectedType() {
        // Returns -1 when nothing is checked; that, or any unknown id, falls through to FROM_OFF.
        int checked = startGroup.getCheckedRadioButtonId();
        if (checked == R.id.transition_from_scene) {
            return Transition.TransitionType.FROM_SCENE;
        }
        if (checked == R.id.transition_from_status) {
            return Transition.TransitionType.FROM_STATUS;
        }
        return Transition.TransitionType.FROM_OFF;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_details_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Save is always offered: whatever is chosen on the screen is a transition to write.
     */
    @Override
    protected boolean canSave() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            save();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void save() {
        // Reuses the scene's Transition object when it has one and sets the chosen values on it;
        // otherwise a new one is built.
        final Transition transition = scene.getTransition() != null ? scene.getTransition() : new Transition();
        transition.setTransitionEnabled(enabledSwitch.isChecked());
        transition.setDuration(durationPicker.getValue());
        transition.setSelectedTransition(selectedType());
        // Cleared first thing in the callback, whatever the response code.
        publishProgress(R.string.saving_title, R.string.saving_message);
        scheduleAndScenesHelper.updateSceneTransition(scene, transition, new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                unpublishProgress();
                // Calling equals on the constant is null-safe, so a null code counts as failure.
                if (MessageResponseCode.SUCCESS.equals(code)) {
                    // Added to the scene before session.save(), so the stored session holds the
                    // new transition when listeners are notified.
                    scene.addTransition(transition);
                    session.save();
                    ChangesListener.getInstance().notifyChanges(scene);
                    aviOnApplication.getChangesService().itemUpdated(scene);
                    // saved() is marked @UiThread, so the screen closes on the UI thread whichever
                    // thread delivers this callback.
                    saved();
                } else {
                    // On failure the screen stays open with its current choices.
                    showMessage(R.string.generic_error);
                }
            }
        });
    }

    @UiThread
    protected void saved() {
        finish();
    }
}
