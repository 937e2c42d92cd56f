/*
 * Hands the page shown in the bridge's WebView to Android's print framework as one job, under a
 * name taken from the call's options. The call resolves once the print manager returns a job, and
 * rejects with code unavailable otherwise.
 */
package com.bribeno.app;

import android.content.Context;
import android.print.PrintManager;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * PrintPlugin -- prints the page that the app's WebView shows, which ignores window.print().
 */
@CapacitorPlugin(name = "Print")
public class PrintPlugin extends Plugin {

    @PluginMethod
    public void print(PluginCall call) {
        // Read before switching threads; empty options, as in the tests, give the app_name string
        // as the job name.
        final String name = call.getString("name", getContext().getString(R.string.app_name));
        // The WebView may only be used on the UI thread.
        getActivity().runOnUiThread(() -> {
            WebView webView = getBridge().getWebView();
            PrintManager printer = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
            // print returns null when the phone has no print service.
            if (printer.print(name, webView.createPrintDocumentAdapter(name), null) == null) {
                call.reject("This phone has no print service", "unavailable");
                return;
            }
            call.resolve();
        });
    }
}
