// Stand-in for the JS app runtime's launcher activity (the host program, not served by any registry).
package io.dcloud;

import android.app.Activity;

/**
 * Empty in this stub, unlike the runtime's entry activity, which launches the app.
 */
public class PandoraEntry extends Activity {}
