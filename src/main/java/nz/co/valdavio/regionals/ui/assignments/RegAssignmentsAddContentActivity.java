/*
 * Builds a user submission from text and up to five images before handing it to the details
 * submission screen. The submission is held in a single RegAssignment object. Its scaledImages
 * list holds small in-memory bitmaps for display, and its largeUnscaledImagePaths list holds file
 * paths to larger copies. The two lists are kept in step, so the same index refers to the same
 * image in both. Text editing, in-app camera capture and gallery picks each run as a child
 * activity. Their results come back through onActivityResult, which updates the assignment and
 * calls setupViewsForAssignment to rebuild the screen. The assignment is saved in the instance
 * state and restored from it, ahead of the intent extra.
 */
package nz.co.valdavio.regionals.ui.assignments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import nz.co.valdavio.regionals.R;
import nz.co.valdavio.regionals.data.model.RegAssignment;
import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.manager.RegApplication;
import nz.co.valdavio.regionals.manager.RegGAHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;

public class RegAssignmentsAddContentActivity extends Activity  {

	private static final String ASSIGNMENT_EXTRA = "assignmentextra";
	private static final String MASSIGNMENT_SERIALIZED = "massignmentserialized";
	/**
	 * Distinct request codes let onActivityResult tell the child screens apart; the two public
	 * ones are also used by other screens to launch and finish this flow.
	 */
	private static final int TAKE_PHOTO_REQUEST_CODE = 1097;
	private static final int SELECT_IMAGE_REQUEST_CODE = 1098;
	public static final int ADD_TEXT_REQUEST_CODE = 1096;
	public static final int SUBMIT_ASSIGNMENT_REQUEST_CODE = 1099;
	private LinearLayout mImageContainer;
	private Button mAddTextButton;
	private Button mAddImageButton;
	private Button mTakePhotoButton;
	private Button mContinueButton;
	private TextView mAssignmentsText;
	private RegAssignment mAssignment;
	
	private static final int MAX_IMAGES_ALLOWED = 5;
	
	/**
	 * Deletes the temp image folder before launching, so files saved by an earlier session do not
	 * remain on disk. A null assignment leaves the extra out, and onCreate then creates a new one.
	 */
	public static void pushActivity(Context context, RegAssignment assignment) {
		
		final String folderPath = SmudgeAndroidHelper.getAppdir(context) + "tempImages/";
		final File newFolder = new File(folderPath);
		SmudgeAndroidHelper.deleteFolder(newFolder);
		
		final Intent intent = new Intent(context, RegAssignmentsAddContentActivity.class);
		if(assignment != null) {
			intent.putExtra(ASSIGNMENT_EXTRA, assignment);
		}
		context.startActivity(intent);
	}
	
	/**
	 * Proceeds only if there is text or at least one image; otherwise it shows a dismissible alert
	 * and stays on this screen.
	 */
	private void continueAssignment() {
		
		// A null or empty userStory counts as missing text.
		if((mAssignment.userStory == null || mAssignment.userStory.length() == 0) && mAssignment.scaledImages.size() == 0) {
			new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle("No Content")
			.setMessage("Please add some content by pressing the 'Add text' or 'Add image' button before continuing.")
			.setNeutralButton("OK", null).create().show();
		}
		else {
			RegAssignmentsDetailsSubmissionActivity.pushActivity(RegAssignmentsAddContentActivity.this, mAssignment);
		}
		
	}
	
	/**
	 * Expects the take-photo screen to return a Bitmap under "data" and a file path under
	 * "largeImagePath". Both are added together to keep the two image lists aligned. A missing
	 * intent, extras or bitmap changes nothing.
	 */
	private void handleCameraPhoto(Intent intent) {
		
		if(intent != null) {
			
			final Bundle extras = intent.getExtras();
			if(extras != null) {
			
				final Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
				if(bitmap != null) {
					
					final String largeImagePath = intent.getStringExtra("largeImagePath");
					mAssignment.largeUnscaledImagePaths.add(largeImagePath);
	
					mAssignment.scaledImages.add(bitmap);
	
					setupViewsForAssignment();
				}
			}
		}
	}

	/**
	 * Resolves the picked content URI to a file path through the MediaStore DATA column. It then
	 * writes a larger copy to the temp folder and keeps a smaller copy in memory. Any exception is
	 * printed, and the screen is still refreshed.
	 */
	private void handleGalleryPhoto(Intent intent) {
		
		if(intent != null) {
			
			boolean errorSelectingImage = false;
			
			Uri uri = intent.getData();
			if(uri != null) {
				
				try {						

					Cursor cursor = getContentResolver().query(uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
					cursor.moveToFirst();

					String imageFilePath = cursor.getString(0);
					cursor.close();
					
					if(imageFilePath == null) {
						// Returns before refreshing the views, so the screen is left as it was.
						return;
					}
					
					// load the original image, scale it down a bit (don't want it taking too much memory) and save it into the temp directory
					final BitmapFactory.Options bounds = new BitmapFactory.Options();
					// A bounds-only decode returns no bitmap but fills outWidth and outHeight,
					// which the sample size needs.
					bounds.inJustDecodeBounds = true;
						
					Bitmap originalImage = BitmapFactory.decodeFile(imageFilePath, bounds);
					
					// Both targets follow screen width but are capped. On a 720px-wide screen,
					// size400 is 360 and size1200 becomes 1440, capped to 1200. On a 1440px
					// screen, size400 becomes 720, capped to 600.
					int size400 = SmudgeAndroidHelper.getScreenWidth(this) / 2;
					int size1200 = SmudgeAndroidHelper.getScreenWidth(this) * 2;
					
					if(size1200 > 1200) {
						size1200 = 1200;
					}
					
					if(size400 > 600) {
						size400 = 600;
					}
				
					final int maxBitmapSideSize = 2400;
					
					// Integer division floors. For example, a 5000x3000 image gives 2 and 1, so a
					// sample size of 2 is used. Images under 2400 on both sides give 0, which
					// BitmapFactory treats as 1.
					int sampleSizeHeight = bounds.outHeight / maxBitmapSideSize;
					int sampleSizeWidth = bounds.outWidth / maxBitmapSideSize;
					
					int sampleSizeToTry;
					// Uses the larger of the two ratios, so the decoded image is reduced enough
					// for its longer side.
					if (sampleSizeHeight > sampleSizeWidth) {
						sampleSizeToTry = sampleSizeHeight;
					} else {
						sampleSizeToTry = sampleSizeWidth;
					}

					BitmapFactory.Options optionsReg = new BitmapFactory.Options();
					optionsReg.inSampleSize = sampleSizeToTry;

					try {
						originalImage = BitmapFactory.decodeFile(imageFilePath, optionsReg);
					} catch (Exception e) {
						// leave the image unloaded
					}

					if (originalImage == null) {
						// Just unable to handle this image
						return;
					}
					
					Bitmap image1200 = SmudgeAndroidHelper.scaleDownBitmap(originalImage, size1200, size1200, RegAssignmentsAddContentActivity.this);
					// Recycled right away to release the full decode's memory before the next
					// scale.
					originalImage.recycle();

					// Save the 1200 image into the temp directory
					final String fullImagePath = SmudgeAndroidHelper.getAppdir(RegAssignmentsAddContentActivity.this) + "tempImages/";
					// A random long names the file so that several saved images in the same folder
					// get distinct names.
					final String targetPath = fullImagePath + new Random().nextLong();
					final File newFile = new File(targetPath);
					
					try {
						SmudgeAndroidHelper.createPathIfNotExist(fullImagePath);
						FileOutputStream stream = new FileOutputStream(newFile);
						
						// PNG is lossless, so the quality value of 100 has no effect on the
						// output.
						image1200.compress(Bitmap.CompressFormat.PNG, 100, stream);
						stream.close();
					} catch (IOException e) {
						// Unable to open or write the file output stream
					}
					// Added at the same position as the bitmap below, which keeps the two image
					// lists aligned.
					mAssignment.largeUnscaledImagePaths.add(targetPath);
					
					// save the 400 image in memory
					Bitmap image400 = SmudgeAndroidHelper.scaleDownBitmap(image1200, size400, size400, RegAssignmentsAddContentActivity.this);
					image1200.recycle();

					mAssignment.scaledImages.add(image400);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				errorSelectingImage = true;
			}
			
			if(!errorSelectingImage) {
				setupViewsForAssignment();
			}
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == ADD_TEXT_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Replaces the whole assignment with the copy edited by the text screen, images
				// included, not just the text.
				mAssignment = (RegAssignment) intent.getSerializableExtra(ASSIGNMENT_EXTRA);
				setupViewsForAssignment();
			}
		}
		else {
			
			if(requestCode == TAKE_PHOTO_REQUEST_CODE) {
				if(resultCode == RESULT_OK)  {
					handleCameraPhoto(intent);
				}
			}
			else if(requestCode == SELECT_IMAGE_REQUEST_CODE)  {
				// Runs for any result code; a cancelled pick normally returns null data, which
				// handleGalleryPhoto ignores.
				handleGalleryPhoto(intent);
			}
			else if(requestCode == SUBMIT_ASSIGNMENT_REQUEST_CODE && resultCode == RESULT_OK) {
				// The submission went through, so close this screen
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Load the layout.
		setContentView(R.layout.reg_assignments_add_content_activity);				

		final RegApplication application = (RegApplication) getApplication();
		
		// Go for the GA tracker
		final RegGAHelper tracker = application.getTrackerHelper(this);
		if(tracker != null) {
			tracker.trackPageViewAssignmentsAddContent();
		}		
		
		Intent intent = getIntent();
		
		// Restore order: saved state first, then the intent extra, then a new assignment if both
		// are absent.
		mAssignment = savedInstanceState == null ? null : (RegAssignment) savedInstanceState.getSerializable(MASSIGNMENT_SERIALIZED);
		if(mAssignment == null) {
			mAssignment = (RegAssignment) intent.getSerializableExtra(ASSIGNMENT_EXTRA);
		}
		if(mAssignment == null) { 
			mAssignment = new RegAssignment();
		}
		// Filling null lists here lets the rest of the class use both lists without null checks.
		if(mAssignment.scaledImages == null) {
			mAssignment.scaledImages = new ArrayList<Bitmap>();
		}
		if(mAssignment.largeUnscaledImagePaths == null) {
			mAssignment.largeUnscaledImagePaths = new ArrayList<String>();
		}
		if(mAssignment.assignmentId == null) {
			mAssignment.assignmentId = ""; // zero it out just in case
		}	
				
		mImageContainer = (LinearLayout) findViewById(R.id.imageContainer);
		mAddImageButton = (Button) findViewById(R.id.addImageButton);
		mTakePhotoButton = (Button) findViewById(R.id.takePhotoButton);
		mContinueButton = (Button) findViewById(R.id.continueButton);
		mAddTextButton = (Button) findViewById(R.id.addTextButton);
		mAssignmentsText = (TextView) findViewById(R.id.assignmentsSummaryText);
		
		mAddTextButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				RegAssignmentsAddTextActivity.pushActivity(RegAssignmentsAddContentActivity.this, mAssignment);
			}
		});
		
		mAddImageButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				selectImageFromGallery();
				
			}
		});
		
		mTakePhotoButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				takePhoto();
			}
		});
		
		mContinueButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				continueAssignment();
			}
		});
		
		ImageView titleImage = (ImageView) findViewById(R.id.titleImage);
		int screenOrientation = SmudgeAndroidHelper.getScreenOrientation(this);
		String titleImageKey;
		
		// Chooses between the portrait and landscape header images, loading the chosen one
		// synchronously on the UI thread.
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			titleImageKey = RegConfig.IMGHEADERLANDSCAPE;
		}
		else {
			titleImageKey = RegConfig.IMGHEADER;
		}
		
		Bitmap headerImage = RegConfig.theConfig.getConfigImageSynchronous(titleImageKey);
		titleImage.setImageBitmap(headerImage);
		
		setupViewsForAssignment();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {	
		// The whole assignment is stored, so text and image lists survive a recreate.
		outState.putSerializable(MASSIGNMENT_SERIALIZED, mAssignment);
		super.onSaveInstanceState(outState);
	}

	private void selectImageFromGallery() {
		
		final RegApplication application = (RegApplication) getApplication();
		// Go for the GA tracker
		final RegGAHelper tracker = application.getTrackerHelper(this);
		if(tracker != null) {
			tracker.trackPageViewAssignmentsAddPhoto();
		}
		
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Wrapped in a chooser so the user picks which app supplies the image; the result arrives
		// as SELECT_IMAGE_REQUEST_CODE.
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGE_REQUEST_CODE);
	}
	
	/**
	 * Rebuilds the whole image area on every call, clearing it and adding one image and a Remove
	 * button for each scaled image. It is called after every change to the assignment.
	 */
	private void setupViewsForAssignment() {
		
		if(mAssignment != null) {
			mAssignmentsText.setText(mAssignment.userStory);
			
			if(mAssignment.userStory != null && mAssignment.userStory.length() > 0) {
				mAddTextButton.setText("Edit text");
			}
			else {
				mAddTextButton.setText("Add text");
			}
			
			mImageContainer.removeAllViews();
					
			final int textMargin = SmudgeAndroidHelper.dpToPixels(this, 15);
			final int imageHeight = SmudgeAndroidHelper.dpToPixels(this, 320);
			
			int imageCounter = 0;
			for(final Bitmap image : mAssignment.scaledImages) {
				
				// The index is captured when the views are built. It stays correct because every
				// removal rebuilds the views with fresh indices.
				final int index = imageCounter;
				
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, imageHeight);
				params.setMargins(textMargin, textMargin, textMargin, 0);

				imageView.setLayoutParams(params);
				
				imageView.setImageBitmap(image);
				
				mImageContainer.addView(imageView);
				
				Button removeImageButton = new Button(this);
				LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				removeImageButton.setLayoutParams(paramsButton);
				
				removeImageButton.setText("Remove");
				
				removeImageButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						
						// remove image from the list
						mAssignment.scaledImages.remove(image);
						// The bitmap is recycled after leaving the list, so it must not be drawn
						// again; the rebuild below drops its ImageView.
						image.recycle();
						mAssignment.largeUnscaledImagePaths.remove(index);
						setupViewsForAssignment();
						
					}
				});
				
				mImageContainer.addView(removeImageButton);
				
				imageCounter = imageCounter + 1;
			}
			
			// At five or more images, both add buttons are disabled; removing one re-enables them
			// on the next rebuild.
			if(mAssignment.scaledImages.size() >= MAX_IMAGES_ALLOWED) {
				mAddImageButton.setEnabled(false);
				mTakePhotoButton.setEnabled(false);
			}
			else {
				mAddImageButton.setEnabled(true);
				mTakePhotoButton.setEnabled(true);
			}
		}		
	}

	private void takePhoto() {
		
		final RegApplication application = (RegApplication) getApplication();
		// Go for the GA tracker
		final RegGAHelper tracker = application.getTrackerHelper(this);
		if(tracker != null) {
			tracker.trackPageViewAssignmentsTakePhoto();
		}
		
		// Uses the app's own camera screen, which must return the extras that handleCameraPhoto
		// reads.
		Intent takePictureIntent = new Intent(this, RegAssignmentsTakePhotoActivity.class);

		startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_CODE);
		
	}
}
