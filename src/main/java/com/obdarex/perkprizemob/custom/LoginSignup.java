/*
 * Runs email signup, email login, Facebook login and logout for an Android screen. It checks
 * EditText input and calls AuthAPIRequestController, then keeps the returned access token in the
 * shared preferences held by Utils. The public entry points validate input and hand off to
 * authenticateLogin, authenticateSignUp or getFBUserData. Each of these shows a progress dialog
 * and makes an asynchronous request; on success it writes the login keys and starts MainActivity,
 * with any redirect_url as its data. Failures close the dialog through dissmissProgressDialog and
 * report through showAlertDialogOnAPIFailure. The Facebook path needs the host activity to forward
 * its activity results to handleActivityResult, and the code casts mContext to Activity, so the
 * context passed in must be one.
 */
package com.obdarex.perkprizemob.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obdarex.perkprizemob.MainActivity;
import com.obdarex.perkprizemob.aphone.R;
import com.obdarex.perkprizemob.async.UnAssignUserDevice;
import com.obdarex.perkprizemob.utils.Utils;
import com.jalsafen.request.ErrorType;
import com.jalsafen.request.OnRequestFinishedListener;
import com.jalsafen.request.PerkResponse;
import com.jalsafen.request.auth.AuthAPIRequestController;
import com.jalsafen.request.auth.AuthenticatedSession;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps form text and tokens on the instance between a validation call and its asynchronous
 * callback. The email progress dialog lives in the static Utils.pdia, so starting a second request
 * replaces the reference to the first dialog.
 */
public class LoginSignup {
    /**
     * Progress dialog for the Facebook flow only; it is created in getFBUserData and dismissed in
     * both callbacks of the session request.
     */
    ProgressDialog pDialog;
    /**
     * Filled in by getFBUserData; FB_emailID keeps its earlier value, initially empty, when the
     * Graph response carries no email.
     */
    private String FB_accessToken = "", FB_userID = "", FB_emailID = "";
    private String loginUserId = "", loginAccessToken = "", refreshToken = "";
    private String signupEmailText = "", signupPasswordText = "";
    private String emailText = "", passwordText = "";
    /**
     * When true, the next logoutCall leaves the Facebook session alone and resets this flag, so it
     * affects a single logout.
     */
    public  boolean switchAccount = false;
    private static Dialog signupDialog;
    /**
     * Deep link set as intent data on MainActivity after a successful email or Facebook login; an
     * empty string means no data is attached.
     */
    String redirect_url = "";
    public Context mContext;
    private Resources mResources;
    /**
     * Collects Facebook login results; it does nothing until handleActivityResult passes the
     * activity result into it.
     */
    CallbackManager callbackManager;
    /**
     * Builds the helper with no redirect; the login, signup, Facebook and error-dialog paths cast
     * mContext to Activity, so callers pass one.
     */
    public LoginSignup(Context _context) {
        mContext = _context;
        callbackManager = CallbackManager.Factory.create();
        mResources = mContext.getResources();
    }

    /**
     * Same as the one-argument constructor, but stores a redirect URL for successful email and
     * Facebook logins to attach to the MainActivity intent.
     */
    public LoginSignup(Context _context, String redirect_url) {
        mContext = _context;
        callbackManager = CallbackManager.Factory.create();
        this.redirect_url = redirect_url;
        mResources = mContext.getResources();
    }

    // Handle logout
    public void logoutCall() {
        /* UnAsign User from Device */
        new UnAssignUserDevice(mContext).execute(Utils.sharedPreferences.getString("prefAccess_token", ""));
        // The unassign task above receives the token read before this point, because the writes
        // that follow blank prefAccess_token.
        Utils.editor.putString("prefEmailId", "");
        Utils.editor.putString("prefUserId", "");
        Utils.editor.putString("prefAccess_token", "");
        Utils.editor.putString("prefRefreshAccess_token", "");
        // The balance is reset to the string "100", not blanked like the other currency values.
        Utils.editor.putString("perkBalance", "100");
        Utils.editor.putString("perkAvailableCurrency", "");
        Utils.editor.putString("perkPendingCurrency", "");
        Utils.editor.putString("perkTokens", "");
        Utils.editor.putString("loginCheck", "");
        Utils.editor.putString("prefFirstName", "");
        Utils.editor.putString("prefLastName", "");
        Utils.editor.putString("referralCode", "");
        Utils.editor.putLong("prefExpires_in", 0);
        Utils.editor.putLong("prefSystemMills", 0);
        Utils.editor.putInt("lifetime_count", 0);
        Utils.editor.putInt("earning_session_count", 0);
        Utils.editor.putInt("views_required", 0);
        Utils.editor.putInt("views_required_next_award", 0);
        Utils.editor.putInt("next_level_percentage", 0);
        Utils.editor.putInt("current_user_level", 0);
        Utils.editor.putInt("next_user_level", 0);
        Utils.editor.putBoolean("fbConnected", false);
        Utils.editor.putBoolean("FBProfileLike", false);
        Utils.editor.putBoolean("fblike_close", false);
        Utils.editor.putInt("fblike_launch_count", 0);
        // Commits the blanked session values before the cookie and Facebook cleanup runs.
        Utils.editor.commit();
        // Clears WebView cookies; any exception is swallowed so logout goes on. createInstance is
        // called first so the sync manager exists before CookieManager is used.
        try {
            CookieSyncManager.createInstance(mContext);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        } catch (Exception e) {
        }
        // A switch-account logout keeps the current Facebook token and profile; an ordinary logout
        // clears the SDK token, the profile and the LoginManager state.
        if (switchAccount) {
            switchAccount = false;
        } else {
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);
            LoginManager.getInstance().logOut();
        }
        // Removes every key in the preference file, including those just written, then stores
        // logout as the string "true" through a fresh editor.
        Utils.sharedPreferences.edit().clear().commit();
        Utils.editor.putBoolean("walkthrough",false);
        Utils.sharedPreferences.edit().putString("logout", "true").commit();

    }

    /**
     * Handles signup from the keyboard enter action. Both fields must be non-empty, the password
     * at least 8 characters and the email accepted by Utils.isEmailValid before the keyboard is
     * hidden and authenticateSignUp is called. When offline it only shows a toast and reads no
     * fields.
     */
    public void signUpWithEnterKey(final EditText signupEmail, final EditText signupPassword){
    	if(Utils.isNetworkAvailable(mContext)) {
    	    signupEmailText = signupEmail.getText().toString();
            signupPasswordText = signupPassword.getText().toString();
            // The non-short-circuit | evaluates both tests; either empty field enters this branch,
            // and each empty field gets its own inline error.
            if (signupEmailText.equals("") | signupPasswordText.equals("")) {
                if (signupEmailText.length() == 0)
                    signupEmail.setError(mResources.getString(R.string.enter_email_id));
                if (signupPasswordText.length() == 0)
                    signupPassword.setError(mResources.getString(R.string.enter_password));
            } else {
                // A 7-character password stops here with a dialog; 8 or more moves on to the email
                // check.
                if(signupPasswordText.length() < 8) {
                    ContextThemeWrapper cw = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Light);
                    final AlertDialog alertDialog = new AlertDialog.Builder(cw).create();
                    alertDialog.setTitle(mResources.getString(R.string.invalid_input));
                    alertDialog.setMessage(mResources.getString(R.string.password_validation_msg));
                    alertDialog.setButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    // The email format is checked only after the length test passes, so a short
                    // password with a bad email reports the password first.
                    if (Utils.isEmailValid(signupEmailText)) {
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(signupEmail.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(signupPassword.getWindowToken(), 0);
                        authenticateSignUp(signupEmailText, signupPasswordText);
                    } else {
                        ContextThemeWrapper cw = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Light);
                        final AlertDialog alertDialog = new AlertDialog.Builder(cw).create();
                        alertDialog.setTitle(mResources.getString(R.string.invalid_email));
                        alertDialog.setMessage(mResources.getString(R.string.imvail_email_msg));
                        alertDialog.setButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
            } else {
                Toast.makeText(mContext, R.string.no_connectivity_msg, Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Same checks as signUpWithEnterKey, but it accepts passwords of 6 characters or more. A
     * 6-character password therefore reaches the email check here and would be refused there. The
     * invalid-email dialog uses valid_email_msg.
     */
    public void signUpWithEmail(final EditText signupEmail, final EditText signupPassword){
        signupEmailText = signupEmail.getText().toString();
        signupPasswordText = signupPassword.getText().toString();
        // The field text is already stored in signupEmailText and signupPasswordText by this
        // point, even when there is no network.
        if(Utils.isNetworkAvailable(mContext)) {
            if (signupEmailText.equals("") | signupPasswordText.equals("")) {
                if (signupEmailText.length() == 0)
                    signupEmail.setError(mResources.getString(R.string.enter_email_id));
                if (signupPasswordText.length() == 0)
                    signupPassword.setError(mResources.getString(R.string.enter_password));
            } else {
                if(signupPasswordText.length() < 6) {
                    ContextThemeWrapper cw = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Light);
                    final AlertDialog alertDialog = new AlertDialog.Builder(cw).create();
                    alertDialog.setTitle(mResources.getString(R.string.invalid_input));
                    alertDialog.setMessage(mResources.getString(R.string.password_validation_msg));
                    alertDialog.setButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    if (Utils.isEmailValid(signupEmailText)) {
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(signupEmail.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(signupPassword.getWindowToken(), 0);
                        authenticateSignUp(signupEmailText, signupPasswordText);
                    } else {
                        ContextThemeWrapper cw = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Light);
                        final AlertDialog alertDialog = new AlertDialog.Builder(cw).create();
                        alertDialog.setTitle(mResources.getString(R.string.invalid_email));
                        alertDialog.setMessage(mResources.getString(R.string.valid_email_msg));
                        alertDialog.setButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                }

            }
        } else {
            Toast.makeText(mContext, mResources.getString(R.string.no_connectivity_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks that both fields are non-empty and that the email is valid, then calls
     * authenticateLogin; login has no password length rule.
     */
    public void loginWithEnterKey(final EditText edtEmail, final EditText edtPassword) {
        if(Utils.isNetworkAvailable(mContext)) {
            emailText = edtEmail.getText().toString();
            passwordText = edtPassword.getText().toString();
            if (emailText.equals("") | passwordText.equals("")) {
                // EditText.length() is the length of the field's text, so this matches the
                // emptiness test on emailText above.
                if (edtEmail.length() == 0)
                    edtEmail.setError(mResources.getString(R.string.enter_email_id));
                if (edtPassword.length() == 0)
                    edtPassword.setError(mResources.getString(R.string.enter_password));
            } else {
                if(Utils.isEmailValid(emailText)) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
                    authenticateLogin(emailText,passwordText);
                }  else {
                    ContextThemeWrapper cw = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Light);
                    final AlertDialog alertDialog = new AlertDialog.Builder(cw).create();
                    alertDialog.setTitle(mResources.getString(R.string.invalid_email));
                    alertDialog.setMessage(mResources.getString(R.string.valid_email_msg_login));
                    alertDialog.setButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        } else {
            Toast.makeText(mContext, mResources.getString(R.string.no_connectivity_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as loginWithEnterKey; the only difference is that the invalid-email dialog takes
     * its title from invalid_input.
     */
    public void loginWithEmail(final EditText edtEmail, final EditText edtPassword) {
        if(Utils.isNetworkAvailable(mContext)) {
            emailText = edtEmail.getText().toString();
            passwordText = edtPassword.getText().toString();
            if (emailText.equals("") | passwordText.equals("")) {
                if (edtEmail.length() == 0)
                    edtEmail.setError(mResources.getString(R.string.enter_email_id));
                if (edtPassword.length() == 0)
                    edtPassword.setError(mResources.getString(R.string.enter_password));
            } else {
                if(Utils.isEmailValid(emailText)) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtEmail.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
                    authenticateLogin(emailText,passwordText);
                }  else {
                    ContextThemeWrapper cw = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Light);
                    final AlertDialog alertDialog = new AlertDialog.Builder(cw).create();
                    alertDialog.setTitle(mResources.getString(R.string.invalid_input));
                    alertDialog.setMessage(mResources.getString(R.string.valid_email_msg_login));
                    alertDialog.setButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        } else {
            Toast.makeText(mContext, mResources.getString(R.string.no_connectivity_msg), Toast.LENGTH_SHORT).show();
        }
    }

    public void loginWithFacebook(){
        final LoginManager loginManager = LoginManager.getInstance();
        // Sets the callback to null before the new login starts, so no handler is registered while
        // the login is launched.
        loginManager.registerCallback(callbackManager, null);
        // Opens the Facebook login asking only for email. The result comes back later through
        // handleActivityResult, so the callback registered on the next statement is already in
        // place when it arrives.
        loginManager.logInWithReadPermissions((Activity) mContext, Arrays.asList("email"));
        loginManager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (loginResult.getAccessToken() != null) {
                            // If email was declined, login is requested again with the same
                            // permission, and the new result comes back to this same callback;
                            // each decline starts another request.
                            if (loginResult.getAccessToken().getDeclinedPermissions().contains("email")) {
                                Log.d("xyz", "email permission not there");
                                LoginManager.getInstance().logInWithReadPermissions((Activity) mContext,
                                        Arrays.asList("email"));
                            } else {
                                getFBUserData(loginResult);
                            }
                        }
                    }
                    // Cancel and error are ignored: no dialog is shown and no state changes.
                    @Override
                    public void onCancel() {
                    }
                    @Override
                    public void onError(FacebookException exception) {
                    }

                });
    }

    /**
     * Shows a blocking progress dialog and fetches the user's email from the Graph /me endpoint.
     * It then exchanges the Facebook token for an app session and stores it before opening
     * MainActivity.
     */
    void getFBUserData(final LoginResult loginResult) {
        ContextThemeWrapper cw = new ContextThemeWrapper( mContext, android.R.style.Theme_Holo_Light);
        pDialog = new ProgressDialog(cw);
        pDialog.setMessage(mResources.getString(R.string.loading_please_wait));
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(false);
        try {
            // show() can throw BadTokenException when the activity window is gone; it is caught so
            // the Graph request still runs.
            pDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
        FB_accessToken = loginResult.getAccessToken().getToken();
        FB_userID = loginResult.getAccessToken().getUserId();
        // The expiry Date is sent to the server below through String.valueOf, which gives
        // Date.toString text.
        final Date facebookAccessTokenExpiration = loginResult.getAccessToken().getExpires();
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // A missing email throws JSONException and a null object throws
                            // NullPointerException; both are caught, and authentication goes on
                            // with whatever FB_emailID already holds.
                            FB_emailID = object.getString("email");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch (NullPointerException ne) {
                            ne.printStackTrace();
                        }
                        // Runs only inside the Graph callback, after the email lookup has
                        // finished, so FB_emailID is settled before the success path stores it.
                        AuthAPIRequestController.INSTANCE.authenticateWithFacebook(mContext, FB_accessToken, String.valueOf(facebookAccessTokenExpiration),  new OnRequestFinishedListener<AuthenticatedSession>() {
                            @Override
                            public void onSuccess(@NonNull AuthenticatedSession authenticatedSession, @Nullable String message) {
                                // Closes Utils.pdia and the pDialog shown by this method.
                                dissmissProgressDialog();
                                pDialog.dismiss();
                                loginAccessToken = authenticatedSession.getAccessToken();
                                // Records Facebook as the login method; unlike the email paths,
                                // walkthrough and referral_shown are not written here.
                                Utils.editor.putString("loginCheck", "usingFacebook");
                                Utils.editor.putString("prefEmailId", FB_emailID);
                                Utils.editor.putString("prefAccess_token", loginAccessToken);
                                Utils.editor.commit();
                                Intent intent = new Intent(mContext, MainActivity.class);
                                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the
                                // task is reused, the activities above it are removed, and it
                                // receives the intent in onNewIntent.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                if (!redirect_url.equals("")) {
                                    intent.setData(Uri.parse(redirect_url));
                                }
                                // Starting MainActivity and then finishing closes the login
                                // screen.
                                mContext.startActivity(intent);
                                ((Activity) mContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                                ((Activity)mContext).finish();
                            }
                            @Override
                            public void onFailure(@NonNull ErrorType error, @Nullable PerkResponse<AuthenticatedSession> perkResponse) {
                                dissmissProgressDialog();
                                // The Facebook loading dialog is not cancelable, so close it here
                                try {
                                    pDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // A null response falls back to the invalid_state string;
                                // otherwise the server's message is shown.
                                String errorMessage = (perkResponse!=null) ? perkResponse.getMessage() : mContext.getResources().getString(R.string.invalid_state);
                                showAlertDialogOnAPIFailure(errorMessage);
                            }
                        });

                    }
                });

        Log.d("xyz", "FB_userID "+FB_userID);
        Bundle parameters = new Bundle();
        // Limits the /me request to the email field; the parameters are set before executeAsync so
        // the request includes them.
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Must be called from the host activity's onActivityResult; without it the Facebook callback
     * registered in loginWithFacebook never runs.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void authenticateLogin(final String emailText, final String passwordText) {
        // Replaces the shared Utils.pdia; dissmissProgressDialog closes whichever dialog this
        // field holds when the callback runs.
        Utils.pdia = new ProgressDialog(mContext);
        Utils.pdia.setMessage(mResources.getString(R.string.login_msg));
        Utils.pdia.show();
        AuthAPIRequestController.INSTANCE.authenticateWithEmail(mContext, emailText, passwordText, new OnRequestFinishedListener<AuthenticatedSession>() {
            @Override
            public void onSuccess(@NonNull AuthenticatedSession authenticatedSession, @Nullable String message) {
                dissmissProgressDialog();
                loginAccessToken = authenticatedSession.getAccessToken();
                Utils.editor.putString("loginCheck", "usingEmail");
                Utils.editor.putString("prefEmailId", emailText);
                Utils.editor.putString("prefAccess_token", loginAccessToken);
                // Email login sets walkthrough to true, and the following lines also set
                // referral_shown, each group with its own commit.
                Utils.editor.putBoolean("walkthrough", true);
                Utils.editor.commit();
                Toast.makeText(mContext, mResources.getString(R.string.sucessfully_authenticated), Toast.LENGTH_SHORT).show();
                Utils.editor.putBoolean("referral_shown", true);
                Utils.editor.commit();
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (!redirect_url.equals("")) {
                    intent.setData(Uri.parse(redirect_url));
                }
                // The activity finishes right after MainActivity starts; the second dismiss of
                // Utils.pdia below is wrapped in try so an exception there is only printed.
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                ((Activity)mContext).finish();
                try {
                    Utils.pdia.dismiss();
                }catch (Exception e){e.printStackTrace();}
            }
            @Override
            public void onFailure(@NonNull ErrorType error, @Nullable PerkResponse<AuthenticatedSession> perkResponse) {
                dissmissProgressDialog();
                String errorMessage = (perkResponse!=null) ? perkResponse.getMessage() : mContext.getResources().getString(R.string.invalid_state);
                showAlertDialogOnAPIFailure(errorMessage);
            }
        });
    }

    /**
     * Dismisses Utils.pdia; if the field is null or the window is gone, the exception is printed
     * and ignored so the caller's callback goes on.
     */
    private void dissmissProgressDialog() {
        try {
            Utils.pdia.dismiss();
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Registers by email, passing the password as both password and confirmation and null for the
     * two trailing arguments. This progress dialog can be cancelled by the user; no cancel
     * listener is set, so that only hides it.
     */
    private void authenticateSignUp(final String username, final String password) {
        Utils.pdia = new ProgressDialog(mContext);
        Utils.pdia.setMessage(mResources.getString(R.string.account_setup_msg));
        Utils.pdia.setCanceledOnTouchOutside(true);
        Utils.pdia.setCancelable(true);
        Utils.pdia.show();

        AuthAPIRequestController.INSTANCE.registerWithEmail(mContext, username, password, password, null, null, new OnRequestFinishedListener<AuthenticatedSession>() {
            @Override
            public void onSuccess(@NonNull AuthenticatedSession authenticatedSession, @Nullable String message) {
                dissmissProgressDialog();
                // Stores the same keys as email login, then shows a non-cancelable confirmation
                // dialog; MainActivity starts only when OK is pressed.
                loginAccessToken = authenticatedSession.getAccessToken();
                Utils.editor.putString("loginCheck", "usingEmail");
                Utils.editor.putString("prefEmailId", username);
                Utils.editor.putString("prefAccess_token", loginAccessToken);
                Utils.editor.putBoolean("referral_shown", true);
                Utils.editor.putBoolean("walkthrough", true);
                Utils.editor.commit();
                final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setCancelable(false);
                alertDialog.setTitle(mResources.getString(R.string.signup_thanks_msg));
                alertDialog.setMessage(mResources.getString(R.string.signup_confirm_msg));
                alertDialog.setButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A plain intent: no flags and no redirect_url, unlike the login paths.
                        Intent intent = new Intent(mContext, MainActivity.class);
                        mContext.startActivity(intent);
                        ((Activity)mContext).finish();
                        ((Activity)mContext).overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
            @Override
            public void onFailure(@NonNull ErrorType error, @Nullable PerkResponse<AuthenticatedSession> perkResponse) {
                dissmissProgressDialog();
                String errorMessage = (perkResponse!=null) ? perkResponse.getMessage() : mContext.getResources().getString(R.string.invalid_state);
                showAlertDialogOnAPIFailure(errorMessage);
            }
        });
    }

    /**
     * Shows a one-button error dialog. It returns without showing anything when mContext is null
     * or the activity is finishing, because a dialog cannot attach to a window that is being torn
     * down.
     */
    private void showAlertDialogOnAPIFailure(final String errorMessage) {
        if (mContext == null) return;
        if (((Activity) mContext).isFinishing())
            return;
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setTitle(mResources.getString(R.string.error));
        alertDialog.setMessage(errorMessage);
        alertDialog.setCanceledOnTouchOutside(false);
        // Non-cancelable and not closed by outside touches, so only the OK button dismisses it.
        alertDialog.setCancelable(false);
        alertDialog.setButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
