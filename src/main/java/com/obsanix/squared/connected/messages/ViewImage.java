/*
 * Displays one image file full screen. onCreate sets the layout, then each onResume reads the path
 * from the "image" extra, falling back to "NO", and Picasso loads that file into the image view.
 * Back finishes the activity.
 */
package com.obsanix.squared.connected.messages;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.obsanix.squared.connected.R;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ViewImage extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.image_layout);
	}
	
	@Override
	public void onResume() {


		super.onResume();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			File imgFile = new File(extras.getString("image", "NO"));
			ImageView myImage = findViewById(R.id.imageView6);
			Picasso.get().load(imgFile).into(myImage);
		}
	}
	
	@Override
	   public void onBackPressed(){
	     finish();
	}

}
