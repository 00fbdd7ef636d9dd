/*
 * Shows trips on a three-page swipeable screen, with three buttons acting as its tabs. A button
 * click moves the ViewPager, and the pager's page-selected callback restyles the buttons, so both
 * paths end in changeview. Page 0 is the overview, page 1 trip details and page 2 the filter, and
 * onClick, changeview and the pager adapter must all keep that mapping in step. Each page is a
 * MyTripsFragment built for its position.
 */
package in.nortatec.safedriveapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.fragments.MyTripsFragment;

public class TripsActivity extends AppCompatActivity implements MyTripsFragment.OnFragmentInteractionListener, View.OnClickListener {

    /**
     * Supplies the three page fragments; it is created in onCreate before being set on the pager.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    public ViewPager mViewPager;
    public Button filterBtn, overViewBtn, tripDetailsBtn;
    private ImageView backBtn;

    /**
     * Holds the fragment that getItem created most recently, which need not be the page on screen,
     * because the pager may build neighbouring pages ahead of time.
     */
    private MyTripsFragment myTripsFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips);
        filterBtn = (Button) findViewById(R.id.filter_button);
        overViewBtn = (Button) findViewById(R.id.overview_button);
        tripDetailsBtn = (Button) findViewById(R.id.trip_details_button);
        backBtn = (ImageView) findViewById(R.id.backButton);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.container);

        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Prints every scroll step with its page, fraction and pixel offset to standard
                // output; this has no effect on the tabs.
                System.out.println("Page scroll..."+position);
                System.out.println("positionOffset..."+positionOffset);
                System.out.println("positionOffsetPixels..."+positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Runs for swipes and for setCurrentItem calls alike, so the tab styling follows
                // the page however it was reached.
                changeview(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        backBtn.setOnClickListener(this);
        filterBtn.setOnClickListener(this);
        overViewBtn.setOnClickListener(this);
        tripDetailsBtn.setOnClickListener(this);
        // The pager starts on page 0; this simulated click moves it to page 1, and the
        // page-selected callback that follows highlights the trip details button, so the screen
        // opens on trip details.
        tripDetailsBtn.performClick();
    }

    /*inner class to manage tabs content*/
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            myTripsFragment = MyTripsFragment.newInstance(position, "");
            myTripsFragment.selectedTab = position;
            return myTripsFragment;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

       @Override
       public int getItemPosition(Object object) {
           // POSITION_NONE makes the pager treat every page as gone after notifyDataSetChanged, so
           // all live fragments are destroyed and rebuilt through getItem.
           return POSITION_NONE;
       }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            // Positions outside 0 to 2 have no title.
            return null;
        }
    }

    /**
     * Gives the button for page id the green tab drawable and white text, and resets the other two
     * to the light green background and the inactive text colour; an id other than 0, 1 or 2
     * changes nothing.
     */
    public void changeview(int id) {
        if (id == 2) {/*Filter is selected*/
            filterBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_tab));
            filterBtn.setTextColor(Color.WHITE);
            overViewBtn.setBackgroundResource(R.color.colorLightGreen);
            overViewBtn.setTextColor(getResources().getColor(R.color.color_tab_inactive));
            tripDetailsBtn.setBackgroundResource(R.color.colorLightGreen);
            tripDetailsBtn.setTextColor(getResources().getColor(R.color.color_tab_inactive));
        } else if (id == 0) {/*Over View is selected*/
            overViewBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_tab));
            overViewBtn.setTextColor(Color.WHITE);
            filterBtn.setBackgroundResource(R.color.colorLightGreen);
            filterBtn.setTextColor(getResources().getColor(R.color.color_tab_inactive));
            tripDetailsBtn.setBackgroundResource(R.color.colorLightGreen);
            tripDetailsBtn.setTextColor(getResources().getColor(R.color.color_tab_inactive));
        } else if (id == 1) {/*Trip Details is selected*/
            tripDetailsBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_tab));
            tripDetailsBtn.setTextColor(Color.WHITE);
            filterBtn.setBackgroundResource(R.color.colorLightGreen);
            filterBtn.setTextColor(getResources().getColor(R.color.color_tab_inactive));
            overViewBtn.setBackgroundResource(R.color.colorLightGreen);
            overViewBtn.setTextColor(getResources().getColor(R.color.color_tab_inactive));
        }
    }

    @Override
    public void onFragmentInteraction(FragmentEnum fragmentEnum) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sets the transition for the screen that just returned, entering from the right, before
        // the result is passed on.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Back ends the activity; each tab button only moves the pager and leaves the restyling to
        // onPageSelected.
        if (v == backBtn) {
            finish();
        } else if (v == filterBtn) {
            mViewPager.setCurrentItem(2);
        } else if (v == overViewBtn) {
            mViewPager.setCurrentItem(0);
        } else if (v == tripDetailsBtn) {
            mViewPager.setCurrentItem(1);
        }
    }
}
