package fr.syvirio.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher: Cordova's web view with the launch URL of res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
