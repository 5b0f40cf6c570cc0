package com.norleto.start.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.norleto.start.R;

import java.io.File;

/**
 * Camera or gallery for a new picture. RESULT_OK carries "isLocal": true with the picked image as
 * the data Uri, false when the camera wrote the photo to tmp.jpg in the external cache folder.
 */
public class ActionSheet extends Activity {
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_GALLERY = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_sheet);
	}

	public void takePhoto(View v) {
		File photo = new File(getExternalCacheDir(), "tmp.jpg");
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(photo)), REQUEST_CODE_CAMERA);
	}

	public void pickPhoto(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_CAMERA) {
				setResult(RESULT_OK, new Intent().putExtra("isLocal", false));
			} else if (requestCode == REQUEST_CODE_GALLERY && data != null && data.getData() != null) {
				setResult(RESULT_OK, new Intent().setData(data.getData()).putExtra("isLocal", true));
			}
		}
		finish();
	}

	public void cancel(View v) {
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

}
