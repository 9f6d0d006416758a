/*
 * Starts Capacitor's bridge activity with AgentHubMobilePlugin registered before super.onCreate
 * builds the bridge.
 */
package com.talvalia.agenthub;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(AgentHubMobilePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
