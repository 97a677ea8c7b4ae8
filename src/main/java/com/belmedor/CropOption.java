/*
 * Plain holder pairing a title and icon with an intent.
 */
package com.belmedor;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {

    public CharSequence title;
    public Drawable     icon;
    public Intent       appIntent;
}
