/*
 * Shows every image of MainActivity.mImages in a horizontal Gallery and previews the selected one
 * at full size in ImageView01. On save, it writes the selected position to the shared preferences
 * under "backgroundSelected" and closes. ImageAdapter and the preview both index the same array,
 * so a Gallery position is an index into it throughout.
 */
package com.belveto.thermometer;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

// Lets the user pick the main screen's background. The index saved is the one into
// MainActivity.mImages that MainActivity.SetBackground reads.
@SuppressWarnings("deprecation")
public class SetBackgroungGallery extends Activity {

	private Gallery gallery;
	private ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setbackground);

		imageView = (ImageView) findViewById(R.id.ImageView01);
		gallery = (Gallery) findViewById(R.id.Gallery01);
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position is always a valid index here, because the adapter's count is that
				// array's length.
				imageView.setImageResource(MainActivity.mImages[position]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// commit() writes synchronously before finish(), so the screen shown next can
				// already read the new value.
				getSharedPreferences(MainActivity.MY_PREFERENCES, Context.MODE_PRIVATE).edit()
					.putInt("backgroundSelected", gallery.getSelectedItemPosition()).commit();
				finish();
			}
		});
	}

	private static class ImageAdapter extends BaseAdapter {
		private final Context mContext;
		private final int mGalleryItemBackground;

		ImageAdapter(Context context) {
			mContext = context;
			// Reads the theme's galleryItemBackground through the Gallery1 styleable, 0 when it is
			// unset; the TypedArray must be recycled once read.
			TypedArray attrs = context.obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = attrs.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			attrs.recycle();
		}

		public int getCount() {
			return MainActivity.mImages.length;
		}

		public Object getItem(int position) {
			return MainActivity.mImages[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built for every position, and convertView is never reused. Each
			// view is fixed at 150 by 100 pixels and stretched to fill it with FIT_XY, ignoring
			// aspect ratio.
			ImageView image = new ImageView(mContext);
			image.setImageResource(MainActivity.mImages[position]);
			image.setLayoutParams(new Gallery.LayoutParams(150, 100));
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			// With a resource id of 0, this leaves the item with no background.
			image.setBackgroundResource(mGalleryItemBackground);
			return image;
		}
	}
}
