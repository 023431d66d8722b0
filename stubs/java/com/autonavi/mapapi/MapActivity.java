/*
 * Plain stand-in for the AutoNavi map SDK (com.autonavi.mapapi), a map renderer that can't be had
 * here. Written from the app's calls in ui/map only; not the vendor's code.
 */
package com.autonavi.mapapi;

import android.app.Activity;

/**
 * The activity that holds a MapView; here a plain Activity.
 */
public class MapActivity extends Activity {
}
