package in.nortatec.safedriveapp.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.interfaces.DrawerLocker;
import in.nortatec.safedriveapp.models.EmergencyContactModel;
import in.nortatec.safedriveapp.models.SecondaryUserModel;
import in.nortatec.safedriveapp.models.UserModal;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.utils.Utils;

public class HomeActivity extends AppCompatActivity implements DrawerLocker {

    public static VehicleModel currentVehicle;
    public UserModal user;
    public EmergencyContactModel selectedContact;
    public SecondaryUserModel selectedSecondaryUser;
    public DrawerLayout drawer;
    public LinearLayout navigationView;
    public ListView messagesView;
    public ImageView userImage;
    public ImageView coverImage;
    public TextView userNameTV;
    private FrameLayout mContainer;
    private ArrayList<String> navItems = new ArrayList<>();
    private ArrayAdapter<String> navAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (LinearLayout) findViewById(R.id.navigationView);
        messagesView = (ListView) findViewById(R.id.messagesView);
        mContainer = (FrameLayout) findViewById(R.id.home_container);
        userImage = (ImageView) findViewById(R.id.userImage);
        coverImage = (ImageView) findViewById(R.id.coverImage);
        userNameTV = (TextView) findViewById(R.id.userNameTV);

        ListView navList = (ListView) findViewById(R.id.nav_list);
        navAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, navItems);
        navList.setAdapter(navAdapter);
        navItems.add("Today's Trip Routes");
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawer(GravityCompat.START);
                switch (navItems.get(position)) {
                    case "Today's Trip Routes":
                        startActivity(new Intent(HomeActivity.this, TodaysTripRoutes.class));
                        break;
                }
            }
        });

        DatabaseHelper dbHelper = new DatabaseHelper(HomeActivity.this);
        dbHelper.createUserTable();
        user = dbHelper.getUserData(Utils.getDefaults("Email", HomeActivity.this));

        userNameTV.setText(user.getName());
        if (user.getUserImage() != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(user.getUserImage(), 0, user.getUserImage().length);
            if (bitmap != null) {
                userImage.setImageBitmap(bitmap);
            }
        }
        if (user.getCoverImage() != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(user.getCoverImage(), 0, user.getCoverImage().length);
            if (bitmap != null) {
                coverImage.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            }
        }
    }

    public void showFragment(FragmentEnum mfragmentEnum){
        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragMan.beginTransaction();
        switch(mfragmentEnum){
            default:
                break;
        }
    }

    @Override
    public void setDrawerEnabled(boolean enabled) {
        int lockMode = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawer.setDrawerLockMode(lockMode);
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            super.onBackPressed();
        }
    }
}
