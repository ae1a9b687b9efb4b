package com.elvonia.core.camera;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
	public CharSequence label; // cropping type label to be displayed
	public Drawable icon; // cropping type icon to be displayed
	public Intent intent; // cropping type intent
}
