package com.fast.notes.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric as the app's Android host. It has no WebView provider, so the test side stands in
 * for that part: a WebView package for Bridge.isMinimumWebViewInstalled and a do-nothing
 * ServiceWorkerController. Plugins are called as the web layer calls them, through Capacitor's
 * MessageHandler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoServiceWorkers.class)
public abstract class AppHost {

  static MainActivity launch(String deepLink) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Intent intent = new Intent(Intent.ACTION_VIEW, deepLink == null ? null : Uri.parse(deepLink));
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  /** Sends the call as the web layer does and returns the JavaScript that answers it. */
  static String call(MainActivity activity, String plugin, String method, String options) {
    WebView webView = activity.getBridge().getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
      + "\",\"options\":" + options + "}");
    for (int pass = 0; pass < 2; pass++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
