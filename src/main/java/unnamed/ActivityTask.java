/*
 * Wraps one UI action as a Runnable, picked by a byte code and run against a target object. Code 0
 * launches the camera into a file-provider URI, code 1 opens a multi-image picker, code 2 starts
 * an archive import, and any other code handles a back press. The import constructor stores the
 * pending source on the import handler, so that source is in place before run() calls start().
 */
package unnamed;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import de.fendador.knowledgebasebuilder.android.JSInterface;
import de.fendador.knowledgebasebuilder.android.MainActivity;
import de.fendador.knowledgebasebuilder.android.R;

import java.io.File;

public final class ActivityTask implements Runnable {

	/**
	 * Branch selector for run(). Codes 0 to 2 expect a JSInterface target and any other code a
	 * MainActivity; a mismatched target throws ClassCastException at the cast.
	 */
	public final byte task;
	public final Object target;

	public ActivityTask(Object aTarget, byte aTask) {
		task = aTask;
		target = aTarget;
	}

	public ActivityTask(JSInterface aJsInterface, Uri aUri, String aDisplayName,
	                    String aFormat) {
		task = 2;
		target = aJsInterface;
		// The archive to import, read by importHandler.start()
		aJsInterface.importHandler.pendingSource = new ImportSource("anki".equals(aFormat)
				? ImportSource.ImportSourceType.ANKI : ImportSource.ImportSourceType.OBSIDIAN_ZIP, aUri, aDisplayName);
	}

	@Override
	public final void run() {
		switch (task) {
			case 0:
				// Take a photo with the camera app into a file shared via the file provider
				JSInterface jsi = (JSInterface) target;
				MainActivity activity = jsi.activity;
				Context aAppContext = activity.getApplicationContext();
				PackageManager aPackageManager = aAppContext.getPackageManager();
				if (!aPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
					Toast.makeText(activity, R.string.noCamera, Toast.LENGTH_LONG).show();
					return;
				}

				// Starts as null so the catch can tell whether the file was created and must be
				// deleted.
				File aCameraFile = null;
				Uri aUri;
				try {
					aCameraFile = jsi.createCameraFile();
					// getUriForFile throws when the file lies outside the provider's configured
					// paths, and that case lands in the catch below.
					aUri = FileProvider.getUriForFile(aAppContext,
							"de.fendador.knowledgebasebuilder.free.android.fileprovider", aCameraFile);
				} catch (Throwable aUriError) {
					if (aCameraFile != null) {
						aCameraFile.delete();
					}
					activity.cameraResult.complete(null);
					Toast.makeText(activity, R.string.cameraFailed,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent aIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				aIntent.putExtra(MediaStore.EXTRA_OUTPUT, aUri);
				// The URI is also set as clip data so the read and write grants reach the camera
				// app that receives the intent.
				aIntent.setClipData(ClipData.newRawUri("", aUri));
				aIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				aIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// If no app can take the capture intent, the file made above is deleted and
				// cameraResult is completed with null.
				try {
					activity.startActivityForResult(aIntent, 1);
				} catch (Throwable aStartError) {
					aCameraFile.delete();
					activity.cameraResult.complete(null);
					Toast.makeText(activity, R.string.noCamera, Toast.LENGTH_LONG).show();
				}
				break;
			case 1:
				// Pick images, falling back to a plain content chooser
				activity = ((JSInterface) target).activity;
				try {
					PickVisualMediaRequest options = new PickVisualMediaRequest();
					options.mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;

					// Any failure while building or starting the photo picker falls through to an
					// ACTION_GET_CONTENT chooser that uses the same request code 3.
					Intent aPickerIntent = new ActivityResultContracts.PickMultipleVisualMedia().createIntent(activity, options);
					activity.startActivityForResult(aPickerIntent, 3);
				} catch (Throwable aPickerError) {
					Intent aFallbackIntent = new Intent(Intent.ACTION_GET_CONTENT);
					aFallbackIntent.setType("image/*");
					aFallbackIntent.addCategory(Intent.CATEGORY_OPENABLE);
					aFallbackIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					try {
						activity.startActivityForResult(aFallbackIntent, 3);
					} catch (Throwable aFallbackError) {
						Toast.makeText(activity, R.string.noGallery,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 2:
				jsi = (JSInterface) target;
				jsi.importHandler.start();
				break;
			default:
				// A second back press within one second moves the app to the background
				activity = (MainActivity) target;
				// Example: a press at 5000 ms after one at 4500 gives 5500 > 5000, so the task
				// moves back. After one at 3800 it gives 4800, so only the toast shows.
				if (activity.backPressTime + 1000 > System.currentTimeMillis()) {
					activity.moveTaskToBack(true);
				} else {
					Toast.makeText(activity.getBaseContext(), R.string.backToClose,
							Toast.LENGTH_SHORT).show();
				}
				// Updated in both branches, so each press restarts the one-second window.
				activity.backPressTime = System.currentTimeMillis();
		}
	}
}
