/*
 * Runs a pick-then-crop image flow for the Unity activity, with request code 3 for both the
 * read-permission request and the gallery pick, and code 4 for the crop. checkChoosePermissions
 * starts the chain. The activity must forward its permission and activity results to
 * handlePermissionsResult and handleActivityResult for the chain to continue. When a pick arrives,
 * the crop destination is stored in the static outputUri, and the crop-result branch reads it
 * back. Below Android 10 the destination is a file in app storage and success is reported straight
 * away. From 10 on it is a MediaStore entry that is decoded and re-saved by Tools.save before
 * uploadPhoto learns the outcome.
 */
package com.lorretia.avgchapters.episodestories.romance;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileDescriptor;

public abstract class PhotoUpload {

    /**
     * Holds the crop destination between the pick result and the crop result. It is null until the
     * first pick succeeds.
     */
    public static Uri  outputUri=null;

    /**
     * API 33 and later needs READ_MEDIA_IMAGES, and older versions need READ_EXTERNAL_STORAGE. If
     * the permission is already held the picker opens at once. Otherwise the request goes out with
     * code 3, and its answer arrives in handlePermissionsResult.
     */
    public static void checkChoosePermissions() {
        if(Build.VERSION.SDK_INT >= 33)
        {
            if (ContextCompat.checkSelfPermission(UnityPlayerActivity.self, Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // Only on the API 33+ path, the Unity side gets a message before the system dialog
                // appears.
                UnityPlayerActivity.self.sendUnityMessage("NativeReceiver", "PayCloseOrder", "申请READ_MEDIA_IMAGES =");
                ActivityCompat.requestPermissions(UnityPlayerActivity.self,
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                        3);
            }else
            {
                choosePhoto();

            }
        }else
        {
            if (ContextCompat.checkSelfPermission(UnityPlayerActivity.self, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(UnityPlayerActivity.self,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        3);
            } else {
                choosePhoto();
            }
        }

    }

    /**
     * Asks for JPEG content from external media. The chosen item comes back to
     * handleActivityResult under code 3.
     */
    public static void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);

        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
        ActivityCompat.startActivityForResult(UnityPlayerActivity.self, intent, 3, null);
    }



    /**
     * Only RESULT_OK results are acted on. A cancelled pick or crop ends the flow silently, and
     * uploadPhoto is not called.
     */
    public static void handleActivityResult(int requestCode,int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3:
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    {
                        String path = UnityPlayerActivity.self.getExternalFilesDir("") + "/ClipPhoto/";
                        File clipfile = new File(path);
                        boolean mkdirs = clipfile.mkdirs();
                        if (mkdirs) {
                            Log.e("PhotoUpload", "Directory not created");
                        }
                        outputUri = Uri.parse("file://" + path+ "photo0.jpg");
                    }else
                    {
                        outputUri = createImageMedia();
                    }
                    // A pick result without a URI ends the flow before any crop starts.
                    Uri inputUri = data.getData();
                    if(inputUri == null)
                        return;
                    startPhotoCrop(inputUri, outputUri);

                    break;
                case 4:
                    // Below Android 10 the cropped image is already at ClipPhoto/photo0.jpg, the
                    // same path UploadPhoto writes to, so success is reported without further
                    // work.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    {
                        UnityPlayerActivity.self.uploadPhoto(true);
                    }else
                    {
                        UploadPhoto();
                    }

                    break;

                default:
                    Log.d("Unity", "没有状态码");
                    break;
            }
        }
    }
    /**
     * Looks for an existing MediaStore row whose DATA path is Pictures/<package>/IMG_CROP.jpg and
     * reuses it, so repeated crops target one entry. Only when no row is found does it insert a
     * new one. The result is null if that insert fails.
     */
    public static Uri createImageMedia()
    {
        String path = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)) +
                File.separator + UnityPlayerActivity.self.getPackageName() + File.separator + "IMG_CROP.jpg";
        Uri uri = GetImageContentUri(path);
        if (uri == null) {
            String relativePath = "Pictures" + File.separator + UnityPlayerActivity.self.getPackageName();
            ContentValues values = new ContentValues();
            // When called from handleActivityResult this runs only on Android 10 and later, so
            // RELATIVE_PATH is set. The DATA branch serves callers on older versions.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
            }else
            {
                values.put(MediaStore.Images.Media.DATA,path);
            }
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_CROP"+".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            uri = UnityPlayerActivity.self.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        }
        return uri;
    }
    /**
     * Sends the picked image to an activity that handles the camera crop action, asking for a
     * scaled 3:4 JPEG written to outUri. Its result returns under code 4. The read grant lets the
     * crop app open a picked content URI.
     */
    public static void startPhotoCrop(Uri uri,Uri outUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        intent.setDataAndType(uri, "image/*");

        // 设置裁剪需要允许裁剪并且剪切的比例 裁剪的比例 1:1 3:4  9:16   3:2  16:9  4:3 //输出图片的大小
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // With this false the cropped image goes only to outUri, which is why the code-4 branch
        // reads it from there.
        intent.putExtra("return-data", false); // 设置为true直接返回bitmap格式的数据，但是大图的情况会因为缓冲区大小导致失败


        //开启裁剪拍照页面  以及回掉响应的状态码
        intent.putExtra("noFaceDetection", true);
        ActivityCompat.startActivityForResult(UnityPlayerActivity.self,intent, 4, null);
    }


    //uri已经有缓存了，直接取缓存吧
    private static Uri GetImageContentUri(String filePath)
    {
        try(Cursor cursor = UnityPlayerActivity.self.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null)) {
            if (cursor != null) {
                int id = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                if (cursor.moveToFirst()) {
                    String _id = cursor.getString(id);
                    return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), _id);
                }
            }
        }
        return null;
    }

    /**
     * Decodes the cropped MediaStore image and re-encodes it with Tools.save as JPEG at quality 80
     * into ClipPhoto/photo0.jpg in app-specific storage. The boolean result goes to uploadPhoto.
     * recycle is false, so the bitmap stays usable afterwards.
     */
    private static void UploadPhoto()
    {
        // A null bitmap, from a failed read or missing output, is reported as a failed upload.
        Bitmap bm = getBitmapFromUri(UnityPlayerActivity.self,outputUri);
        if(bm == null)
        {
            UnityPlayerActivity.self.uploadPhoto(false);
            return;
        }
        String path = UnityPlayerActivity.self.getApplicationContext().getExternalFilesDir(null).getPath() + "/ClipPhoto/";
        String filenamePath = path + "photo0.jpg";
        File clipfile = new File(path);
        boolean mkdirs = clipfile.mkdirs();
        if (mkdirs) {
            Log.e("PhotoUpload", "Directory not created");
        }
        boolean isSucess = Tools.save(bm, new File(filenamePath), Bitmap.CompressFormat.JPEG, false);
        UnityPlayerActivity.self.uploadPhoto(isSucess);
    }
    /**
     * Opens a read-only descriptor on the URI, decodes the whole image at full size, then closes
     * the descriptor. A null URI, a missing item or a denied read is printed and gives null.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
            return image;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //拍照功能暂未实现
     public static void takePhoto() {
    }
    /**
     * Code 2 is camera and needs every grant. Code 3 is image reading. On denial, a toast is shown
     * and the app's system settings page opens so the user can grant it there. An interrupted
     * request answers with no grants, which code 3 ignores.
     */
    public static void handlePermissionsResult(int requestCode, int[] grantResults) {
        Log.e("PhotoUpload", "requestCode =" + requestCode+" ,grantResults.length ="+grantResults.length);
        // An empty grantResults array skips the loop and leaves hasAllGranted true.
        if (requestCode == 2) { //相机权限
            boolean hasAllGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    hasAllGranted = false;
                    break;
                }
            }
            if (hasAllGranted == true) {
                takePhoto();
            } else {
                Toast.makeText(UnityPlayerActivity.self, "Please open camera permission", Toast.LENGTH_SHORT).show();
                // The "package:<name>" URI points the settings screen at this app's own details
                // page.
                Uri packageURI = Uri.parse("package:" + UnityPlayerActivity.self.getApplicationContext().getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                UnityPlayerActivity.self.startActivity(intent);
            }
        } else if (requestCode == 3 && grantResults.length > 0) { //选择图片
            // Only the first entry is checked, because checkChoosePermissions sends exactly one
            // permission with code 3.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                choosePhoto();
            } else {
                Toast.makeText(UnityPlayerActivity.self,  "Please open storage read permission", Toast.LENGTH_SHORT).show();
                Uri packageURI = Uri.parse("package:" + UnityPlayerActivity.self.getApplicationContext().getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                UnityPlayerActivity.self.startActivity(intent);
            }
        }
    }

}
