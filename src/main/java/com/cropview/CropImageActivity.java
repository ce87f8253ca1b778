/*
 * Loads the picture whose URI the intent carries and cuts out the largest centred part that has
 * the screen's width-to-height ratio, then previews it. OK writes it as WebP into the icon folder
 * and records its path and background_style 2 before finishing.
 */
package com.cropview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.dorvaren.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.dict.AppUtils;

/**
 * Crops the picture given by URI to the shape of the screen, around its centre. OK keeps the
 * cropped picture in the icon folder as the background (pref m_sBackground); Cancel leaves the
 * background as it was.
 */
public class CropImageActivity extends Activity {
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
			Bitmap picture = BitmapFactory.decodeStream(in);
			DisplayMetrics screen = getResources().getDisplayMetrics();
			float ratio = (float) screen.widthPixels / screen.heightPixels;
			// Example: a 1080x1920 screen gives a ratio of 0.5625. A 4000x3000 picture gives width
			// min(4000, 1688) = 1688. Then height is min(3000, round(1688 / 0.5625) = 3001) =
			// 3000, where the min stops rounding from overrunning the picture. The cut starts at x
			// 1156, y 0.
			int width = Math.min(picture.getWidth(), Math.round(picture.getHeight() * ratio));
			int height = Math.min(picture.getHeight(), Math.round(width / ratio));
			cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
		} catch (Exception e) {
			// A URI that can't be read or a picture that can't be decoded closes the activity
			// without setting a result.
			finish();
			return;
		}
		((ImageView) findViewById(R.id.crop_preview)).setImageBitmap(cropped);
		findViewById(R.id.btnOK).setOnClickListener(v -> saveCropped());
		findViewById(R.id.btnCancel).setOnClickListener(v -> finish());
	}

	private void saveCropped() {
		File file = new File(AppUtils.getIconDir(this, true), "background._webp");
		try (FileOutputStream out = new FileOutputStream(file)) {
			cropped.compress(Bitmap.CompressFormat.WEBP, 90, out);
			SharedPreferences.Editor editor = AppUtils.editPreferences(this);
			editor.putString("m_sBackground", file.getPath());
			editor.putInt("background_style", 2);
			editor.apply();
			// RESULT_OK is set only after the file is written and the preferences are applied.
			// After an error, finish still runs with the default result.
			setResult(RESULT_OK);
		} catch (Exception e) {
			AppUtils.showToastRes(this, R.string.err);
		}
		finish();
	}
}
