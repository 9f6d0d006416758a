/*
 * Exposes native device features to a Capacitor web app: a P-256 signing key held in the Android
 * keystore, one persisted pairing record, a QR scan through a separate activity, native Google
 * sign-in, and browser-based OAuth. Each @PluginMethod settles its PluginCall by resolve or
 * reject, in some cases later from a callback, a posted main-thread task or a worker thread. The
 * OAuth methods share one pending call, one loopback ServerSocket and an oauthResolved flag, all
 * guarded by oauthLock. A call is settled only by whoever first sets oauthResolved under that
 * lock, whether a deep link, a loopback request, a resume check, a timeout or a newer flow.
 * prepareOAuthLoopback must run before presentOAuthLoopback, because presentOAuthLoopback only
 * uses the socket that prepare left open.
 */
package com.talvalia.agenthub;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;

@CapacitorPlugin(
    name = "AgentHubMobile",
    permissions = {
        @Permission(alias = "camera", strings = {Manifest.permission.CAMERA})
    }
)
public class AgentHubMobilePlugin extends Plugin {

  private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  // Single alias, so at most one signing key exists, and every key method below reads or replaces
  // this same entry.
  private static final String KEY_ALIAS = "com.example.agenthub.signing.p256";

  // URL-safe alphabet with no padding and no line breaks, so the 65-byte public key becomes an
  // 87-character string with no '=' or newline.
  private static String b64uEncode(byte[] data) {
    return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  private static byte[] b64uDecode(String s) {
    return Base64.decode(s, Base64.URL_SAFE);
  }

  // BigInteger.toByteArray is signed big-endian, so a coordinate with its top bit set comes back
  // as 33 bytes with a leading 0x00, and a small one comes back shorter. Example: a 31-byte value
  // is copied into out[1..31], leaving out[0] as zero. Any other length throws.
  private static byte[] bigIntTo32Bytes(BigInteger v) {
    byte[] raw = v.toByteArray();
    byte[] out = new byte[32];
    if (raw.length == 32) {
      System.arraycopy(raw, 0, out, 0, 32);
      return out;
    }
    if (raw.length == 33 && raw[0] == 0x00) {
      System.arraycopy(raw, 1, out, 0, 32);
      return out;
    }
    if (raw.length < 32) {
      System.arraycopy(raw, 0, out, 32 - raw.length, raw.length);
      return out;
    }
    throw new IllegalArgumentException("Invalid P-256 coordinate length: " + raw.length);
  }

  // Builds the SEC1 uncompressed point: 0x04, then X in bytes 1 to 32, then Y in bytes 33 to 64,
  // for 65 bytes in total.
  private static byte[] exportSec1Uncompressed(ECPublicKey key) {
    ECPoint w = key.getW();
    byte[] x = bigIntTo32Bytes(w.getAffineX());
    byte[] y = bigIntTo32Bytes(w.getAffineY());

    byte[] out = new byte[65];
    out[0] = 0x04;
    System.arraycopy(x, 0, out, 1, 32);
    System.arraycopy(y, 0, out, 33, 32);
    return out;
  }

  // Synchronized so that concurrent ensureSigningKey and sign calls cannot both find the alias
  // missing and generate two keys in turn.
  private synchronized KeyStore.PrivateKeyEntry getOrCreateSigningEntry() throws Exception {
    KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
    // The AndroidKeyStore has to be loaded, with a null parameter, before any alias can be
    // queried.
    ks.load(null);

    if (ks.containsAlias(KEY_ALIAS)) {
      KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
      if (entry instanceof KeyStore.PrivateKeyEntry) {
        return (KeyStore.PrivateKeyEntry) entry;
      }
      // An alias that holds something other than a private key entry is removed, so that
      // generation below can reuse the name.
      ks.deleteEntry(KEY_ALIAS);
    }

    // StrongBox is only tried on API 28 and later, and only when the device reports the feature.
    // Any failure during that attempt falls through to an ordinary keystore key under the same
    // alias.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager pm = getContext().getPackageManager();
      boolean hasStrongBox = pm.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
      if (hasStrongBox) {
        try {
          KeyPairGenerator gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
          KeyGenParameterSpec spec =
              new KeyGenParameterSpec.Builder(
                      KEY_ALIAS,
                      KeyProperties.PURPOSE_SIGN)
                  .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                  .setDigests(KeyProperties.DIGEST_SHA256)
                  .setIsStrongBoxBacked(true)
                  .build();
          gen.initialize(spec);
          gen.generateKeyPair();
          // Generating the pair stores it under KEY_ALIAS, so the entry is read back from the
          // keystore rather than taken from the returned KeyPair.
          return (KeyStore.PrivateKeyEntry) ks.getEntry(KEY_ALIAS, null);
        } catch (Exception ignored) {
          // Fall back to a key without StrongBox.
        }
      }
    }

    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
    KeyGenParameterSpec spec =
        new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build();
    keyGen.initialize(spec);
    KeyPair kp = keyGen.generateKeyPair();
    if (kp == null) {
      throw new IllegalStateException("AndroidKeyStore failed to generate P-256 keypair.");
    }

    return (KeyStore.PrivateKeyEntry) ks.getEntry(KEY_ALIAS, null);
  }

  // Reports whether the key lives in a TEE or StrongBox. API 31 and later use the security level,
  // while older versions use isInsideSecureHardware. Any failure to read KeyInfo counts as false.
  private static boolean isHardwareBacked(PrivateKey privateKey) {
    try {
      KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), ANDROID_KEYSTORE);
      KeyInfo info = factory.getKeySpec(privateKey, KeyInfo.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        int level = info.getSecurityLevel();
        return level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
            || level == KeyProperties.SECURITY_LEVEL_STRONGBOX;
      }
      return info.isInsideSecureHardware();
    } catch (Exception ignored) {
      return false;
    }
  }

  @PluginMethod
  public void ensureSigningKey(PluginCall call) {
    try {
      KeyStore.PrivateKeyEntry entry = getOrCreateSigningEntry();
      ECPublicKey ecPub = (ECPublicKey) entry.getCertificate().getPublicKey();
      byte[] pubUncompressed = exportSec1Uncompressed(ecPub);
      JSObject ret = new JSObject();
      ret.put("publicKeyB64u", b64uEncode(pubUncompressed));
      ret.put("hardwareBacked", isHardwareBacked(entry.getPrivateKey()));
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("AndroidKeyStore key initialization failed: " + e.getMessage(), e);
    }
  }

  @PluginMethod
  public void sign(PluginCall call) {
    String dataB64u = call.getString("dataB64u");
    if (dataB64u == null || dataB64u.isEmpty()) {
      call.reject("Missing dataB64u.");
      return;
    }

    try {
      // Generates a key if none exists, so after deleteSigningKey the signature verifies only
      // against the new public key that ensureSigningKey reports.
      byte[] data = b64uDecode(dataB64u);
      KeyStore.PrivateKeyEntry entry = getOrCreateSigningEntry();
      Signature sig = Signature.getInstance("SHA256withECDSA");
      sig.initSign(entry.getPrivateKey());
      sig.update(data);
      // SHA256withECDSA hashes the data itself, and the output is an ASN.1 DER sequence of r and s
      // with a varying length, not a fixed 64-byte r||s. The "format" field says so.
      byte[] sigDer = sig.sign();

      JSObject ret = new JSObject();
      ret.put("signatureB64u", b64uEncode(sigDer));
      ret.put("format", "der");
      call.resolve(ret);
    } catch (Exception e) {
      call.reject("AndroidKeyStore signing failed: " + e.getMessage(), e);
    }
  }

  @PluginMethod
  public void deleteSigningKey(PluginCall call) {
    try {
      KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
      ks.load(null);
      // Resolves successfully even when no key exists, so deleting twice is harmless.
      if (ks.containsAlias(KEY_ALIAS)) {
        ks.deleteEntry(KEY_ALIAS);
      }
      call.resolve();
    } catch (Exception e) {
      call.reject("Failed to delete signing key: " + e.getMessage(), e);
    }
  }

  private static final String PREFS_NAME = "com.example.agenthub.pairing";
  private static final String PREFS_RECORD_KEY = "active_hub";

  // Private preferences file that holds a single JSON string under PREFS_RECORD_KEY, so only one
  // pairing record exists at a time.
  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  @PluginMethod
  public void loadPairingRecord(PluginCall call) {
    String record = prefs().getString(PREFS_RECORD_KEY, null);
    JSObject out = new JSObject();
    // A missing record is returned as JSON null rather than leaving the key out. The stored string
    // is passed through unparsed.
    out.put("recordJson", record == null ? JSObject.NULL : record);
    call.resolve(out);
  }

  @PluginMethod
  public void savePairingRecord(PluginCall call) {
    String recordJson = call.getString("recordJson");
    if (recordJson == null) {
      call.reject("Missing recordJson.");
      return;
    }
    // apply() writes to disk asynchronously, so the call resolves before persistence completes. An
    // empty string is accepted and stored.
    prefs().edit().putString(PREFS_RECORD_KEY, recordJson).apply();
    call.resolve();
  }

  @PluginMethod
  public void clearPairingRecord(PluginCall call) {
    prefs().edit().remove(PREFS_RECORD_KEY).apply();
    call.resolve();
  }

  @PluginMethod
  public void scanQrCode(PluginCall call) {
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      // The string names the @PermissionCallback method below, so renaming
      // onCameraPermissionResult requires changing it here too.
      requestPermissionForAlias("camera", call, "onCameraPermissionResult");
      return;
    }
    launchQrScanner(call);
  }

  @PermissionCallback
  private void onCameraPermissionResult(PluginCall call) {
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      launchQrScanner(call);
    } else {
      call.reject("Camera permission is needed to scan the pairing QR code.");
    }
  }

  private void launchQrScanner(PluginCall call) {
    Intent intent = new Intent(getContext(), QrScannerActivity.class);
    // "onQrScanResult" must match the @ActivityCallback method name, and the saved call is handed
    // back to that method.
    startActivityForResult(call, intent, "onQrScanResult");
  }

  @ActivityCallback
  private void onQrScanResult(PluginCall call, ActivityResult result) {
    // The bridge can pass a null call when the saved call is no longer available, in which case
    // there is nothing to settle.
    if (call == null) {
      return;
    }
    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
      // The scanner activity is expected to return the decoded text in the "qr_uri" extra. A
      // missing, blank or cancelled result is reported as "Scan cancelled."
      String qrUri = result.getData().getStringExtra("qr_uri");
      if (qrUri != null && !qrUri.trim().isEmpty()) {
        JSObject out = new JSObject();
        out.put("qrUri", qrUri.trim());
        call.resolve(out);
        return;
      }
    }
    call.reject("Scan cancelled.");
  }

  @PluginMethod
  public void signInWithGoogleNative(PluginCall call) {
    String serverClientId = call.getString("serverClientId");
    String nonce = call.getString("nonce");
    // Both values are trimmed before use, so inputs that are only whitespace are rejected here
    // rather than failing inside Credential Manager.
    if (serverClientId == null || serverClientId.trim().isEmpty()) {
      call.reject("Google client ID is missing.", "INVALID_CONFIGURATION");
      return;
    }
    if (nonce == null || nonce.trim().isEmpty()) {
      call.reject("Google sign-in nonce is missing.", "INVALID_NONCE");
      return;
    }

    AppCompatActivity activity = getActivity();
    if (activity == null) {
      call.reject("Activity unavailable.", "NO_ACTIVITY");
      return;
    }

    // The nonce is passed into the Google ID token request, so the server can match it against the
    // issued token.
    GetSignInWithGoogleOption googleOption = new GetSignInWithGoogleOption.Builder(
            serverClientId.trim())
        .setNonce(nonce.trim())
        .build();
    GetCredentialRequest request = new GetCredentialRequest.Builder()
        .addCredentialOption(googleOption)
        .build();

    // The callbacks run on the main executor. The CancellationSignal is never triggered here, so
    // the request ends only through onResult or onError.
    CredentialManager.create(getContext()).getCredentialAsync(
        activity,
        request,
        new CancellationSignal(),
        ContextCompat.getMainExecutor(getContext()),
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override
          public void onResult(GetCredentialResponse response) {
            Credential credential = response.getCredential();
            // Sign in with Google results arrive as a CustomCredential with the Google ID token
            // type. Any other credential is rejected before parsing.
            if (!(credential instanceof CustomCredential)
                || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(
                    credential.getType())) {
              call.reject("Google returned an unsupported credential.",
                  "UNSUPPORTED_CREDENTIAL");
              return;
            }
            try {
              GoogleIdTokenCredential googleCredential =
                  GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
              JSObject out = new JSObject();
              out.put("idToken", googleCredential.getIdToken());
              out.put("email", googleCredential.getEmail());
              out.put("displayName", googleCredential.getDisplayName());
              call.resolve(out);
            } catch (RuntimeException error) {
              call.reject("Google returned an invalid identity token.",
                  "INVALID_ID_TOKEN", error);
            }
          }

          @Override
          public void onError(GetCredentialException error) {
            // User dismissal gets its own SIGN_IN_CANCELLED code so the web side can tell it apart
            // from real failures.
            if (error instanceof GetCredentialCancellationException) {
              call.reject("Google sign-in was cancelled", "SIGN_IN_CANCELLED");
              return;
            }
            call.reject("Native Google sign-in failed: " + error.getMessage(),
                "GOOGLE_SIGN_IN_FAILED", error);
          }
        });
  }

  // State shared by the deep-link and loopback OAuth sign-in flows.
  private final Object oauthLock = new Object();
  // Bound only by prepareOAuthLoopback. Closing it makes a blocked accept in the loopback worker
  // throw, which ends that worker.
  private ServerSocket oauthServerSocket = null;
  private PluginCall pendingOAuthCall = null;
  // Set by whichever path first claims pendingOAuthCall, and reset to false whenever a new OAuth
  // call is installed.
  private volatile boolean oauthResolved = false;
  // Main-thread handler used to start activities and to run the delayed resume check.
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  // The caller must hold oauthLock. Close errors are ignored because the socket is being discarded
  // in any case.
  private void closeOAuthSocketLocked() {
    if (oauthServerSocket != null) {
      try { oauthServerSocket.close(); } catch (Exception ignored) {}
      oauthServerSocket = null;
    }
  }

  // Claims and clears the pending call under the lock, then rejects it outside the lock. A second
  // call, or a call after the pending one has been settled, does nothing.
  private void rejectPendingOAuth(String message, String code) {
    PluginCall toReject;
    synchronized (oauthLock) {
      if (oauthResolved) return;
      oauthResolved = true;
      toReject = pendingOAuthCall;
      pendingOAuthCall = null;
      closeOAuthSocketLocked();
    }
    if (toReject != null) {
      toReject.reject(message, code);
    }
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    if (intent == null || intent.getData() == null) return;
    Uri data = intent.getData();
    // Only deep links whose scheme and host match these exact strings are handled. All other
    // intents pass through untouched.
    if (!"vbase".equals(data.getScheme()) || !"auth".equals(data.getHost())) return;

    String code = data.getQueryParameter("code");
    String errDesc = data.getQueryParameter("error_description");
    String err = data.getQueryParameter("error");
    // When the query has no error, the fragment is parsed as if it were a query string. For
    // example, "#error=access_denied" yields err "access_denied". The code is read only from the
    // query.
    if ((errDesc == null && err == null) && data.getFragment() != null && !data.getFragment().isEmpty()) {
      Uri frag = Uri.parse("http://127.0.0.1/?" + data.getFragment());
      errDesc = frag.getQueryParameter("error_description");
      err = frag.getQueryParameter("error");
    }

    PluginCall toResolve;
    synchronized (oauthLock) {
      // A link that arrives with no pending call, or after another path has settled the call, is
      // ignored and the intent is left as it is.
      if (oauthResolved || pendingOAuthCall == null) return;
      oauthResolved = true;
      toResolve = pendingOAuthCall;
      pendingOAuthCall = null;
      closeOAuthSocketLocked();
    }
    // Clears the URI from the delivered intent so that the same link is not handled again from it.
    intent.setData(null);

    if (code != null && !code.trim().isEmpty()) {
      JSObject out = new JSObject();
      out.put("code", code.trim());
      toResolve.resolve(out);
    } else {
      // The message prefers error_description, then error, then a generic text.
      String msg = (errDesc != null && !errDesc.isEmpty()) ? errDesc
          : (err != null && !err.isEmpty()) ? err
          : "Sign-in was not completed.";
      toResolve.reject(msg, "OAUTH_FAILED");
    }
  }

  @PluginMethod
  public void presentDirectOAuth(PluginCall call) {
    String urlStr = call.getString("url");
    // Only https URLs are accepted. Anything else is rejected before the shared OAuth state is
    // touched.
    if (urlStr == null || !urlStr.startsWith("https://")) {
      call.reject("Invalid sign-in URL.", "INVALID_URL");
      return;
    }

    synchronized (oauthLock) {
      // Starting a new flow cancels the old unsettled call. Closing the socket also retires any
      // loopback worker, which will then find it is no longer the current listener and leave the
      // new call alone.
      if (pendingOAuthCall != null && !oauthResolved) {
        pendingOAuthCall.reject("Sign-in was cancelled", "SIGN_IN_CANCELLED");
      }
      closeOAuthSocketLocked();
      pendingOAuthCall = call;
      oauthResolved = false;
    }

    mainHandler.post(() -> {
      try {
        Activity activity = getActivity();
        if (activity == null) {
          rejectPendingOAuth("Unable to open sign-in.", "NO_ACTIVITY");
          return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
        Bundle args = new Bundle();
        // Putting a null binder under the Custom Tabs session extra asks a browser that supports
        // Custom Tabs to open the URL as a tab. The call stays pending until a deep link, the
        // resume check or a newer flow settles it.
        args.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(args);
        activity.startActivity(intent);
      } catch (Exception e) {
        rejectPendingOAuth("Unable to open browser for sign-in: " + e.getMessage(), "BROWSER_OPEN_FAILED");
      }
    });
  }

  // Detect that the Custom Tab / browser returned without a callback.
  // If the pending OAuth call is still unresolved after a short grace window
  // while the activity is resumed, treat it as cancelled.
  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // Runs 900 ms after each resume and applies to both the direct and the loopback flow. Because
    // rejectPendingOAuth re-checks oauthResolved, a result that lands during the delay still wins
    // over this cancellation.
    mainHandler.postDelayed(() -> {
      synchronized (oauthLock) {
        // The lock is released before the activity state is read, so the checks below run without
        // holding it.
        if (pendingOAuthCall == null || oauthResolved) return;
      }
      Activity activity = getActivity();
      if (activity == null || activity.isFinishing()) return;
      // Only treat as cancellation if the bridge activity is actually in the resumed state.
      if (getBridge() == null || getBridge().getActivity() == null) return;
      if (!getBridge().getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
      rejectPendingOAuth("Google sign-in was cancelled", "SIGN_IN_CANCELLED");
    }, 900);
  }

  @PluginMethod
  public void prepareOAuthLoopback(PluginCall call) {
    try {
      int port;
      synchronized (oauthLock) {
        if (pendingOAuthCall != null && !oauthResolved) {
          pendingOAuthCall.reject("Google sign-in was cancelled", "SIGN_IN_CANCELLED");
          pendingOAuthCall = null;
        }
        closeOAuthSocketLocked();
        ServerSocket socket = new ServerSocket(
            0,
            8,
            InetAddress.getByName("127.0.0.1"));
        socket.setReuseAddress(true);
        // The chosen port is returned to the caller. The socket stays open and unused until
        // presentOAuthLoopback starts a worker on it.
        port = socket.getLocalPort();
        oauthServerSocket = socket;
        oauthResolved = false;
      }
      JSObject out = new JSObject();
      out.put("port", port);
      call.resolve(out);
    } catch (Exception e) {
      call.reject("Unable to prepare local sign-in listener: " + e.getMessage(), "LOOPBACK_FAILED", e);
    }
  }

  @PluginMethod
  public void cancelOAuthLoopback(PluginCall call) {
    // Rejects any pending call and closes the listener, which stops its worker. The call itself
    // always resolves.
    rejectPendingOAuth("Google sign-in was cancelled", "SIGN_IN_CANCELLED");
    call.resolve();
  }

  @PluginMethod
  public void presentOAuthLoopback(PluginCall call) {
    String urlStr = call.getString("url");
    String expectedFlow = call.getString("expectedFlowId");
    if (urlStr == null || !urlStr.startsWith("https://")) {
      call.reject("Invalid Google sign-in URL.", "INVALID_URL");
      return;
    }
    if (expectedFlow == null || expectedFlow.trim().isEmpty()) {
      call.reject("Missing Google sign-in flow ID.", "INVALID_FLOW");
      return;
    }

    final ServerSocket listener;
    synchronized (oauthLock) {
      // Requires the socket from prepareOAuthLoopback. A socket closed by cancel, timeout or
      // another flow means prepare has to run again.
      if (oauthServerSocket == null || oauthServerSocket.isClosed()) {
        call.reject("Local sign-in listener is not ready.", "LOOPBACK_NOT_READY");
        return;
      }
      listener = oauthServerSocket;
      // Installs this call without rejecting a call that was already installed, and captures the
      // current socket as this worker's listener.
      pendingOAuthCall = call;
      oauthResolved = false;
    }

    Thread worker = new Thread(() -> {
      // A fixed window of 300000 ms (five minutes) for the browser to reach the callback.
      long deadline = System.currentTimeMillis() + 300_000L;
      try {
        while (!listener.isClosed() && System.currentTimeMillis() < deadline) {
          // The accept timeout is the remaining time but at least 1000 ms. For example, 2500 ms
          // left gives 2500, and 400 ms left gives 1000. The cast is safe because the value never
          // exceeds 300000.
          listener.setSoTimeout((int) Math.max(1000, deadline - System.currentTimeMillis()));
          Socket socket;
          try {
            socket = listener.accept();
          } catch (SocketTimeoutException ignored) {
            continue;
          }
          try {
            // Each read may block for at most 5 s. A timeout throws into the outer catch, which
            // closes this connection and goes back to accepting.
            socket.setSoTimeout(5000);
            InputStream input = socket.getInputStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads until the header-ending blank line, end of stream, or about 8 KB. The check
            // runs after each 1024-byte chunk, so the total can pass 8192 by less than one chunk.
            while (raw.size() < 8192) {
              int read = input.read(buffer);
              if (read <= 0) break;
              raw.write(buffer, 0, read);
              String text = new String(raw.toByteArray(), StandardCharsets.US_ASCII);
              if (text.contains("\r\n\r\n") || text.contains("\n\n")) break;
            }
            String requestText = new String(raw.toByteArray(), StandardCharsets.UTF_8);
            int lineEnd = requestText.indexOf('\n');
            String firstLine = lineEnd >= 0 ? requestText.substring(0, lineEnd).trim() : requestText.trim();
            if (firstLine.isEmpty()) {
              socket.close();
              continue;
            }
            // A request line such as "GET /api/auth/google/callback?code=x HTTP/1.1" gives the
            // target as parts[1]. Prefixing a host lets Uri parse its path and query.
            String[] parts = firstLine.split(" ");
            String target = parts.length >= 2 ? parts[1] : "/";
            Uri uri = Uri.parse("http://127.0.0.1" + target);
            OutputStream output = socket.getOutputStream();
            String path = uri.getPath();
            boolean callback = "/api/auth/google/callback".equals(path)
                || "/api/auth/apple/callback".equals(path);
            // Other requests, such as a favicon fetch, get an empty 204 and do not end the wait.
            if (!callback) {
              output.write(("HTTP/1.1 204 No Content\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
                  .getBytes(StandardCharsets.UTF_8));
              output.flush();
              socket.close();
              continue;
            }

            String flow = uri.getQueryParameter("flow_id");
            String code = uri.getQueryParameter("code");
            String error = uri.getQueryParameter("error");
            // The page tries to navigate to the app's intent URL straight away and also shows a
            // link for browsers that block the automatic navigation.
            String body = "<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>Agent Hub by Examplesoft</title>"
                + "<style>body{font:16px/1.5 -apple-system,BlinkMacSystemFont,'Segoe UI',sans-serif;"
                + "display:grid;place-items:center;min-height:100dvh;margin:0;"
                + "background:#fafafa;color:#020617;text-align:center;padding:24px}"
                + "div{background:#fff;border:1px solid #e2e8f0;border-radius:24px;padding:32px 24px;"
                + "max-width:340px;width:100%}"
                + "h1{font-size:22px;margin:0 0 8px}"
                + "p{color:#64748b;font-size:14px;margin:0 0 20px}"
                + "a{display:inline-block;background:#020617;color:#fff;text-decoration:none;"
                + "padding:12px 24px;border-radius:999px;font-size:14px;font-weight:500}"
                + "</style></head><body><div><h1>Continue in Agent Hub</h1>"
                + "<p>Finishing Google sign-in…</p>"
                + "<a href=\"intent://auth/complete#Intent;scheme=agenthub;package=com.example.agenthub;end\">Return to Agent Hub</a>"
                + "</div><script>window.location.replace('intent://auth/complete#Intent;scheme=agenthub;package=com.example.agenthub;end');</script></body></html>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Content-Length counts the UTF-8 bytes, not the characters, because the body contains
            // a multi-byte ellipsis.
            output.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                + "Cache-Control: no-store\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            output.write(bytes);
            output.flush();
            socket.close();

            // The browser is answered first, then the call is settled at most once, and only while
            // this socket is still the current listener. Closing the socket here stops any further
            // accepts.
            PluginCall resolveCall;
            synchronized (oauthLock) {
              // Returning here ends the worker when another path has already settled the call, or
              // when this socket has been replaced.
              if (oauthResolved || oauthServerSocket != listener) return;
              oauthResolved = true;
              resolveCall = pendingOAuthCall;
              pendingOAuthCall = null;
              closeOAuthSocketLocked();
            }
            mainHandler.post(() -> {
              Activity activity = getActivity();
              if (activity != null && !activity.isFinishing()) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                // SINGLE_TOP with CLEAR_TOP brings the existing MainActivity back to the front in
                // place of the browser, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
              }
            });

            if (resolveCall == null) return;
            // The flow_id must equal expectedFlow exactly and a non-blank code must be present.
            // Otherwise the provider's error text, or a generic one, is used for the rejection.
            if (!expectedFlow.equals(flow) || code == null || code.trim().isEmpty()) {
              String message = error == null || error.isEmpty()
                  ? "Google sign-in could not finish. Try again in Agent Hub."
                  : error;
              resolveCall.reject(message, "OAUTH_FAILED");
              return;
            }
            JSObject out = new JSObject();
            out.put("flowId", flow.trim());
            out.put("code", code.trim());
            resolveCall.resolve(out);
            return;
          } catch (Exception ignored) {
            try { socket.close(); } catch (Exception closeIgnored) {}
          }
        }
        // Reached when the deadline passes or the socket is closed. Only the worker of the current
        // listener rejects: a socket that was closed or replaced leaves the pending call alone.
        synchronized (oauthLock) {
          // Reached on deadline or when the socket is closed. Only the worker whose listener is
          // still current rejects. rejectPendingOAuth re-enters oauthLock, which Java monitors
          // allow.
          if (oauthServerSocket == listener) {
            rejectPendingOAuth("Google sign-in timed out. Please try again.", "SIGN_IN_TIMEOUT");
          }
        }
      } catch (Exception ignored) {
        synchronized (oauthLock) {
          // Usually reached when accept throws because another path closed the socket. In that
          // case the listener is no longer current and nothing is rejected.
          if (oauthServerSocket == listener) {
            rejectPendingOAuth("Google sign-in was interrupted.", "SIGN_IN_CANCELLED");
          }
        }
      }
    }, "agenthub-oauth-loopback");
    // As a daemon, the worker does not keep the process alive while it waits for the callback.
    worker.setDaemon(true);
    worker.start();

    mainHandler.post(() -> {
      try {
        Activity activity = getActivity();
        if (activity == null) {
          rejectPendingOAuth("Unable to open Google sign-in.", "NO_ACTIVITY");
          return;
        }
        Intent intent = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse(urlStr));
        Bundle args = new Bundle();
        args.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(args);
        activity.startActivity(intent);
      } catch (Exception e) {
        rejectPendingOAuth("Unable to open browser for Google sign-in: " + e.getMessage(),
            "BROWSER_OPEN_FAILED");
      }
    });
  }

  @PluginMethod
  public void openExternalUrl(PluginCall call) {
    String urlStr = call.getString("url");
    // The https check uses the trimmed URL. This call is independent of the OAuth state and
    // resolves as soon as the browser activity has been started.
    if (urlStr == null || !urlStr.trim().startsWith("https://")) {
      call.reject("A valid https:// URL is required.", "INVALID_URL");
      return;
    }

    mainHandler.post(() -> {
      try {
        Activity activity = getActivity();
        if (activity == null) {
          call.reject("Activity unavailable.", "NO_ACTIVITY");
          return;
        }
        Intent intent = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse(urlStr.trim()));
        Bundle args = new Bundle();
        args.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(args);
        activity.startActivity(intent);
        call.resolve();
      } catch (Exception e) {
        call.reject("Unable to open link: " + e.getMessage(), "BROWSER_OPEN_FAILED");
      }
    });
  }
}
