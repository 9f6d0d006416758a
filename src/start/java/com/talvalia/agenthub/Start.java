/*
 * Runs the session test through JUnitCore so that Robolectric's runner sets up Android first. Each
 * stdin line then becomes one Host action, and Host's report lines go to stdout. The exit code is
 * 0 only when the session reaches end of input without a failure.
 */
package com.talvalia.agenthub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** The start: launches MainActivity under Robolectric and reads one JSON object a line. */
@RunWith(RobolectricTestRunner.class)
public class Start {

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void session() throws Exception {
    Host host = new Host(System.out::println);
    System.out.println("MainActivity started");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isBlank()) {
        continue;
      }
      try {
        JSONObject input = new JSONObject(line);
        // Keys are tried in this order, so a line holding both "call" and "back" is only a call.
        if (input.has("call")) {
          host.call(input.getString("call"), input.optJSONObject("options"));
        } else if (input.has("permission")) {
          // Any value other than "granted" counts as a denial.
          host.answerPermission("granted".equals(input.getString("permission")));
        } else if (input.has("camera")) {
          host.cameraFrame(new File(input.getString("camera")));
        } else if (input.has("back")) {
          host.back();
        } else if (input.has("account")) {
          host.addAccount(input.getString("account"), input.optString("name", null));
        } else if (input.has("open")) {
          host.open(input.getString("open"));
        } else if (input.has("resume")) {
          host.resume();
        } else {
          System.out.println("unknown line: " + line);
        }
      } catch (Exception e) {
        // A failing line is printed and the next one is read, so the session goes on.
        System.out.println("error: " + e);
      }
    }
  }
}
