/*
 * Runs a Google sign-in and reports the outcome to the web view that
 * BrowserShell.getBorwserShellActivity() exposes. Sign-in starts on the first onStart and again
 * when the button is tapped. The result comes back through onActivityResult. Every result path
 * loads a javascript: URL into that web view and then finishes the activity: success passes the
 * account email, while cancellation and failure pass a message.
 */
package com.elvonia.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.elvonia.core.ResourceIds;
import com.elvonia.core.webshell.BrowserShell;

public class GoogleLoginActivity extends AppCompatActivity implements
    View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

  private GoogleApiClient googleApiClient;
  /**
   * Becomes true once sign-in has started. It is saved in the instance state so that a recreated
   * activity does not start a second sign-in.
   */
  private boolean signInLaunched;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The flag is restored only on recreation; a fresh start has no saved bundle, so it begins
    // false.
    signInLaunched = savedInstanceState != null
        && savedInstanceState.getBoolean("signInLaunched", false);
    Log.d("socailLogin", "GoogleLoginActivity opening view");
    setContentView(ResourceIds.LayoutRes.google_login_activity);

    findViewById(ResourceIds.IdRes.sign_in_button).setOnClickListener(this);

    // Configure the sign-in options.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .build();

    // Build a GoogleApiClient with access to the Google Sign-In API and the
    // options specified by gso.
    googleApiClient = new GoogleApiClient.Builder(this)
        .enableAutoManage(this, this)
        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
        .build();

    // This is the same button that got the click listener above; its scopes come from the options
    // passed to the client.
    SignInButton sg = (SignInButton) findViewById(ResourceIds.IdRes.sign_in_button);
    sg.setSize(SignInButton.SIZE_STANDARD);
    sg.setScopes(gso.getScopeArray());
  }

  @Override
  public void onStart() {
    super.onStart();

    // onStart runs again when the sign-in screen returns, so the flag makes automatic sign-in
    // happen only once.
    if (!signInLaunched) {
      signInLaunched = true;
      signIn();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("signInLaunched", signInLaunched);
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d("socailLogin", "onActivityResult.  " + requestCode + " resCode " + resultCode);
    // A result with any other request code is reported to the page as a failed login.
    if (requestCode == RC_SIGN_IN) {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      handleSignInResult(result);
    } else {

      ((BrowserShell) BrowserShell.getBorwserShellActivity()).getWebview()
          .loadUrl("javascript:onSocialLoginFailed('Login Failed')");
      finish();
    }
  }

  @Override
  public void onClick(View v) {
    int i = v.getId();
    if (i == ResourceIds.IdRes.sign_in_button) {
      signIn();
    }
  }

  /**
   * enableAutoManage routes a client connection failure here, which reports the failure to the
   * page and closes the activity.
   */
  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    ((BrowserShell) BrowserShell.getBorwserShellActivity()).getWebview()
        .loadUrl("javascript:onSocialLoginFailed('Login Failed')");
    finish();
    Log.d(TAG, "onConnectionFailed:" + connectionResult);
  }


  private void signIn() {
    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
    startActivityForResult(signInIntent, RC_SIGN_IN);
  }

  private void handleSignInResult(GoogleSignInResult result) {
    Log.d(TAG, "handleSignInResult:" + result.isSuccess());
    Log.d("socailLogin", "handleSignInResult:" + result.isSuccess());
    // On success the escaped email is passed as a single-quoted argument to the page's
    // onSocialLoginSuccess. Otherwise the page gets onSocialLoginFailed with 'Login cancelled'.
    if (result.isSuccess()) {
      // Signed in successfully, pass the account email to the web view.
      GoogleSignInAccount acct = result.getSignInAccount();

      Log.d("socailLogin", "acct.getEmail():" + acct.getEmail());

      ((BrowserShell) BrowserShell.getBorwserShellActivity()).getWebview()
          .loadUrl("javascript:onSocialLoginSuccess('" + escapeJs(acct.getEmail())
              + "')");

    } else {
      ((BrowserShell) BrowserShell.getBorwserShellActivity()).getWebview()
          .loadUrl("javascript:onSocialLoginFailed('Login cancelled')");
    }
    finish();
  }

  // Escapes a value for use inside a single-quoted JavaScript string.
  private static String escapeJs(String value) {
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again: a'b becomes a\'b and a\b becomes a\\b. A null email becomes the text
    // null.
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
  }

  private static final String TAG = "SignInActivity";
  /**
   * onActivityResult compares against this code to recognise the sign-in result.
   */
  private static final int RC_SIGN_IN = 9001;


}
