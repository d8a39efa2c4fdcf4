/*
 * An empty activity that the content intent of the finished-download notification targets.
 */
package com.iapp.app;

import android.app.Activity;

public class DownList extends Activity {
}
