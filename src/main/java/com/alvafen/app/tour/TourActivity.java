/*
 * Shows the tour pages in a ViewPager with an underline indicator and keeps the skip and next
 * buttons in step with the current page. Page changes reach onPageSelected through the indicator,
 * which updates the button labels. Next moves one page on, or ends the tour on the last page, and
 * skip ends it at once. Ending the tour records it as seen on the logged-in user, saves that user
 * and closes the screen.
 */
package com.alvafen.app.tour;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alvafen.R;
import com.alvafen.app.AviOnActivity;
import com.alvafen.app.PagerViewHolder;
import com.alvafen.app.RecycledPagerAdapter;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;
import com.github.jrejaud.viewpagerindicator2.UnderlinePageIndicator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The tour shown once per user over the dashboard: a few pages, each a picture and a text, to
 * swipe through or skip.
 */
@EActivity(R.layout.activity_tour)
public class TourActivity extends AviOnActivity implements ViewPager.OnPageChangeListener {

    /** Each page: its picture and its text. */
    static final int[][] PAGES = {
            {R.drawable.tour_step_1, R.string.tour_step_1},
            {R.drawable.tour_step_2, R.string.tour_step_2},
            {R.drawable.tour_step_3, R.string.tour_step_3},
            {R.drawable.tour_step_4, R.string.tour_step_4},
    };

    @ViewById(R.id.tour_pager)
    protected ViewPager pager;

    @ViewById(R.id.tour_indicator)
    protected UnderlinePageIndicator indicator;

    @ViewById(R.id.tour_skip)
    protected TextView skipButton;

    @ViewById(R.id.tour_next)
    protected TextView nextButton;

    @AfterViews
    protected void afterViews() {
        pager.setAdapter(new TourAdapter());
        indicator.setFades(false);
        // The listener is set on the indicator rather than on the pager because the indicator,
        // once attached by setViewPager, receives the pager's page changes and passes them on.
        indicator.setOnPageChangeListener(this);
        indicator.setViewPager(pager);
        // onPageSelected does not fire for the page shown first, so the buttons are set for page 0
        // here.
        updateButtons(0);
    }

    @Click(R.id.tour_skip)
    protected void skip() {
        finishTour();
    }

    @Click(R.id.tour_next)
    protected void next() {
        int page = pager.getCurrentItem();
        // With four pages, from page 2 this moves to page 3; from page 3 the sum is 4, which is
        // not below 4, so the tour ends instead.
        if (page + 1 < PAGES.length) {
            pager.setCurrentItem(page + 1, true);
        } else {
            finishTour();
        }
    }

    private void updateButtons(int page) {
        // On the last page (index 3 of 4), next reads as done and skip is hidden; INVISIBLE rather
        // than GONE keeps its space in the layout.
        boolean last = page == PAGES.length - 1;
        nextButton.setText(last ? R.string.tour_done : R.string.tour_next);
        skipButton.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
    }

    private void finishTour() {
        // Without a logged-in user there is nothing to record, but the screen still closes.
        if (User.isAuthenticated()) {
            User.getInstance().markTourSeen();
            UserManager.saveCurrentUser();
        }
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateButtons(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The tour pages, from the item_tour layout.
     */
    static class TourAdapter extends RecycledPagerAdapter<PagerViewHolder> {

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public PagerViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tour, parent, false);
            return new PagerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PagerViewHolder holder, int position) {
            ((ImageView) holder.itemView.findViewById(R.id.tour_image)).setImageResource(PAGES[position][0]);
            TextView text = holder.itemView.findViewById(R.id.tour_text);
            text.setText(PAGES[position][1]);
            // PAGES rows hold the drawable at index 0 and the string at index 1; the text is made
            // visible on every bind, whatever state the view was left in.
            text.setVisibility(View.VISIBLE);
        }
    }
}
