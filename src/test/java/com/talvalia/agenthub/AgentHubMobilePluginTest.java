/*
 * Drives a fresh Host per test through the plugin's calls and checks the replies and the printed
 * lines. The call helper posts a call and reads its reply at once, which works because Host.call
 * settles before returning. Flows that need a user step call host directly, act, and then read the
 * reply. data asserts success and gives the payload; assertRejected checks a rejection and, when
 * they are given, its code and message.
 */
package com.talvalia.agenthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AgentHubMobilePluginTest {

  private final List<String> lines = new ArrayList<>();
  private Host host;

  @Before
  public void startApp() {
    host = new Host(lines::add);
  }

  @Test
  public void pairingRecordIsSavedLoadedAndCleared() throws Exception {
    data(call("savePairingRecord", "recordJson", "{\"hub\":\"a\"}"));
    assertEquals("{\"hub\":\"a\"}", data(call("loadPairingRecord")).getString("recordJson"));
    data(call("clearPairingRecord"));
    // isNull holds for a missing key as well as for a JSON null.
    assertTrue(data(call("loadPairingRecord")).isNull("recordJson"));
    // Only the message is checked; a null code skips that check.
    assertRejected(call("savePairingRecord"), null, "Missing recordJson.");
  }

  @Test
  public void signingKeyIsKeptUntilDeleted() throws Exception {
    JSONObject first = data(call("ensureSigningKey"));
    byte[] point = b64u(first.getString("publicKeyB64u"));
    // A 65-byte point led by 4 is an uncompressed point (4, then 32-byte x and y), as P-256 gives.
    assertEquals(65, point.length);
    assertEquals(4, point[0]);
    // Host installs an in-memory AndroidKeyStore provider, so the key is not hardware-backed here.
    assertFalse(first.getBoolean("hardwareBacked"));
    assertEquals(first.getString("publicKeyB64u"),
        data(call("ensureSigningKey")).getString("publicKeyB64u"));
    data(call("deleteSigningKey"));
    // After deleteSigningKey a new pair is made, so the public key changes.
    assertNotEquals(first.getString("publicKeyB64u"),
        data(call("ensureSigningKey")).getString("publicKeyB64u"));
  }

  @Test
  public void signatureIsMadeOnDemandAndVerifies() throws Exception {
    // Deleting first means sign must work when no key exists yet.
    data(call("deleteSigningKey"));
    JSONObject signed = data(call("sign", "dataB64u", "aGVsbG8"));
    assertEquals("der", signed.getString("format"));
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    // The key ensureSigningKey gives after sign must be the one that signed, or verification
    // fails.
    verifier.initVerify(publicKey(data(call("ensureSigningKey")).getString("publicKeyB64u")));
    // The verifier checks "hello", so dataB64u above must carry those bytes, base64url without
    // padding.
    verifier.update("hello".getBytes());
    // DER is the signature form that Java's SHA256withECDSA verifier reads.
    assertTrue(verifier.verify(b64u(signed.getString("signatureB64u"))));
    assertRejected(call("sign"), null, "Missing dataB64u.");
  }

  @Test
  public void qrScanAsksForTheCameraAndReturnsTheCode() throws Exception {
    String denied = host.call("scanQrCode", null);
    assertTrue(lines.contains("permission dialog asks for android.permission.CAMERA"));
    host.answerPermission(false);
    // reply(…, 0) is enough because answerPermission settled before returning.
    assertRejected(host.reply(denied, 0), null,
        "Camera permission is needed to scan the pairing QR code.");

    String scan = host.call("scanQrCode", null);
    host.answerPermission(true);
    host.cameraFrame(png(null));
    // A frame with no code gives no reply, and the scan stays open for the next frame.
    assertNull(host.reply(scan, 0));
    host.cameraFrame(png("agenthub://pair?c=123"));
    assertEquals("agenthub://pair?c=123", data(host.reply(scan, 0)).getString("qrUri"));

    // No dialog opens this time, because the grant above still holds, so back closes the scanner.
    String cancelled = host.call("scanQrCode", null);
    host.back();
    assertRejected(host.reply(cancelled, 0), null, "Scan cancelled.");
  }

  @Test
  public void googleSignInAnswersForTheDeviceAccount() throws Exception {
    // No Google account is on the device yet.
    assertRejected(call("signInWithGoogleNative", "serverClientId", "cid", "nonce", "n"),
        "GOOGLE_SIGN_IN_FAILED", null);
    host.addAccount("ada@example.com", "Ada");
    JSONObject signedIn =
        data(call("signInWithGoogleNative", "serverClientId", " cid ", "nonce", " n-42 "));
    assertEquals("ada@example.com", signedIn.getString("email"));
    assertEquals("Ada", signedIn.getString("displayName"));
    JSONObject token =
        new JSONObject(new String(b64u(signedIn.getString("idToken").split("\\.")[1])));
    assertEquals("n-42", token.getString("nonce"));
    assertEquals("cid", token.getString("aud"));
    assertRejected(call("signInWithGoogleNative", "serverClientId", " ", "nonce", "n"),
        "INVALID_CONFIGURATION", "Google client ID is missing.");
    assertRejected(call("signInWithGoogleNative", "serverClientId", "cid"),
        "INVALID_NONCE", "Google sign-in nonce is missing.");
  }

  @Test
  public void appLinkSettlesTheDirectOAuthCall() throws Exception {
    String signIn = host.call("presentDirectOAuth", options("url", "https://auth.example.com/a"));
    assertTrue(lines.contains("browser opens https://auth.example.com/a"));
    // The app link reaches MainActivity, and its code query parameter settles the pending call.
    host.open("vbase://auth?code=abc");
    assertEquals("abc", data(host.reply(signIn, 0)).getString("code"));

    String failed = host.call("presentDirectOAuth", options("url", "https://auth.example.com/a"));
    // The error_description comes back percent-decoded as the message.
    host.open("vbase://auth?error_description=Access%20denied");
    assertRejected(host.reply(failed, 0), "OAUTH_FAILED", "Access denied");

    String inFragment = host.call("presentDirectOAuth", options("url", "https://auth.example.com/a"));
    // An error carried in the fragment rather than the query is read as well.
    host.open("vbase://auth#error=access_denied");
    assertRejected(host.reply(inFragment, 0), "OAUTH_FAILED", "access_denied");

    String abandoned = host.call("presentDirectOAuth", options("url", "https://auth.example.com/a"));
    // Coming back with no link, after the 900 ms that Host.resume lets pass, cancels the call.
    host.resume();
    assertRejected(host.reply(abandoned, 0), "SIGN_IN_CANCELLED", null);
  }

  @Test
  public void loopbackCallbackSettlesTheCallAndBringsTheAppBack() throws Exception {
    JSONObject flow = options("url", "https://auth.example.com/l", "expectedFlowId", "f1");
    // Presenting before prepareOAuthLoopback is rejected at once.
    assertRejected(host.reply(host.call("presentOAuthLoopback", flow), 0),
        "LOOPBACK_NOT_READY", null);

    String base = "http://127.0.0.1:" + data(call("prepareOAuthLoopback")).getInt("port");
    String signIn = host.call("presentOAuthLoopback", flow);
    // A request other than the callback is answered 204 and leaves the call pending.
    assertEquals(204, host.open(base + "/favicon.ico"));
    assertEquals(200, host.open(base + "/api/auth/google/callback?flow_id=f1&code=c1"));
    // Waits up to 5000 ms, as the reply may come after open returns.
    JSONObject done = data(host.reply(signIn, 5000));
    assertEquals("f1", done.getString("flowId"));
    assertEquals("c1", done.getString("code"));
    assertTrue(lines.contains("MainActivity comes to the front"));

    base = "http://127.0.0.1:" + data(call("prepareOAuthLoopback")).getInt("port");
    String wrongFlow = host.call("presentOAuthLoopback", flow);
    // A callback whose flow_id differs from expectedFlowId rejects the call.
    host.open(base + "/api/auth/google/callback?flow_id=f2&code=c2");
    assertRejected(host.reply(wrongFlow, 5000), "OAUTH_FAILED", null);

    data(call("prepareOAuthLoopback"));
    String superseded = host.call("presentOAuthLoopback", flow);
    // Preparing again while a call is pending cancels that call, and the new port is used below.
    base = "http://127.0.0.1:" + data(call("prepareOAuthLoopback")).getInt("port");
    assertRejected(host.reply(superseded, 0), "SIGN_IN_CANCELLED", null);
    String fresh = host.call("presentOAuthLoopback", flow);
    assertEquals(200, host.open(base + "/api/auth/google/callback?flow_id=f1&code=c3"));
    assertEquals("c3", data(host.reply(fresh, 5000)).getString("code"));

    // cancelOAuthLoopback rejects the pending call as cancelled.
    data(call("prepareOAuthLoopback"));
    String cancelled = host.call("presentOAuthLoopback", flow);
    data(call("cancelOAuthLoopback"));
    assertRejected(host.reply(cancelled, 0), "SIGN_IN_CANCELLED", null);
  }

  @Test
  public void externalLinkOpensOnlyHttps() throws Exception {
    data(call("openExternalUrl", "url", "https://example.com/docs"));
    assertTrue(lines.contains("browser opens https://example.com/docs"));
    // Plain http is rejected; only https is handed to the browser.
    assertRejected(call("openExternalUrl", "url", "http://example.com"), "INVALID_URL", null);
  }

  private JSONObject call(String method, String... keysAndValues) throws Exception {
    return host.reply(host.call(method, options(keysAndValues)), 0);
  }

  private static JSONObject options(String... keysAndValues) throws Exception {
    JSONObject options = new JSONObject();
    // Takes the arguments in pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
    // key.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      options.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return options;
  }

  private static JSONObject data(JSONObject reply) throws Exception {
    // The reply text becomes the failure message, and a null reply fails here instead of throwing.
    assertTrue(String.valueOf(reply), reply != null && reply.getBoolean("success"));
    return reply.optJSONObject("data");
  }

  private static void assertRejected(JSONObject reply, String code, String message)
      throws Exception {
    // The null test comes first, so a missing reply fails the assertion rather than throwing
    // below.
    assertFalse(String.valueOf(reply), reply == null || reply.getBoolean("success"));
    JSONObject error = reply.getJSONObject("error");
    if (code != null) {
      assertEquals(code, error.getString("code"));
    }
    if (message != null) {
      assertEquals(message, error.getString("message"));
    }
  }

  private static byte[] b64u(String text) {
    // Java's decoder accepts text without "=" padding.
    return Base64.getUrlDecoder().decode(text);
  }

  // A SEC1 P-256 point wrapped in the fixed X.509 header for an EC key on that curve.
  private static PublicKey publicKey(String sec1B64u) throws Exception {
    // toByteArray gives the bytes as written because the first is below 0x80; a higher first byte
    // would gain a leading zero.
    byte[] header = new java.math.BigInteger(
        "3059301306072a8648ce3d020106082a8648ce3d030107034200", 16).toByteArray();
    byte[] point = b64u(sec1B64u);
    byte[] der = java.util.Arrays.copyOf(header, header.length + point.length);
    System.arraycopy(point, 0, der, header.length, point.length);
    return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
  }

  // A QR code of the text, or a blank white image for null.
  private static File png(String text) throws Exception {
    BitMatrix code = text == null ? null
        : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 240; y++) {
      for (int x = 0; x < 240; x++) {
        // Dark modules are black; the rest, and the whole blank frame, are white.
        image.setRGB(x, y, code != null && code.get(x, y) ? 0 : 0xffffff);
      }
    }
    File file = File.createTempFile("frame", ".png");
    file.deleteOnExit();
    ImageIO.write(image, "png", file);
    return file;
  }
}
