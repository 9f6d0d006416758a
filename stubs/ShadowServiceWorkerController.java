// Stand-in for the device WebView's service worker controller, which Robolectric lacks (it has no
// WebView provider). Capacitor's bridge only hands it a client; no service worker runs here.
package com.talvalia.agenthub.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      // Gives null, where the framework returns a settings object.
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {}
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }
}
