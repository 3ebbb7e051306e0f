/*
 * Screen holding ApplyScheduleFragment for one schedule. The schedule's hash code arrives as an
 * extra, which the subclass sets before onCreate. onCreate hands it to a newly built fragment only
 * when no fragment with the tag exists yet, and the action bar's up arrow acts like back.
 */
package com.alvafen.app.device.schedule;

import android.os.Bundle;
import android.view.MenuItem;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.event.Subscriber;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * Hosts ApplyScheduleFragment: the items a schedule (given by its hash code) applies to.
 */
@EActivity(R.layout.activity_apply_schedule)
public class ApplyScheduleActivity extends AuthorizedAviOnActivity implements Subscriber {

    /**
     * Tag that finds an already added fragment again after the activity is recreated.
     */
    private static final String APPLY_SCHEDULE_FRAGMENT_TAG = "APPLY_SCHEDULE_FRAGMENT_TAG";

    /**
     * Set from the intent extra before onCreate runs; 0 when the extra is absent.
     */
    @Extra
    protected int scheduleHashCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the earlier fragment, so a second one is
        // added only when none carries the tag.
        if (getSupportFragmentManager().findFragmentByTag(APPLY_SCHEDULE_FRAGMENT_TAG) == null) {
            ApplyScheduleFragment fragment = ApplyScheduleFragment_.builder().build();
            // The hash code is handed over by a setter before the transaction, not through the
            // fragment's arguments.
            fragment.setScheduleHashCode(scheduleHashCode);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.apply_schedule_fragment, fragment, APPLY_SCHEDULE_FRAGMENT_TAG)
                    .commit();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow takes the same path as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
