/*
 * Shows the backlight palette grid, marks the colour number the caller passed in, and waits for a
 * tap. A tapped cell yields a 1-based number. That number is turned into a colour by the adapter,
 * posted as an event, set as the result, and the screen closes. Leaving through the home arrow
 * finishes without setting a result.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.response.event.BacklightColorSelectedEvent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Picks the backlight colour of a Cree controller. The choice goes back to the controller screen
 * as a {@link BacklightColorSelectedEvent} (and as the activity result, keys "color" and
 * "number").
 */
@EActivity(R.layout.activity_palette)
public class PaletteActivity extends AuthorizedAviOnActivity {

    /**
     * Result extras: the colour value under "color" and its 1-based palette number under "number".
     */
    public static final String COLOR_EXTRA = "color";
    public static final String NUMBER_EXTRA = "number";

    @Extra
    protected int originalColorValue;

    @Extra
    protected int originalColorNumber;

    @ViewById(R.id.palette_grid)
    protected GridView paletteGrid;

    @ViewById(R.id.palette_selected_text)
    protected TextView selectedText;

    @Bean
    protected PaletteAdapter paletteAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar can be absent for some themes, so the up arrow is enabled only when it
        // exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.cree_backlight_color_select);
    }

    @AfterViews
    protected void afterViews() {
        // The adapter gets the starting number before it is attached, so the first drawing already
        // outlines it.
        paletteAdapter.setSelectedNumber(originalColorNumber);
        paletteGrid.setAdapter(paletteAdapter);
        paletteGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions start at 0 while palette numbers start at 1, so position 0
                // becomes number 1.
                colorSelected(position + 1);
            }
        });
        showSelection(originalColorNumber);
    }

    protected void showSelection(int number) {
        if (selectedText != null) {
            // Numbers of 0 or less, such as the default 0 when no extra was given, show the tap
            // prompt instead of a number.
            selectedText.setText(number > 0 ? getString(R.string.palette_selected_color, number) : getString(R.string.tap_to_select));
        }
    }

    protected void colorSelected(int number) {
        int color = paletteAdapter.getColor(number);
        paletteAdapter.setSelectedNumber(number);
        showSelection(number);
        // The event is posted before finishing so listeners hear of the choice even if nothing
        // reads the activity result.
        eventManager.post(new BacklightColorSelectedEvent(color, number));
        Intent result = new Intent();
        result.putExtra(COLOR_EXTRA, color);
        result.putExtra(NUMBER_EXTRA, number);
        setResult(Activity.RESULT_OK, result);
        // Finishing right after setResult delivers RESULT_OK with both extras to the caller.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closing here sets no result, so a caller waiting for one receives a cancelled
            // result.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
