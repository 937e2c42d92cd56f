/*
 * Registers the print and speech plugins with the bridge before super.onCreate starts it.
 */
package com.bribeno.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
@Override
public void onCreate(Bundle savedInstanceState) {
registerPlugin(PrintPlugin.class);
registerPlugin(SpeechPlugin.class);
super.onCreate(savedInstanceState);
}
}
