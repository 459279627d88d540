/*
 * Receives base64-encoded images and either shares them or saves them to the device gallery,
 * reporting outcomes to the "NativeShareController" object through UnityPlayer.UnitySendMessage.
 * System sharing decodes the image into a cache file exposed through FileProvider and opens a
 * chooser. Facebook sharing first checks that the Facebook app is installed, then opens a
 * ShareDialog. Saving uses MediaStore on Android 10 and later. On older versions it may need a
 * storage permission request, and the save resumes in HandlePermissionsResult using the image kept
 * in base64Image. The activity must forward its activity and permission results here for the
 * result codes to be reported.
 */
package com.lorretia.avgchapters.episodestories.romance.share;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.lorretia.avgchapters.episodestories.romance.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class ShareManager {

	private static ShareManager _instance;
	private static final String TAG = "ShareManager";
	/**
	 * Holds the image between savePhotoToPhotoAlbum and a later permission callback, because the
	 * pre-Android 10 save may have to wait for the user's answer.
	 */
	private String base64Image = "";
	/**
	 * Defaults stay in use until AN_SetSavePhotoTips replaces them.
	 */
	private String  shareSuccessTitle = "Success";
	private String  shareSuccessContent = "Save to album successfully";
	private String  shareFailTitle = "Fail";
	private String  shareFailContent = "Save to album failed";
	private String  shareBtnText = "OK";
	/**
	 * Set just before the Facebook dialog opens, so that HandleActivityResult only reports a
	 * Facebook result for a share this class started.
	 */
	private boolean isFacebookShare = false;
	public static ShareManager GetInstance() {
		if (_instance == null) {
			_instance = new ShareManager();
		}
		return _instance;
	}
	public static void AN_SetSavePhotoTips(String shareSuccessTitle,String shareSuccessContent,String shareFailTitle,String shareFailContent,String shareBtnText) {
		ShareManager.GetInstance().setSavePhotoTips(shareSuccessTitle,shareSuccessContent,shareFailTitle,shareFailContent,shareBtnText);

	}
	public static void AN_SystemShare( String imageData ) {
		ShareManager.GetInstance().systemShare(imageData);

	}
	public static void AN_SharePhotoToFacebook(String imageData) {
		ShareManager.GetInstance (). facebookSharePhoto (imageData);

	}
	public static void AN_SavePhotoToPhotoAlbum(String imageData) {
		ShareManager.GetInstance().savePhotoToPhotoAlbum(imageData);
	}
	public void HandleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 6 matches the chooser started in systemShare. "0" is sent whatever
		// resultCode is.
		if (requestCode == 6) {
			UnityPlayer.UnitySendMessage("NativeShareController", "SystemShareReturn", "0");
		}
		else if(requestCode == 64207)
		{
			// facebook分享对话框返回
			if (isFacebookShare) {
				UnityPlayer.UnitySendMessage("NativeShareController", "FacebookShareResult", "0");
			}
			// Cleared in every case, so a later result with the same code is not reported twice.
			isFacebookShare =false;
		}
	}
	/**
	 * Request code 6 here matches the storage permission request in savePhotoToPhotoAlbum.
	 */
	public void HandlePermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		if (requestCode == 6) {// 授予权限
			// grantResults can be empty when the request is interrupted, so that case is treated
			// as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 授权
				saveImageForPreQ();
			} else {
				Toast.makeText(UnityPlayerActivity.self, shareFailContent, Toast.LENGTH_SHORT).show();
			}
		}
	}
	private void setSavePhotoTips (String shareSuccessTitle,String shareSuccessContent,String shareFailTitle,String shareFailContent,String shareBtnText) {
		this.shareSuccessTitle = shareSuccessTitle;
		this.shareSuccessContent = shareSuccessContent;
		this.shareFailTitle = shareFailTitle;
		this.shareFailContent = shareFailContent;
		this.shareBtnText = shareBtnText;
	}
	private  void savePhotoToPhotoAlbum(String base64Image) {
		if (UnityPlayerActivity.self == null) {
			return;
		}
		this.base64Image = base64Image;
		// On Android 10 and later, inserting into MediaStore needs no storage permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// 高于Android 10不需要对sd卡读写权限，新增图片存在MediaStore中
			saveImageForQAndAbove();
		} else {
			// 如果没有读写权限，申请读写权限
			if (ContextCompat.checkSelfPermission(UnityPlayerActivity.self, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {
				// Returns now. The save continues in HandlePermissionsResult only if the activity
				// forwards the result.
				ActivityCompat.requestPermissions(UnityPlayerActivity.self, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6);
				return;
			}
			saveImageForPreQ();
		}
	}
	private void systemShare(String base64Image) {
		if (UnityPlayerActivity.self == null) {
			return;
		}
		Uri imageUri = null;
		// A bad base64 string or a file outside the configured FileProvider paths throws
		// IllegalArgumentException. imageUri then stays null and "2" is reported.
		try {
			imageUri = convertBase64ToUri(base64Image);
		} catch (IllegalArgumentException e) {
		}
		if (imageUri != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, imageUri);
			intent.setDataAndType(imageUri, "image/*");
			// Lets the receiving app read the content URI without file permissions of its own.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Intent chooserIntent = Intent.createChooser(intent, "Share to:");
			// The result arrives in HandleActivityResult under request code 6.
			UnityPlayerActivity.self.startActivityForResult(chooserIntent, 6);
		}
		else
		{
			UnityPlayer.UnitySendMessage("NativeShareController", "SystemShareReturn", "2");
		}
	}
	private Uri convertBase64ToUri(String base64Image) {
		File imageFile = base64ToImageFile(base64Image);
		// Must match the authority of a FileProvider declared for the app, or getUriForFile throws
		// IllegalArgumentException.
		String authority = UnityPlayerActivity.self.getPackageName() + ".provider";
		if(imageFile != null) {
			return FileProvider.getUriForFile(UnityPlayerActivity.self, authority, imageFile);
		}
		return null;
	}
	/**
	 * Every call overwrites the same cache/images/sharePhoto.jpg, so only the most recent shared
	 * image is kept.
	 */
	private File base64ToImageFile( String base64Image) {
		byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
		File rootDirectory = null;
		File file = null;
		try {
			rootDirectory = new File(UnityPlayerActivity.self.getCacheDir(), "images");
			if (!rootDirectory.exists()) {
				rootDirectory.mkdirs();
			}
		} catch (Exception e) {
			Log.v(TAG, "e =：" + e.getMessage());
		}
		if(rootDirectory != null) {
			file = new File(rootDirectory, "sharePhoto.jpg");
		}
		// A write failure is only logged. The file object is still returned, so the share goes
		// ahead with whatever is on disk.
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(decodedBytes);
			fos.close();
		} catch (IOException e) {
			Log.v(TAG, "e =：" + e.getMessage());
			e.printStackTrace();
		}
		return file;
	}
	private void facebookSharePhoto(String base64Image)
	{
		if(UnityPlayerActivity.self == null)
		{
			return;
		}
		PackageManager pkManager = UnityPlayerActivity.self.getPackageManager();
		try {
			// Throws NameNotFoundException when the Facebook app is not installed, which skips
			// straight to result "3".
			pkManager.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
			byte[] img = Base64.decode(base64Image, Base64.DEFAULT);
			Bitmap srcBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
			SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(srcBitmap).build();
			SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
			ShareDialog shareDialog = new ShareDialog(UnityPlayerActivity.self);
			// Result codes: 0 success, 1 cancel, 2 error. Together with 3 for a missing app, these
			// are the values the receiver must handle.
			shareDialog.registerCallback(CallbackManager.Factory.create(), new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					UnityPlayer.UnitySendMessage("NativeShareController", "FacebookShareResult", "0");
				}
				@Override
				public void onCancel() {
					UnityPlayer.UnitySendMessage("NativeShareController", "FacebookShareResult", "1");
				}
				@Override
				public void onError(FacebookException error) {
					UnityPlayer.UnitySendMessage("NativeShareController", "FacebookShareResult", "2");
				}
			});
			isFacebookShare = true;
			shareDialog.show(sharePhotoContent);

		} catch (PackageManager.NameNotFoundException e) {
			isFacebookShare = false;
			UnityPlayer.UnitySendMessage("NativeShareController", "FacebookShareResult", "3");
		}
	}
	private void saveImageForQAndAbove() {
		if(UnityPlayerActivity.self == null)
		{
			return;
		}

		// The timestamp name (yyyyMMdd_HHmmss) makes saves in different seconds separate files.
		String displayName = DateFormat.format("yyyyMMdd_HHmmss", new Date()).toString();

		// 将图片的Base64数据解析成Bitmap
		byte[] img = Base64.decode(base64Image, Base64.DEFAULT);
		Bitmap srcBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);

		// Add a specific media item.
		ContentResolver resolver = UnityPlayerActivity.self.getContentResolver();

		Uri imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

		ContentValues imageDetails = new ContentValues();
		imageDetails.put(MediaStore.Images.Media.DISPLAY_NAME, displayName+ ".png");
		imageDetails.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		imageDetails.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Romance");
		// IS_PENDING 1 hides the new item from other apps until the PNG is written and the flag is
		// reset to 0 below.
		imageDetails.put(MediaStore.Images.Media.IS_PENDING, 1);
		Uri imageMediaStoreUri = resolver.insert(imageCollection, imageDetails);
		try {
			OutputStream fos = resolver.openOutputStream(imageMediaStoreUri);
			// PNG is lossless, so the quality argument 100 has no effect.
			srcBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();

			imageDetails.clear();
			imageDetails.put(MediaStore.Images.Media.IS_PENDING, 0);
			resolver.update(imageMediaStoreUri, imageDetails, null, null);
			Toast.makeText(UnityPlayerActivity.self, shareSuccessContent, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			// Failures are only printed. Unlike the denied-permission path, no failure toast is
			// shown.
			e.printStackTrace();
		}
		
	}
	private void saveImageForPreQ() {
		if (UnityPlayerActivity.self == null) {
			return;
		}
		// Saved under Pictures/Romance in shared storage. This needs the WRITE_EXTERNAL_STORAGE
		// permission checked earlier.
		File targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Romance");
		if (!targetDir.exists()) {
			// If the directory cannot be created, the method returns with no toast or message.
			if (!targetDir.mkdirs()) {
				return;
			}
		}
		String displayName = DateFormat.format("yyyyMMdd_HHmmss", new Date()).toString();

		// 将图片的Base64数据解析成Bitmap
		byte[] img = Base64.decode(base64Image, Base64.DEFAULT);
		Bitmap srcBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
		File imageFilePath = new File(targetDir, displayName + ".png");
		try {
			FileOutputStream fos = new FileOutputStream(imageFilePath);
			srcBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();

			// A direct file write is not indexed on its own. Scanning adds it to MediaStore so
			// gallery apps show it.
			MediaScannerConnection.scanFile(UnityPlayerActivity.self, new String[]{imageFilePath.toString()}, null, null);
			Toast.makeText(UnityPlayerActivity.self, shareSuccessContent, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Static entry point for the activity that forwards to the shared instance's
	 * HandleActivityResult.
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		GetInstance().HandleActivityResult(requestCode,resultCode,data);
	}
}
