/*
 * Main screen for a signed-in user: one container that swaps fragments, a start drawer with a text
 * menu, and an end drawer listing server messages. onCreate wires the views, reads the user row
 * keyed by the saved "Email" preference into the drawer header, starts UpdateService, fetches
 * messages and shows the dashboard. Hosted fragments navigate by calling onFragmentInteraction
 * with a FragmentEnum, which showFragment turns into a replace transaction. Public fields such as
 * selectedContact and selectedSecondaryUser carry the item to edit from one fragment to the next,
 * so they must be set before the edit screen is shown.
 */
package in.nortatec.safedriveapp.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.adapters.MessagesAdapter;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.fragments.AboutUsFragment;
import in.nortatec.safedriveapp.fragments.AddSecondaryUserFragment;
import in.nortatec.safedriveapp.fragments.DrivingScoreFragment;
import in.nortatec.safedriveapp.fragments.EditProfileBasicInfo;
import in.nortatec.safedriveapp.fragments.EditVehicleFragment;
import in.nortatec.safedriveapp.fragments.EmergencyContactFragment;
import in.nortatec.safedriveapp.fragments.MessageDetailsFragment;
import in.nortatec.safedriveapp.fragments.MyEmergencyContactsFragment;
import in.nortatec.safedriveapp.fragments.MyMessagesFragment;
import in.nortatec.safedriveapp.fragments.MyProfileFragment;
import in.nortatec.safedriveapp.fragments.MySecondaryUsers;
import in.nortatec.safedriveapp.fragments.MyVehiclesFragment;
import in.nortatec.safedriveapp.fragments.NewDashboardFragment;
import in.nortatec.safedriveapp.fragments.PasswordResetFragment;
import in.nortatec.safedriveapp.fragments.SettingsFragment;
import in.nortatec.safedriveapp.fragments.VehicleDetailsFragment;
import in.nortatec.safedriveapp.interfaces.DrawerLocker;
import in.nortatec.safedriveapp.models.EmergencyContactModel;
import in.nortatec.safedriveapp.models.MessageModel;
import in.nortatec.safedriveapp.models.SecondaryUserModel;
import in.nortatec.safedriveapp.models.UserModal;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.utils.UpdateService;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

/**
 * Implements every hosted fragment's listener interface; the two form fragments shown throw from
 * onAttach when their host lacks it, so dropping an interface here breaks the matching screen at
 * attach time.
 */
public class HomeActivity extends AppCompatActivity implements DrawerLocker, NewDashboardFragment.OnFragmentInteractionListener,
        MyVehiclesFragment.OnFragmentInteractionListener, VehicleDetailsFragment.OnFragmentInteractionListener,
        EditVehicleFragment.OnFragmentInteractionListener, DrivingScoreFragment.OnFragmentInteractionListener,
        MyProfileFragment.OnFragmentInteractionListener, EditProfileBasicInfo.OnFragmentInteractionListener,
        PasswordResetFragment.OnFragmentInteractionListener, MyEmergencyContactsFragment.OnFragmentInteractionListener,
        EmergencyContactFragment.OnFragmentInteractionListener, MySecondaryUsers.OnFragmentInteractionListener,
        AddSecondaryUserFragment.OnFragmentInteractionListener, MyMessagesFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener, AboutUsFragment.OnFragmentInteractionListener {

    /**
     * Static, so it is shared by every HomeActivity instance and survives recreation of this one;
     * ADD_VEHICLES replaces it with an empty VehicleModel before opening the vehicle form.
     */
    public static VehicleModel currentVehicle;
    public UserModal user;
    /**
     * Non-null puts EmergencyContactFragment into edit mode when its view is created;
     * ADD_EMERGENCY_CONTACT clears it, so it must be set before EDIT_EMERGENCY_CONTACTS is shown.
     */
    public EmergencyContactModel selectedContact;
    /**
     * Same rule for AddSecondaryUserFragment: read when its view is created, cleared by
     * ADD_SECONDARY_USER, and must be set before EDIT_SECONDARY_USER.
     */
    public SecondaryUserModel selectedSecondaryUser;
    public DrawerLayout drawer;
    public LinearLayout navigationView;
    public ListView messagesView;
    public ImageView userImage;
    public ImageView coverImage;
    public TextView userNameTV;
    private FrameLayout mContainer;
    /**
     * The labels are also the keys of the click switch, so renaming one means changing the
     * matching case, or the item stops doing anything.
     */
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
        // Items go into the backing list after setAdapter without notifyDataSetChanged; they still
        // show because the list has not been laid out yet in onCreate, but items added later need
        // navAdapter.notifyDataSetChanged().
        navItems.add("My Trips");
        navItems.add("Driving Score");
        navItems.add("Today's Trip Routes");
        navItems.add("Profile");
        navItems.add("Emergency Contacts");
        navItems.add("Secondary Users");
        navItems.add("Messages");
        navItems.add("Settings");
        navItems.add("About Us");
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed first so the chosen screen is not covered by the drawer.
                drawer.closeDrawer(GravityCompat.START);
                Fragment current = getSupportFragmentManager().findFragmentByTag("Dashboard"); // the dashboard, shown or under the screen shown
                switch (navItems.get(position)) {
                    case "My Trips":
                        // The lookup returns null when no fragment has the "Dashboard" tag, and
                        // instanceof is false for null, so then this item and the next do nothing.
                        if (current instanceof NewDashboardFragment) {
                            ((NewDashboardFragment) current).isPrimaryUserForTrips();
                        }
                        break;
                    case "Driving Score":
                        if (current instanceof NewDashboardFragment) {
                            ((NewDashboardFragment) current).isPrimaryUser();
                        }
                        break;
                    case "Today's Trip Routes":
                        // An activity, not a fragment, so it sits on the activity stack above this
                        // one and the container keeps its current screen.
                        startActivity(new Intent(HomeActivity.this, TodaysTripRoutes.class));
                        break;
                    case "Profile":
                        showFragment(FragmentEnum.MY_PROFILE);
                        break;
                    case "Emergency Contacts":
                        showFragment(FragmentEnum.EMERGENCY_CONTACT);
                        break;
                    case "Secondary Users":
                        showFragment(FragmentEnum.SECONDARY_USER);
                        break;
                    case "Messages":
                        showFragment(FragmentEnum.MY_MESSAGES);
                        break;
                    case "Settings":
                        showFragment(FragmentEnum.SETTINGS);
                        break;
                    case "About Us":
                        showFragment(FragmentEnum.ABOUT_US);
                        break;
                }
            }
        });

        // The user comes from the local database by the saved "Email" preference; the next lines
        // dereference it without a check, so a row for that email must exist before this activity
        // starts.
        DatabaseHelper dbHelper = new DatabaseHelper(HomeActivity.this);
        dbHelper.createUserTable();
        user = dbHelper.getUserData(Utils.getDefaults("Email", HomeActivity.this));

        userNameTV.setText(user.getName());
        if (user.getUserImage() != null) {
            // Images are kept as byte arrays; decodeByteArray returns null for bytes it cannot
            // decode, and then the layout's default drawable stays in place.
            Bitmap bitmap = BitmapFactory.decodeByteArray(user.getUserImage(), 0, user.getUserImage().length);
            if (bitmap != null) {
                userImage.setImageBitmap(bitmap);
            }
        }
        if (user.getCoverImage() != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(user.getCoverImage(), 0, user.getCoverImage().length);
            if (bitmap != null) {
                // The cover is set as the view's background, not its image, so it is stretched to
                // the view's bounds.
                coverImage.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            }
        }

        // The service starts and the message request is sent before the dashboard is shown;
        // messages arrive later in the Ion callback, so the end drawer stays empty until then.
        startService(new Intent(this, UpdateService.class));
        fetchMessages();
        showFragment(FragmentEnum.DASHBOARD);
    }

    // the right drawer: the user's messages, as MyMessagesFragment gets them
    public void fetchMessages() {
        String URL = UrlConstants.BASE_URL + "getNotification?userId=" + Uri.encode(Utils.getDefaults("Email", this)) + "&messageId=0";
        Ion.with(this)
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The list is filled entry by entry, and any exception stops the loop but
                        // keeps what was parsed: if the third of five messages lacks "response",
                        // the drawer shows two. A failed request gives a null result, whose
                        // toString throws inside the try, so the drawer shows an empty list.
                        ArrayList<MessageModel> messages = new ArrayList<MessageModel>();
                        try {
                            // The Gson object from Ion is converted to org.json through its string
                            // form.
                            JSONArray messageArray = new JSONObject(result.toString()).getJSONArray("message");
                            for (int i = 0; i < messageArray.length(); i++) {
                                JSONObject messageJson = messageArray.getJSONObject(i);
                                MessageModel message = new MessageModel();
                                message.setId(messageJson.getString("id"));
                                message.setTitle(messageJson.getString("title"));
                                message.setMessage(messageJson.getString("message"));
                                message.setDate(messageJson.getString("date"));
                                message.setMessageType(messageJson.getString("message_type"));
                                message.setFrom(messageJson.getString("from"));
                                message.setResponse(messageJson.getString("response"));
                                messages.add(message);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Runs on every outcome and replaces the adapter, so calling fetchMessages
                        // again refreshes the drawer.
                        messagesView.setAdapter(new MessagesAdapter(HomeActivity.this, messages));
                    }
                });
    }

    /**
     * Every call builds a new fragment and replaces whatever is in the container. Only DASHBOARD
     * skips the back stack; every other case adds an entry, so opening Profile twice from the menu
     * takes two back presses to return. commit throws IllegalStateException once the activity has
     * saved its state, so call this only while the activity is active.
     */
    public void showFragment(FragmentEnum mfragmentEnum){
        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragMan.beginTransaction();
        switch(mfragmentEnum){
            case DASHBOARD:
                Fragment dashboard = new NewDashboardFragment();
                // No back stack entry: this is the base screen, so back from it falls through to
                // super.onBackPressed. Its "Dashboard" tag is what the menu's findFragmentByTag
                // looks up.
                fragTransaction.replace(mContainer.getId(), dashboard, "Dashboard");
                fragTransaction.commit();
                break;
            case MY_VEHICLES:
                Fragment myVehicles = new MyVehiclesFragment();
                fragTransaction.replace(mContainer.getId(), myVehicles, "My Vehicles").addToBackStack(null);
                fragTransaction.commit();
                break;
            case VEHICLES_DETAILS:
                Fragment vehicleDetails = new VehicleDetailsFragment();
                fragTransaction.replace(mContainer.getId(), vehicleDetails, "Vehicles Details").addToBackStack(null);
                fragTransaction.commit();
                break;
            case EDIT_VEHICLE:
                Fragment editVehicle = new EditVehicleFragment();
                fragTransaction.replace(mContainer.getId(), editVehicle, "Edit Vehicle").addToBackStack(null);
                fragTransaction.commit();
                break;
            case ADD_VEHICLES:
                // no screen of its own: the vehicle form on a new, empty vehicle
                currentVehicle = new VehicleModel();
                Fragment addVehicle = new EditVehicleFragment();
                fragTransaction.replace(mContainer.getId(), addVehicle, "Add Vehicles").addToBackStack(null);
                fragTransaction.commit();
                break;
            case DRIVING_SCORE:
                Fragment drivingScore = new DrivingScoreFragment();
                fragTransaction.replace(mContainer.getId(), drivingScore, "Driving Score Screen").addToBackStack(null);
                fragTransaction.commit();
                break;
            case MY_PROFILE:
                Fragment myProfile = new MyProfileFragment();
                fragTransaction.replace(mContainer.getId(), myProfile, "My Profile").addToBackStack(null);
                fragTransaction.commit();
                break;
            case EDIT_PROFILE:
                Fragment editProfile = new EditProfileBasicInfo();
                fragTransaction.replace(mContainer.getId(), editProfile, "Edit Profile").addToBackStack(null);
                fragTransaction.commit();
                break;
            case CHANGE_PASSCODE:
                // the reset form sets a new password for the signed-in user
                Fragment changePasscode = new PasswordResetFragment();
                fragTransaction.replace(mContainer.getId(), changePasscode, "Change Passcode").addToBackStack(null);
                fragTransaction.commit();
                break;
            case EMERGENCY_CONTACT:
                Fragment emergencyContacts = new MyEmergencyContactsFragment();
                fragTransaction.replace(mContainer.getId(), emergencyContacts, "Emergency Contact").addToBackStack(null);
                fragTransaction.commit();
                break;
            case ADD_EMERGENCY_CONTACT:
                // Cleared so the form opens empty even after an earlier edit left a contact
                // selected.
                selectedContact = null;
                Fragment addContact = new EmergencyContactFragment();
                fragTransaction.replace(mContainer.getId(), addContact, "Add Emergency Contact").addToBackStack(null);
                fragTransaction.commit();
                break;
            case EDIT_EMERGENCY_CONTACTS:
                // the add form on selectedContact
                Fragment editContact = new EmergencyContactFragment();
                fragTransaction.replace(mContainer.getId(), editContact, "Edit Emergency Contacts").addToBackStack(null);
                fragTransaction.commit();
                break;
            case SECONDARY_USER:
                Fragment secondaryUsers = new MySecondaryUsers();
                fragTransaction.replace(mContainer.getId(), secondaryUsers, "Secondary User").addToBackStack(null);
                fragTransaction.commit();
                break;
            case ADD_SECONDARY_USER:
                // Cleared for the same reason: an earlier edit would otherwise open the add form
                // filled in.
                selectedSecondaryUser = null;
                Fragment addSecondaryUser = new AddSecondaryUserFragment();
                fragTransaction.replace(mContainer.getId(), addSecondaryUser, "Add Secondary User").addToBackStack(null);
                fragTransaction.commit();
                break;
            case EDIT_SECONDARY_USER:
                // the add form on selectedSecondaryUser
                Fragment editSecondaryUser = new AddSecondaryUserFragment();
                fragTransaction.replace(mContainer.getId(), editSecondaryUser, "Edit Secondary User").addToBackStack(null);
                fragTransaction.commit();
                break;
            case MY_MESSAGES:
                Fragment myMessages = new MyMessagesFragment();
                fragTransaction.replace(mContainer.getId(), myMessages, "My Messages").addToBackStack(null);
                fragTransaction.commit();
                break;
            case MESSAGE_DETAILS:
                // MessagesAdapter has put the tapped message in MessageDetailsFragment.messageModel
                Fragment messageDetails = MessageDetailsFragment.newInstance(MessageDetailsFragment.messageModel);
                fragTransaction.replace(mContainer.getId(), messageDetails, "Message Details").addToBackStack(null);
                fragTransaction.commit();
                break;
            case SETTINGS:
                Fragment settings = new SettingsFragment();
                fragTransaction.replace(mContainer.getId(), settings, "Settings").addToBackStack(null);
                fragTransaction.commit();
                break;
            case ABOUT_US:
                Fragment aboutUs = new AboutUsFragment();
                fragTransaction.replace(mContainer.getId(), aboutUs, "About Us").addToBackStack(null);
                fragTransaction.commit();
                break;
            // Any value without a case, such as ACTIVATE_SERVICE sent by the secondary user form,
            // opens nothing and leaves the transaction uncommitted.
            default:
                break;
        }
    }

    @Override
    public void onFragmentInteraction(FragmentEnum action) {
        // Every FragmentEnum callback from a hosted fragment lands here, so fragments navigate by
        // naming the next screen rather than touching the container.
        showFragment(action);
    }

    // EditVehicleFragment's and DrivingScoreFragment's listener: neither calls it
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void setDrawerEnabled(boolean enabled) {
        // The one-argument setDrawerLockMode applies to both drawers, so disabling also closes and
        // locks the messages drawer.
        int lockMode = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawer.setDrawerLockMode(lockMode);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open start drawer, then an open end drawer, and only when both are closed
        // pops the fragment back stack or finishes the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            super.onBackPressed();
        }
    }
}
