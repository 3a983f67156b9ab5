/*
 * Shows theme preview pictures and saves the tapped theme's index as the "theme" preference. Each
 * preview name maps to a drawable "bg_" + name and an ImageView with id "theme_" + name, and
 * tablets and phones show different sets of names. Bitmaps are decoded at reduced size into a weak
 * map on create and on start. On stop and destroy each cached bitmap is recycled, detached from
 * its view and removed.
 */
package com.melvanex.Quran;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import com.melvanex.Quran.util.SharedPreferencesUtil;

public class ThemePicker extends Activity {
	/**
	 * Holds the sample size of the latest decode; decodeDrawableFromId resets it for each picture.
	 */
	private int scale = 1;
	private ImageView imageView;
	/**
	 * WeakHashMap lets the garbage collector drop an entry once its key is no longer referenced
	 * elsewhere.
	 */
	private Map<String, Bitmap> bitMap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_picker);
		imageView = new ImageView(this);
		bitMap = new WeakHashMap<String, Bitmap>();
		instantiateBitmaps();
	}
	
	private Bitmap scaleBitmapToImageView(String bitMapName) {
		int picId = getResources().getIdentifier("bg_" + bitMapName, "drawable", getPackageName());
		// Half of the longer screen side, so a 1920x1080 display gives 960.
		int screenSize = (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels ? getResources().getDisplayMetrics().widthPixels : getResources().getDisplayMetrics().heightPixels) / 2;
		Bitmap tmpBitmap = decodeDrawableFromId(picId, screenSize);
		bitMap.put(bitMapName, tmpBitmap);
		return tmpBitmap;
	}
	
	private void setBitmapToImageView(ImageView view, String bitMapName) {
		ImageView tempView = (ImageView) findViewById(getResources().getIdentifier("theme_" + bitMapName, "id", getPackageName()));
		tempView.setImageBitmap(scaleBitmapToImageView(bitMapName));
	}
	
	private Bitmap decodeDrawableFromId(int resId, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the picture's size, without allocating its pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), resId, options);
		// A picture that fits is decoded whole, whatever an earlier one needed.
		scale = 1;
		if (options.outHeight > maxSize || options.outWidth > maxSize) {
			// Picks the smallest power of two that brings the longer side within maxSize. For a
			// 2000 px side and maxSize 960, log(0.48)/log(0.5) ≈ 1.06 rounds up to 2, giving scale
			// 4, which decodes 500 px.
			scale = (int) Math.pow(2, (int) Math.ceil(Math.log(maxSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
		}
		BitmapFactory.Options optionsForReal = new BitmapFactory.Options();
		optionsForReal.inSampleSize = scale;
		return BitmapFactory.decodeResource(getResources(), resId, optionsForReal);
	}
	
	private void releaseBitmaps() {
		Iterator<Map.Entry<String, Bitmap>> it = bitMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Bitmap> entry = it.next();
			entry.getValue().recycle();
			// Reassigns the imageView field to each preview's view while clearing it.
			imageView = (ImageView) findViewById(getResources().getIdentifier("theme_" + entry.getKey(), "id", getPackageName()));
			imageView.setImageBitmap(null);
			// Removing through the iterator empties the map, so the next reloadBitmaps decodes
			// everything again.
			it.remove();
		}
	}
	
	private void reloadBitmaps() {
		if (!bitMap.isEmpty()) {
			if (getResources().getBoolean(R.bool.is_tablet)) {
				// While bitmaps are cached, each is set in turn on the single imageView field, so
				// only the last one stays on it. These name lists must match instantiateBitmaps.
				imageView.setImageBitmap(bitMap.get("blue"));
				imageView.setImageBitmap(bitMap.get("default"));
				imageView.setImageBitmap(bitMap.get("quran"));
				imageView.setImageBitmap(bitMap.get("gradient"));
				imageView.setImageBitmap(bitMap.get("green_tablet"));
				imageView.setImageBitmap(bitMap.get("stars"));
				imageView.setImageBitmap(bitMap.get("simple"));
				imageView.setImageBitmap(bitMap.get("mosque"));
				imageView.setImageBitmap(bitMap.get("desert"));
				imageView.setImageBitmap(bitMap.get("nature"));
			} else {
				imageView.setImageBitmap(bitMap.get("arabic"));
				imageView.setImageBitmap(bitMap.get("default"));
				imageView.setImageBitmap(bitMap.get("desert"));
				imageView.setImageBitmap(bitMap.get("green"));
				imageView.setImageBitmap(bitMap.get("modern"));
				imageView.setImageBitmap(bitMap.get("mosque"));
				imageView.setImageBitmap(bitMap.get("nature"));
				imageView.setImageBitmap(bitMap.get("simple"));
				imageView.setImageBitmap(bitMap.get("classic_mixed_onepage"));
			}
		} else {
			instantiateBitmaps();
		}
	}
	
	private void instantiateBitmaps() {
		if (getResources().getBoolean(R.bool.is_tablet)) {
			setBitmapToImageView(imageView, "blue");
			setBitmapToImageView(imageView, "default");
			setBitmapToImageView(imageView, "quran");
			setBitmapToImageView(imageView, "gradient");
			setBitmapToImageView(imageView, "green_tablet");
			setBitmapToImageView(imageView, "stars");
			setBitmapToImageView(imageView, "simple");
			setBitmapToImageView(imageView, "mosque");
			setBitmapToImageView(imageView, "desert");
			setBitmapToImageView(imageView, "nature");
		} else {
			setBitmapToImageView(imageView, "arabic");
			setBitmapToImageView(imageView, "default");
			setBitmapToImageView(imageView, "desert");
			setBitmapToImageView(imageView, "green");
			setBitmapToImageView(imageView, "modern");
			setBitmapToImageView(imageView, "mosque");
			setBitmapToImageView(imageView, "nature");
			setBitmapToImageView(imageView, "simple");
			setBitmapToImageView(imageView, "classic_mixed_onepage");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After onStop has run the map is usually already empty, so this has nothing left to
		// release.
		releaseBitmaps();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		reloadBitmaps();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		releaseBitmaps();
	}
	
	public void onThemeClicked(View v) {
		SharedPreferences.Editor editor = SharedPreferencesUtil.getSharedPreferences(this).edit();
		// Stores the index of the theme whose id matches the tapped view. If none matches, no
		// theme is written, but the commit and finish still run.
		for (int i = 0; i < Utils.getThemes(ThemePicker.this).length; i++) {
			if (v.getId() == Utils.getThemes(ThemePicker.this)[i]) {
				editor.putInt("theme", i);
			}
		}
		editor.commit();
		finish();
	}

}
