/*
 * Runs the entry flow for signing up, signing in and resetting a password by swapping one fragment
 * at a time into the ll_main container. onCreate checks stored values in a fixed order. A "true"
 * UserLoggedIn flag hands over to HomeActivity. A saved LastScreen or PasswordReset value reopens
 * that step behind a continue-or-cancel dialog. A stored Email opens sign-in, and anything else
 * opens sign-up. Each fragment reports its next step through onFragmentInteraction, which calls
 * showFragment. Cancelling an unfinished sign-up asks the server to delete the user and, on
 * success, wipes the local tables and stored values.
 */
package in.nortatec.safedriveapp.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.database.DatabaseHelper;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.fragments.ActivateServiceFragment;
import in.nortatec.safedriveapp.fragments.AddDeviceFragment;
import in.nortatec.safedriveapp.fragments.AddSecondaryUserFragment;
import in.nortatec.safedriveapp.fragments.ConfirmNumberFragment;
import in.nortatec.safedriveapp.fragments.EmergencyContactFragment;
import in.nortatec.safedriveapp.fragments.FAQFragment;
import in.nortatec.safedriveapp.fragments.ForgotPasswordFragment;
import in.nortatec.safedriveapp.fragments.PasswordResetFragment;
import in.nortatec.safedriveapp.fragments.PersonalDetailsFragment;
import in.nortatec.safedriveapp.fragments.ProfileBasicInfoFragment;
import in.nortatec.safedriveapp.fragments.ResetPasswordOtpFragment;
import in.nortatec.safedriveapp.fragments.SignInFragment;
import in.nortatec.safedriveapp.fragments.SignUpFragment;
import in.nortatec.safedriveapp.fragments.VerificationStatusFragment;
import in.nortatec.safedriveapp.fragments.VerifyOTPFragment;
import in.nortatec.safedriveapp.models.UserModal;
import in.nortatec.safedriveapp.models.VehicleModel;
import in.nortatec.safedriveapp.utils.Utils;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import org.json.JSONObject;

/**
 * Implements every fragment's listener interface so that all of them route through the one
 * onFragmentInteraction method below.
 */
public class MainActivity extends AppCompatActivity implements SignUpFragment.OnFragmentInteractionListener, SignInFragment.OnFragmentInteractionListener,
        ActivateServiceFragment.OnFragmentInteractionListener, EmergencyContactFragment.OnFragmentInteractionListener, AddSecondaryUserFragment.OnFragmentInteractionListener,
        ProfileBasicInfoFragment.OnFragmentInteractionListener, VerifyOTPFragment.OnFragmentInteractionListener, ConfirmNumberFragment.OnFragmentInteractionListener,
        VerificationStatusFragment.OnFragmentInteractionListener, AddDeviceFragment.OnFragmentInteractionListener, PasswordResetFragment.OnFragmentInteractionListener,
        ResetPasswordOtpFragment.OnFragmentInteractionListener, ForgotPasswordFragment.OnFragmentInteractionListener,FAQFragment.OnFragmentInteractionListener, PersonalDetailsFragment.OnFragmentInteractionListener{

    /**
     * Static, so one instance is shared by every MainActivity and outlives any single activity;
     * this class creates it empty and never fills it in.
     */
    public static UserModal loggedInUser = new UserModal();
    public VehicleModel vehicle = new VehicleModel();
    /**
     * Container whose id is the target of every replace in showFragment; it must be looked up
     * before onCreate's first showFragment call.
     */
    public LinearLayout mMainLayout;
    /**
     * Set by the first back press at the root and cleared 2000 ms later; a second press while it
     * is true closes the activity.
     */
    public boolean doubleBackToExitPressedOnce = false;
    private ImageView helpBtn;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mMainLayout =(LinearLayout) findViewById(R.id.ll_main);
        helpBtn = (ImageView) findViewById(R.id.help_button);

        // Checked first so a logged-in user skips the sign-up screens; a null value falls through
        // to the next check. finish removes this activity, so back from HomeActivity does not
        // return here.
        if(Utils.getDefaults("UserLoggedIn", MainActivity.this) != null && Utils.getDefaults("UserLoggedIn", MainActivity.this).equalsIgnoreCase("true")){
            Intent homeIntent = new Intent(MainActivity.this, HomeActivity.class);
            startActivity(homeIntent);
            finish();
        }else if(Utils.getDefaults("LastScreen", MainActivity.this) != null) {
            String lastScreen = Utils.getDefaults("LastScreen", MainActivity.this);
            showCompleteSignup();
            loadLastScreen(lastScreen);
        }else if(Utils.getDefaults("PasswordReset", MainActivity.this) != null) {
            String lastScreen = Utils.getDefaults("PasswordReset", MainActivity.this);
            showCompleteResetPassword();
            loadLastScreen(lastScreen);
        }else if(Utils.getDefaults("Email", MainActivity.this) != null) {
            showFragment(FragmentEnum.SIGNIN);
        }else{
            showFragment(FragmentEnum.SIGNUP);
        }

        // FAQScreen is added to the back stack in showFragment, so back from it returns to
        // whichever screen was showing.
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(FragmentEnum.FAQScreen);
            }
        });

    }

    /**
     * Builds a new fragment for the requested step and replaces whatever occupies mMainLayout,
     * tagging it with a readable name. Only OTP_CONFIRMATION, FORGOT_PASSWORD and FAQScreen are
     * pushed on the back stack. Every other step replaces the screen outright, so back from it
     * sees an empty stack and triggers the exit prompt. A value with no case leaves the
     * transaction uncommitted and the screen unchanged.
     */
    public void showFragment(FragmentEnum mfragmentEnum){
        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragMan.beginTransaction();
        switch(mfragmentEnum){
            case SIGNUP:
                Fragment myFrag = new SignUpFragment();
                fragTransaction.replace(mMainLayout.getId(), myFrag, "Sign Up Screen");
                fragTransaction.commit();
                break;
            case SIGNIN:
                Fragment myFragSignin = new SignInFragment();
                fragTransaction.replace(mMainLayout.getId(), myFragSignin, "Sign In Screen");
                fragTransaction.commit();
                break;
            case OTP_CONFIRMATION:
                Fragment confirmNumber = new ConfirmNumberFragment();
                // Pushed on the back stack so back pops it and restores the screen it replaced.
                fragTransaction.replace(mMainLayout.getId(), confirmNumber, "OTP Confirmation").addToBackStack(null);
                fragTransaction.commit();
                break;
            case ACTIVATE_SERVICE:
                Fragment activateService = new ActivateServiceFragment();
                fragTransaction.replace(mMainLayout.getId(), activateService, "Activate Service");
                fragTransaction.commit();
                break;
            case EMERGENCY_CONTACT:
                Fragment emergencyFrag = new EmergencyContactFragment();
                fragTransaction.replace(mMainLayout.getId(), emergencyFrag, "Emergency Contact Screen");
                fragTransaction.commit();
                break;
            case PROFILE_BASIC:
                Fragment profileBasicFrag = new ProfileBasicInfoFragment();
                fragTransaction.replace(mMainLayout.getId(), profileBasicFrag, "Profile Basic Info Screen");
                fragTransaction.commit();
                break;
            case SECONDARY_USER:
                Fragment secondaryUser = new AddSecondaryUserFragment();
                fragTransaction.replace(mMainLayout.getId(), secondaryUser, "Add Secondary User");
                fragTransaction.commit();
                break;
            case SIGNUP_PROFILE_DETAILS:
                Fragment personalDetailsFragment = new PersonalDetailsFragment();
                fragTransaction.replace(mMainLayout.getId(), personalDetailsFragment, "Add Profile Details Screen");
                fragTransaction.commit();
                break;
            case ADD_DEVICE:
                Fragment addDeviceFragment = new AddDeviceFragment();
                fragTransaction.replace(mMainLayout.getId(), addDeviceFragment, "Add Device Screen");
                fragTransaction.commit();
                break;
            case PASSWORD_RESET_OTP:
                Fragment passwordResetOtpFragment = new ResetPasswordOtpFragment();
                fragTransaction.replace(mMainLayout.getId(), passwordResetOtpFragment, "Reset Password Otp Screen");
                fragTransaction.commit();
                break;
            case PASSWORD_RESET:
                Fragment passwordResetFragment = new PasswordResetFragment();
                fragTransaction.replace(mMainLayout.getId(), passwordResetFragment, "Password Reset Screen");
                fragTransaction.commit();
                break;
            case FORGOT_PASSWORD:
                Fragment forgotPasswordFragment = new ForgotPasswordFragment();
                fragTransaction.replace(mMainLayout.getId(), forgotPasswordFragment, "Forgot Password Screen").addToBackStack(null);
                fragTransaction.commit();
                break;
            case VERIFICATION_STATUS:
                Fragment verificationStatusFragment = new VerificationStatusFragment();
                fragTransaction.replace(mMainLayout.getId(), verificationStatusFragment, "Verification Status Screen");
                fragTransaction.commit();
                break;
            case VERIFY_OTP:
                Fragment verifyOtp = new VerifyOTPFragment();
                fragTransaction.replace(mMainLayout.getId(), verifyOtp, "Verify OTP Screen");
                fragTransaction.commit();
                break;
            case FAQScreen:
                Fragment faqFragment = new FAQFragment();
                fragTransaction.replace(mMainLayout.getId(), faqFragment, "FAQ Screen").addToBackStack(null);
                fragTransaction.commit();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Zero entries means the current screen was shown without addToBackStack, so back goes to
        // the double-press exit check; otherwise the default handling pops the top entry.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 0) {
            quitapp();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shared handler for every fragment's listener; the fragment passes the step to show next.
     */
    @Override
    public void onFragmentInteraction(FragmentEnum action) {
        showFragment(action);

    }
    /**
     * Maps a saved step name to the fragment that resumes it. "addDevice" and "addVehicle" both
     * open ADD_DEVICE, and "otpConfirmation" opens VERIFICATION_STATUS rather than
     * OTP_CONFIRMATION. Matching is case-sensitive, so an unlisted or differently cased name such
     * as "adddevice" starts over at SIGNUP. Callers pass only non-null values, since a switch on a
     * null String throws.
     */
    private void loadLastScreen(String screen){
        switch(screen){
            case "verifyOtp":
                showFragment(FragmentEnum.VERIFY_OTP);
                break;
            case "otpConfirmation":
                showFragment(FragmentEnum.VERIFICATION_STATUS);
                break;
            case "addDevice":
                showFragment(FragmentEnum.ADD_DEVICE);
                break;
            case "addVehicle":
                showFragment(FragmentEnum.ADD_DEVICE);
                break;
            case "signupPersonalDetails":
                showFragment(FragmentEnum.SIGNUP_PROFILE_DETAILS);
                break;
            case "emergencyContacts":
                showFragment(FragmentEnum.EMERGENCY_CONTACT);
                break;
            case "secondaryUser":
                showFragment(FragmentEnum.SECONDARY_USER);
                break;
            case "activateService":
                showFragment(FragmentEnum.ACTIVATE_SERVICE);
                break;
            case "PasswordReset":
                showFragment(FragmentEnum.PASSWORD_RESET_OTP);
                break;
            default:
                showFragment(FragmentEnum.SIGNUP);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The first call sets the flag, shows a toast and posts a reset 2000 ms later; a call within
     * that window finishes the activity. For example, presses at 0 ms and 1500 ms exit, while
     * presses at 0 ms and 2500 ms only show the toast twice.
     */
    private void quitapp(){
        if (doubleBackToExitPressedOnce) {
            finish();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
    /**
     * Asks whether to continue an unfinished sign-up. OK only closes the dialog and keeps the
     * resumed fragment; Cancel starts deleting the account on the server.
     */
    public void showCompleteSignup(){
        Dialog dlg = new AlertDialog.Builder(this)
                .setTitle("Sign Up Completion")
                .setMessage(getString(R.string.continue_signup))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteUserAsyncTask();
                    }
                })
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Back dismisses the dialog just as OK would, keeping the resumed step.
                        // Returning true consumes every key, so neither back nor any other key
                        // reaches the dialog's default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        return true;
                    }
                }).create();
        dlg.show();
    }

    /**
     * Same continue-or-cancel prompt for an unfinished password reset. Cancel only clears the
     * local PasswordReset value and shows sign-in; nothing is sent to the server.
     */
    public void showCompleteResetPassword(){
        Dialog dlg = new AlertDialog.Builder(this)
                .setTitle("Reset Password")
                .setMessage("Press OK button to continue or CANCEL button to exit.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing the value means the next launch no longer resumes the reset
                        // flow.
                        Utils.setDefaults("PasswordReset", null, MainActivity.this);
                        showFragment(FragmentEnum.SIGNIN);
                    }
                })
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        return true;
                    }
                }).create();
        dlg.show();
    }

    /**
     * Sends deleteUser for the stored Email, URL-encoding the id so characters such as + or @
     * survive in the query string. The request runs asynchronously and its outcome is handled
     * entirely in the callback; the loader stays up until the callback fires.
     */
    private boolean deleteUserAsyncTask() {
        boolean deleteUserSuccessfull = false;
        String userId = Utils.getDefaults("Email", MainActivity.this);
        String URL = UrlConstants.BASE_URL + "deleteUser?userId="+Uri.encode(userId);
        System.out.println(URL);
        Utils.showLoader(MainActivity.this, "Cancelling Signup");
        Ion.with(this)
                .load(URL)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception exception, JsonObject result) {
                        // Hidden before any branch so the loader never stays on screen, whatever
                        // the outcome.
                        Utils.hideLoader();
                        // A null result means the request or its JSON parsing failed, and a
                        // generic error dialog is shown instead.
                        if (result != null) {
                            try{
                                JSONObject response = new JSONObject(result.toString());
                                // Status is compared case-insensitively, so "error" also counts. A
                                // missing status or message key throws and ends in the catch below
                                // with no dialog.
                                if(response.getString("status").equalsIgnoreCase("Error")){
                                    Utils.showDialogOk("Error", response.getString("message"), MainActivity.this);
                                }else{
                                    // On success the local tables are dropped and the stored keys
                                    // that onCreate checks are cleared, so both this screen and
                                    // the next launch start at sign-up.
                                    DatabaseHelper dbhelper = new DatabaseHelper(MainActivity.this);
                                    dbhelper.dropAllTables();

                                    Utils.setDefaults("LastScreen", null, MainActivity.this);
                                    Utils.setDefaults("Email", null, MainActivity.this);
                                    Utils.setDefaults("Phone", null, MainActivity.this);
                                    Utils.setDefaults("Password", null, MainActivity.this);
                                    Utils.setDefaults("UserLoggedIn", null, MainActivity.this);
                                    Utils.setDefaults("PasswordReset", null, MainActivity.this);
                                    Utils.setDefaults("LastScreen", null, MainActivity.this);

                                    showFragment(FragmentEnum.SIGNUP);
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        } else {
                            String message = getString(R.string.api_error_msg);
                            Utils.showDialogOk("", message,
                                    MainActivity.this);
                        }
                    }
                });
        return deleteUserSuccessfull;
    }

}
