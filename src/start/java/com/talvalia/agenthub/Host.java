/*
 * Drives one MainActivity under Robolectric's paused main looper and reports each event as one
 * line to the out consumer. Every action does its part and then calls settle, which alternates
 * between draining the bridge's executor and running due main-thread tasks. Meanwhile observe
 * turns each new reply script, started activity and finished scanner into output and into state:
 * replies by callback id, the pending permission request, and the open scanner with its request.
 * The events counter, bumped by observe and printReply, is how settle and open tell that something
 * new happened.
 */
package com.talvalia.agenthub;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.talvalia.agenthub.stubs.AndroidKeyStoreProvider;
import com.talvalia.agenthub.stubs.ShadowCredentialManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Plays Android's part under Robolectric, and no more: launches MainActivity, posts the web
 * layer's calls through Capacitor's bridge and reports each reply, each activity the app starts,
 * and what the user does (permission answers, camera frames, back, links, leaving and coming back).
 */
public class Host {

  private static final String REPLY = "window.Capacitor.fromNative(";
  private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

  private final Consumer<String> out;
  /**
   * Filled by printReply under each reply's callbackId and read by reply; a later reply under the
   * same id replaces the earlier one.
   */
  private final Map<String, JSONObject> replies = new HashMap<>();
  private final ActivityController<MainActivity> main;
  private ActivityController<QrScannerActivity> scanner;
  private Intent scanRequest;
  /**
   * The permission intent not yet answered; answerPermission uses and clears it, so a second
   * answer finds no dialog.
   */
  private Intent permissionRequest;
  /**
   * Compared by reference, so a script that stays last in the WebView is printed once however
   * often observe runs.
   */
  private String lastScript;
  private int nextCallbackId = 1;
  private int events;

  public Host(Consumer<String> out) {
    this.out = out;
    // Installed before the activity is built; install adds nothing when a provider of that name is
    // already registered.
    AndroidKeyStoreProvider.install();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    main = Robolectric.buildActivity(MainActivity.class).setup();
    settle();
  }

  /** Posts a call as the web layer does and returns its callback id. */
  public String call(String method, JSONObject options) throws Exception {
    String id = String.valueOf(nextCallbackId++);
    JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "AgentHubMobile")
        .put("methodName", method).put("options", options == null ? new JSONObject() : options);
    MessageHandler handler =
        (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
    handler.postMessage(message.toString());
    // Settling here means a reply the plugin gives at once is already in replies, so reply(id, 0)
    // finds it without waiting.
    settle();
    return id;
  }

  /** The bridge's reply to a call, waiting up to the given time for one that comes later. */
  public JSONObject reply(String id, long millis) throws InterruptedException {
    // With millis 0 the loop never runs and the call only reads what is there; with 5000 it
    // settles every 10 ms for up to five seconds.
    for (long end = System.currentTimeMillis() + millis;
        !replies.containsKey(id) && System.currentTimeMillis() < end; ) {
      Thread.sleep(10);
      settle();
    }
    return replies.get(id);
  }

  /** The user answers the permission dialog, whose result Android hands back to the app. */
  public void answerPermission(boolean granted) {
    if (permissionRequest == null) {
      out.accept("no permission dialog is open");
      return;
    }
    String[] names = permissionRequest.getStringArrayExtra(PERMISSION_NAMES);
    // The array starts as zeros, which is PERMISSION_GRANTED, so only a denial needs filling.
    int[] results = new int[names.length];
    if (granted) {
      shadowOf(main.get().getApplication()).grantPermissions(names);
    } else {
      shadowOf(main.get().getApplication()).denyPermissions(names);
      java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    }
    Intent answer = new Intent().putExtra(PERMISSION_NAMES, names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
    // Delivered with the original request intent so the activity can match it to its own request.
    shadowOf(main.get()).receiveResult(permissionRequest, Activity.RESULT_OK, answer);
    permissionRequest = null;
    settle();
  }

  /** The camera gives this image to the open scanner as its next preview frame (NV21). */
  public void cameraFrame(File image) throws Exception {
    // The camera the scanner holds, as the device's camera service knows it.
    Camera camera = scanner == null ? null : ReflectionHelpers.getField(scanner.get(), "camera");
    if (camera == null) {
      out.accept("no camera is open");
      return;
    }
    Camera.Size size = camera.getParameters().getPreviewSize();
    // invokePreviewCallback calls the scanner's onPreviewFrame at once, with a frame of the
    // preview's own size: a 640 by 480 preview gets 460800 bytes.
    shadowOf(camera).invokePreviewCallback(nv21(ImageIO.read(image), size.width, size.height));
    settle();
  }

  /** The user presses back on the screen in front. */
  public void back() {
    (scanner != null ? scanner.get() : main.get()).onBackPressed();
    settle();
  }

  /** A Google account is added to the device. */
  public void addAccount(String email, String name) {
    AccountManager accounts = AccountManager.get(main.get());
    Account account = new Account(email, ShadowCredentialManager.GOOGLE_ACCOUNT_TYPE);
    accounts.addAccountExplicitly(account, null, null);
    accounts.setUserData(account, ShadowCredentialManager.DISPLAY_NAME_KEY, name);
    out.accept("account " + email + " added");
  }

  /** A loopback URL is fetched as the browser would; any other link is delivered as Android does. */
  public int open(String url) throws Exception {
    Uri uri = Uri.parse(url);
    if ("http".equals(uri.getScheme()) && "127.0.0.1".equals(uri.getHost())) {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      int status = connection.getResponseCode();
      connection.disconnect();
      out.accept("GET " + url + " -> " + status);
      // A reply or a started activity can follow the HTTP response, so this settles every 10 ms
      // until the events count moves or 2000 ms pass.
      for (int seen = events, waited = 0; events == seen && waited < 2000; waited += 10) {
        Thread.sleep(10);
        settle();
      }
      return status;
    }
    Intent link = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo target = main.get().getPackageManager().resolveActivity(link, 0);
    // Any link not taken by MainActivity is reported and answered 404, and no other activity is
    // started.
    if (target == null || !MainActivity.class.getName().equals(target.activityInfo.name)) {
      out.accept("no activity takes " + url);
      return 404;
    }
    out.accept("MainActivity receives " + url);
    main.newIntent(link);
    settle();
    return 200;
  }

  /** The user leaves the app and comes back; then 900 ms pass. */
  public void resume() {
    main.pause().stop();
    main.restart().start().resume();
    // Runs main-thread tasks due within the next 900 ms: one posted during resume with a 500 ms
    // delay runs, one with 1000 ms does not.
    runMain(SystemClock.uptimeMillis() + 900);
    settle();
  }

  /** Runs what the plugin thread and the main thread have queued until both are quiet. */
  public void settle() {
    // At most 20 rounds, so work that keeps posting more work cannot hold settle forever.
    for (int round = 0; round < 20; round++) {
      CountDownLatch marker = new CountDownLatch(1);
      // The marker joins the end of the bridge's queue, so once it counts down, all plugin work
      // queued before it has run.
      main.get().getBridge().execute(marker::countDown);
      try {
        while (!marker.await(5, TimeUnit.MILLISECONDS)) {
          // The paused main looper only moves when this thread runs it, so its due tasks are run
          // while the plugin thread works.
          runMain(SystemClock.uptimeMillis());
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      int seen = events;
      boolean ran = runMain(SystemClock.uptimeMillis());
      observe();
      // Quiet means no main task ran and observe saw nothing new; otherwise a main task may have
      // queued more plugin work, so another round follows.
      if (!ran && events == seen) {
        return;
      }
    }
  }

  // Runs the main thread's tasks due by the given time one at a time, so that each reply the
  // bridge posts to the WebView is seen; returns whether any ran.
  private boolean runMain(long untilUptime) {
    ShadowLooper looper = shadowOf(getMainLooper());
    boolean ran = false;
    Duration next;
    while (!(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() <= untilUptime) {
      // One task at a time because the WebView shadow keeps only the last evaluated script; two
      // replies run together would hide the first.
      looper.runOneTask();
      ran = true;
      observe();
    }
    long left = untilUptime - SystemClock.uptimeMillis();
    if (left > 0) {
      // Moves the clock up to untilUptime so delayed work sees that time pass; when called with
      // the current time, left is 0 and nothing idles.
      looper.idleFor(Duration.ofMillis(left));
    }
    return ran;
  }

  private void observe() {
    String script = shadowOf(webView()).getLastEvaluatedJavascript();
    if (script != null && script != lastScript) {
      lastScript = script;
      if (script.startsWith(REPLY)) {
        printReply(script.substring(REPLY.length(), script.length() - 1));
      }
    }
    for (Intent started; (started = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
      events++;
      String target = started.getComponent() == null ? null : started.getComponent().getClassName();
      // The permission request is started as an intent with this action, so it is kept for
      // answerPermission instead of being run.
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
        permissionRequest = started;
        out.accept("permission dialog asks for "
            + String.join(", ", started.getStringArrayExtra(PERMISSION_NAMES)));
      } else if (QrScannerActivity.class.getName().equals(target)) {
        out.accept("QrScannerActivity opens");
        scanRequest = started;
        scanner = Robolectric.buildActivity(QrScannerActivity.class, started).setup();
        // setup only brings the scanner to resumed; its surface callbacks are fired here so that
        // it opens the camera.
        createSurfaces(scanner.get().getWindow().getDecorView());
      } else if (MainActivity.class.getName().equals(target)) {
        out.accept("MainActivity comes to the front");
        main.newIntent(started);
      } else {
        out.accept("browser opens " + started.getDataString());
      }
    }
    if (scanner != null && scanner.get().isFinishing()) {
      Activity closed = scanner.get();
      scanner.pause().stop().destroy();
      scanner = null;
      events++;
      out.accept("QrScannerActivity closes");
      // Passes on the code and intent the scanner set: RESULT_OK with "qr_uri", or RESULT_CANCELED
      // with no intent when it finished without setting one.
      shadowOf(main.get()).receiveResult(
          scanRequest, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
    }
  }

  private void printReply(String json) {
    try {
      JSONObject reply = new JSONObject(json);
      // Stored and counted before the line is built, so a reply missing methodName still reaches
      // reply() even though it prints as unreadable.
      replies.put(reply.getString("callbackId"), reply);
      events++;
      StringBuilder line = new StringBuilder("[" + reply.getString("callbackId") + "] "
          + reply.getString("methodName"));
      // A resolved reply prints as "[3] loadPairingRecord resolved: recordJson: {...}", and a
      // rejected one as "[2] scanQrCode rejected (CODE): message".
      if (reply.getBoolean("success")) {
        JSONObject data = reply.optJSONObject("data");
        line.append(" resolved");
        String separator = ": ";
        for (java.util.Iterator<String> keys = data == null ? java.util.Collections.emptyIterator()
            : data.keys(); keys.hasNext(); separator = ", ") {
          String key = keys.next();
          line.append(separator).append(key).append(": ").append(data.get(key));
        }
      } else {
        JSONObject error = reply.getJSONObject("error");
        line.append(" rejected").append(error.has("code") ? " (" + error.getString("code") + ")" : "")
            .append(": ").append(error.getString("message"));
      }
      out.accept(line.toString());
    } catch (org.json.JSONException e) {
      out.accept("unreadable reply " + json);
    }
  }

  // The device creates the window's surfaces once it shows them.
  private static void createSurfaces(View view) {
    if (view instanceof SurfaceView) {
      org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
          shadowOf((SurfaceView) view).getFakeSurfaceHolder();
      for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
        callback.surfaceCreated(holder);
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        createSurfaces(((ViewGroup) view).getChildAt(i));
      }
    }
  }

  // Scales the image into a white frame of the preview size, keeping its shape, and gives its
  // luminance plane followed by neutral chroma.
  private static byte[] nv21(BufferedImage image, int width, int height) {
    BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = frame.createGraphics();
    g.setColor(java.awt.Color.WHITE);
    g.fillRect(0, 0, width, height);
    // The smaller ratio keeps the whole image inside: a 240 by 240 image in a 640 by 480 frame
    // scales by 2 to 480 by 480 and sits at x 80, y 0.
    double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
    int w = (int) (image.getWidth() * scale);
    int h = (int) (image.getHeight() * scale);
    g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
    g.dispose();
    byte[] data = new byte[width * height * 3 / 2];
    java.util.Arrays.fill(data, width * height, data.length, (byte) 128);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int rgb = frame.getRGB(x, y);
        // Luma weights 0.299, 0.587 and 0.114 in thousandths, so white gives 255 and black 0; the
        // byte cast stores values over 127 as negative, which is how unsigned bytes sit in a Java
        // array.
        data[y * width + x] = (byte) ((299 * (rgb >> 16 & 0xff) + 587 * (rgb >> 8 & 0xff)
            + 114 * (rgb & 0xff)) / 1000);
      }
    }
    return data;
  }

  private WebView webView() {
    return main.get().getBridge().getWebView();
  }
}
