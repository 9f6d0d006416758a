// Stand-in for Google's sign-in behind the framework's Credential Manager, which androidx.credentials
// calls at sdk 34 and later. For a Sign in with Google option it answers, from that option's own
// data, an ID token for the device's first Google account: a JWT whose payload holds sub, email,
// name, aud (the server client ID) and nonce. It is unsigned ("alg": "none"): no Google key is
// here. With no Google account on the device it answers that there is no credential.
package com.talvalia.agenthub.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {

  public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
  public static final String DISPLAY_NAME_KEY = "name";

  /**
   * The cancellation signal is ignored here, unlike the framework, which can cancel the pending
   * request through it; the first Google account is also taken without showing any account
   * chooser.
   */
  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
    AccountManager accounts = AccountManager.get(context);
    Account[] google = accounts.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
    for (android.credentials.CredentialOption option : request.getCredentialOptions()) {
      if (google.length == 0 || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(
          option.getCredentialRetrievalData().getString(
              GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE))) {
        continue;
      }
      GetSignInWithGoogleOption asked =
          GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData());
      String email = google[0].name;
      String name = accounts.getUserData(google[0], DISPLAY_NAME_KEY);
      String idToken;
      try {
        long now = System.currentTimeMillis() / 1000;
        // Unlike Google, whose sub is a numeric account ID, sub here is a name-based UUID of the
        // email, so it stays the same for that email across runs.
        JSONObject payload = new JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("sub", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString())
            .put("email", email)
            .put("name", name)
            .put("aud", asked.getServerClientId())
            .put("nonce", asked.getNonce())
            .put("iat", now)
            .put("exp", now + 3600);
        idToken = b64u("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64u(payload.toString()) + ".";
      } catch (org.json.JSONException e) {
        throw new IllegalStateException(e);
      }
      GoogleIdTokenCredential credential =
          new GoogleIdTokenCredential(email, idToken, name, null, null, null, null);
      Credential answer = new Credential(
          GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.getData());
      executor.execute(() -> callback.onResult(new GetCredentialResponse(answer)));
      return;
    }
    executor.execute(() -> callback.onError(new GetCredentialException(
        GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device.")));
  }

  private static String b64u(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
