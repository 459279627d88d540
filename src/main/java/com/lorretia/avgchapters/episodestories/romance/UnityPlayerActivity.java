/*
 * Hosts the Unity player as the app's only visible view and bridges it to Android and third-party
 * services. Lifecycle, key and motion events are forwarded to mUnityPlayer, while public methods
 * start logins, sharing, store reviews, notification scheduling, device-info gathering and
 * save-file access. Results flow back asynchronously through sendUnityMessage to the
 * "NativeReceiver" object, often after onActivityResult or onRequestPermissionsResult route a
 * request code to the helper that started the flow. The static context and self fields are set in
 * onCreate, and methods that read them assume onCreate has already run. Save data is one flat JSON
 * object of string pairs, and its file location depends on the API level and on storage access.
 */
package com.lorretia.avgchapters.episodestories.romance;

import android.Manifest;
import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ironsource.mediationsdk.IronSource;
import com.lorretia.avgchapters.episodestories.romance.admob.AdmobManager;
import com.lorretia.avgchapters.episodestories.romance.share.ShareManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer; // don't change the name of this variable; referenced from native code

	/**
	 * Both login helpers are created lazily on first use, and initLogin is always called before
	 * any other call on them.
	 */
	private FacebookLogin facebookLogin;
	private GoogleLogin googleLogin;
	/**
	 * Set in onCreate; pushData, loadSaveData, initFaceBook, getWifiMac and getGAID all read this
	 * static copy instead of this.
	 */
	private static Context context;

	/**
	 * Folder segment appended to getSDPath() for the data.txt location; saveData declares a local
	 * of the same name, so it writes this.savePath to reach the field.
	 */
	public String savePath = "/p17_save/";

	/**
	 * Latest created instance; getDeviceInfo reaches the window manager and package manager
	 * through it.
	 */
	public static UnityPlayerActivity self;

	/**
	 * Null until the Firebase token task succeeds, so getFireBaseToken sends nothing before then.
	 */
	private String mfireBaseToken;
	/**
	 * Cached by getDeviceInfo from getWifiMac; an empty result is also cached because only null
	 * triggers a new lookup.
	 */
	public String uuid;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The "unity" extra passes through an overridable hook; this class returns it unchanged.
		String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
		getIntent().putExtra("unity", cmdLine);

		// context must be set before startInit, which hands it to Firebase and the Facebook
		// deferred-link fetch.
		context = this;

		self = this;

		// The player view fills the window and takes focus so key events reach it.
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		startInit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("Unity", "onActivityResult "+"requestCode"+requestCode+",resultCode ="+resultCode);
		// Codes 2 to 4 go to photo handling, 5 is the share chooser from shareUrl, 300 is Google
		// sign-in, and 6 and 64207 go to ShareManager.
		if (requestCode == 2 || requestCode == 3|| requestCode == 4)//合并照片返回
		{
			PhotoUpload.handleActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == 5)
		{
			// Sends "1" for every resultCode, so a cancelled chooser is reported the same as a
			// completed share.
			sendUnityMessage("NativeReceiver","SystemShareResult","1");
		}
		else if (requestCode == 300)
		{
			// Creates the Google helper if this instance has not used it yet, because
			// handleActivityResult needs an initialised helper.
			if(googleLogin==null)
			{
				googleLogin = new GoogleLogin();
				googleLogin.initLogin();
			}

			// The Task returned from this call is always completed, no need to attach
			// a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			googleLogin.handleActivityResult(task);
		}
		else if(requestCode==6||requestCode==64207)
		{
			ShareManager.GetInstance().HandleActivityResult(requestCode,resultCode,data);
		}

		// Runs for every request code, including the ones matched above, so the Facebook callback
		// manager sees all results, among them the share dialog registered in facebookShare.
		if (facebookLogin == null)
		{
			facebookLogin = new FacebookLogin();
			facebookLogin.initLogin();
		}
		facebookLogin.handleActivityResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the new intent; getDeepLinkParam runs from startInit during onCreate, so
		// links in later intents are not forwarded from here.
		setIntent(intent);
	}

	protected String updateUnityCommandLineArguments(String cmdLine)
	{
		return cmdLine;
	}

	@Override protected void onDestroy ()
	{
		// The banner is torn down before the player, then the framework.
		if(AdmobManager.GetInstance().GetBannerAdView()!=null)
		{
			AdmobManager.GetInstance().GetBannerAdView().destroy();
		}
		mUnityPlayer.destroy();
		super.onDestroy();
	}

	@Override protected void onPause()
	{
		if(AdmobManager.GetInstance().GetBannerAdView()!=null)
		{
			AdmobManager.GetInstance().GetBannerAdView().pause();
		}
		super.onPause();
		// Banner pause happens before super.onPause, then the player and IronSource are paused.
		mUnityPlayer.pause();
		IronSource.onPause(this);
	}

	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
		if (AdmobManager.GetInstance().GetBannerAdView() != null)
		{
			AdmobManager.GetInstance().GetBannerAdView().resume();
		}
		IronSource.onResume(this);
		// Re-checks notification permission state every time the activity returns to the
		// foreground.
		NotificationsPermissionControl.onResumeHandle(this);

	}

	@Override protected void onStart()
	{
		super.onStart();
		mUnityPlayer.start();
	}

	@Override protected void onStop()
	{
		super.onStop();
		mUnityPlayer.stop();

	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only the critical running level is forwarded to the player; other levels reach super
		// alone.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL)
			mUnityPlayer.lowMemory();
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

 	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// ACTION_MULTIPLE events go straight to the player; other key events take normal dispatch,
		// which ends at onKeyDown or onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The player's return value decides whether the event counts as consumed.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }

	private void startInit()
	{
		Log.i("Unity", "开始启动Unity");

		// Firebase is initialised first, since the messaging calls below depend on it.
		FirebaseApp.initializeApp(UnityPlayerActivity.context);

		Intent intent = getIntent();
		// Sends SetDeepLink at startup even when the launch intent carries no link, with an empty
		// string in that case.
		getDeepLinkParam(intent);

		try
		{
			// getToken completes later on its listener; a failed task is only logged and leaves
			// mfireBaseToken as it was.
			FirebaseMessaging.getInstance().setAutoInitEnabled(true);
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					Log.w("Unity", "---------------------谷歌firebase getInstanceId complete");
					if (!task.isSuccessful()) {
						Log.w("Unity", "谷歌firebase getInstanceId failed", task.getException());
						return;
					}

					// Get new Instance ID token
					String token = task.getResult();

					setFireBaseToken(token);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		initFaceBook();
	}

	public void setFireBaseToken(String token)
	{
		// A null token is ignored. Unity is pushed a token only when it replaces a different
		// stored one: null then "a" stores silently, "a" then "b" sends "b", "b" then "b" sends
		// nothing. The first token must be fetched through getFireBaseToken.
		if(token!=null)
		{
			if(mfireBaseToken!=null&&!mfireBaseToken.equals(token))
			{
				mfireBaseToken = token;
				Log.w("Unity", "谷歌firebase token变化为="+mfireBaseToken);
				sendUnityMessage("NativeReceiver", "UpdateFireBaseToken", mfireBaseToken);
			}
			else
			{
				mfireBaseToken = token;
				Log.w("Unity", "设置谷歌firebase token="+mfireBaseToken);
			}

		}
	}

	private void initFaceBook()
	{
		// 允许采集广告ID
		FacebookSdk.setAdvertiserIDCollectionEnabled(true);

		// 设置facebook应用Id
		FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");

		// 设置是否允许打印调试信息
		FacebookSdk.setIsDebugEnabled(true);

		//设置启动后是否使用自动初始化
		FacebookSdk.setAutoInitEnabled(true);

		// Initialize the SDK
		FacebookSdk.fullyInitialize();

		// The deferred link is requested only when initialisation succeeded; the handler runs
		// later and forwards the final path segment of the target URI only when link data is
		// non-null.
		if(FacebookSdk.isInitialized())
		{
			//获得延迟深度链接
			AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {
				@Override
				public void onDeferredAppLinkDataFetched(AppLinkData appLinkData)
				{
					Log.w("Unity", "获得延迟深度链接appLinkData="+appLinkData);

					if (appLinkData != null)
					{
						String deepLink = appLinkData.getTargetUri().getLastPathSegment();
						if (deepLink == null)
							deepLink = "";

						Log.i("Unity", "AppLinkData.fetchDeferredAppLinkData 延迟深度链接 = " + deepLink);

						sendUnityMessage("NativeReceiver", "SetDeepLink", deepLink);
					}
				}
			});
		}

	}

	private void getDeepLinkParam(Intent intent)
	{
		if(intent==null)
		{
			return;
		}
		Uri data = intent.getData();
		// Only ACTION_VIEW intents with a data URI yield a link, taken as its last path segment: a
		// URI with path "/a/b" gives "b". Any other intent, or a URI with no segments, gives "".
		String deepLink = Intent.ACTION_VIEW.equals(intent.getAction()) && data != null? data.getLastPathSegment() : "";
		if (deepLink == null)
		{
			deepLink = "";
		}
		Log.i("Unity", "深度链接 = " + deepLink);
		sendUnityMessage("NativeReceiver", "SetDeepLink", deepLink);
	}

	public int[] getNotchHeight()
	{
		// Holds top and bottom safe insets in pixels; it stays {0,0} when there is no cutout or
		// the decor view has no insets yet.
		int []array = new int[]{0,0};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			View windowDecorView = getWindow().getDecorView();
			if (windowDecorView != null)
			{
				// getRootWindowInsets returns null while the view is not attached to a window, so
				// an early call yields zeros.
				WindowInsets inset = windowDecorView.getRootWindowInsets();
				if (inset != null)
				{
					DisplayCutout cutout = inset.getDisplayCutout();
					// 无刘海屏时cutout为null
					if (cutout != null)
					{
						array[0] = cutout.getSafeInsetTop();
						array[1] = cutout.getSafeInsetBottom();
					}
				}
			}

		}
		else
		{
			// Before Android P the cutout API does not exist, so ScreenAdapt supplies the pair
			// instead.
			array = ScreenAdapt.StartScreenAdapation(this);
		}
		Log.d("Unity", "getNotchHeight: "+array);
		return array;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d("Unity", "requestCode="+requestCode+",grantResults.length="+grantResults.length);
		// Routes permission results by request code: 2 and 3 to PhotoUpload, 101 to notifications,
		// 6 to ShareManager.
		switch (requestCode)
		{
			case 1:
			{
				// Code 1 takes no action here.
				break;
			}
			case 2:
			case 3://合并照片Request
			{
				PhotoUpload.handlePermissionsResult(requestCode, grantResults);
				break;
			}
			case 101:
			{
				NotificationsPermissionControl.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
			}
			case 6: //系统分享权限
			{
				ShareManager.GetInstance().HandlePermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

	public void getFireBaseToken()
	{
		// Lets Unity pull a token it missed, since setFireBaseToken does not push the first one.
		if(mfireBaseToken!=null)
		{
			sendUnityMessage("NativeReceiver", "UpdateFireBaseToken", mfireBaseToken);
		}
	}

	public void requestComment()
	{
		String packageName = getPackageName();
		Log.v("Unity", "requestComment ");
		try
		{
			// The market scheme opens the store app; if no activity handles it, the web page for
			// the same package id is opened instead.
			this.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" +packageName)));
		}
		catch (ActivityNotFoundException anfe)
		{
			this.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +packageName)));
		}
	}

	public void launchInAppGrade()
	{
		// A failed review request sends nothing. After a successful request,
		// LaunchInAppGradeSuccess is sent once the flow completes, whatever the user did, because
		// the Play review API does not report whether a review was left.
		ReviewManager manager = ReviewManagerFactory.create(this);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful())
			{
				// We can get the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();
				Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
				flow.addOnCompleteListener(task1 -> {
					sendUnityMessage("NativeReceiver", "LaunchInAppGradeSuccess", "");
				});
			}
		});
	}

	public void googleLogin()
	{
		if(googleLogin==null)
		{
			googleLogin = new GoogleLogin();
			googleLogin.initLogin();
		}
		Log.d("Unity", "准备原生谷歌登陆");

		// The sign-in outcome returns through onActivityResult with request code 300.
		googleLogin.signIn();
	}

	public void googleLogout()
	{
		if(googleLogin==null)
		{
			googleLogin = new GoogleLogin();
			googleLogin.initLogin();
		}
		googleLogin.signOut();
	}

	public void facebookLogin()
	{
		if(facebookLogin==null)
		{
			facebookLogin = new FacebookLogin();
			facebookLogin.initLogin();
		}
		facebookLogin.signIn();
	}

	public void facebookLogout()
	{
		if(facebookLogin==null)
		{
			facebookLogin = new FacebookLogin();
			facebookLogin.initLogin();
		}
		facebookLogin.signOut();
	}


	public void facebookShare(final String urlPath, String assetName, String title)
	{
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(urlPath))
				.build();
		ShareDialog msgDialog = new ShareDialog(this);

		// The dialog reports to the login helper's manager, which onActivityResult reaches.
		if (facebookLogin == null)
		{
			facebookLogin = new FacebookLogin();
			facebookLogin.initLogin();
		}
		// Sharing reuses the login helper's callback manager, so the dialog's result reaches this
		// callback only through the Facebook branch of onActivityResult.
		CallbackManager callbackManager = facebookLogin.callbackManager;
		// Success, cancel and error all send the same empty FacebookShareResult, so Unity learns
		// only that the dialog closed.
		msgDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
		{
			@Override
			public void onSuccess(Sharer.Result result)
			{
				Log.e("Unity", "onSuccess");
				UnityPlayer.UnitySendMessage("NativeReceiver", "FacebookShareResult", "");
			}

			@Override
			public void onCancel()
			{
				Log.e("Unity", "onCancel");
				UnityPlayer.UnitySendMessage("NativeReceiver", "FacebookShareResult", "");
			}

			@Override
			public void onError(FacebookException error)
			{
				Log.e("Unity", "onError"+error.toString());
				UnityPlayer.UnitySendMessage("NativeReceiver", "FacebookShareResult", "");
			}
		});

		msgDialog.show(content);
	}

	public void choosePhoto(String subPath)
	{
		// The photo flow continues through onRequestPermissionsResult codes 2 and 3 and
		// onActivityResult codes 2 to 4, which pass results to PhotoUpload.
		PhotoUpload.checkChoosePermissions();
	}

	public void uploadPhoto(boolean bRet)
	{
		String result = "";
		// The message is the outcome followed by the "_###_" separator with nothing after it, e.g.
		// "true_###_".
		if(bRet)
			result = "true_###_";
		else
			result = "false_###_";
		sendUnityMessage("NativeReceiver", "UploadPhoto", result);
	}

//	接收传递过来的host 进行解析，返回结果到unity侧
	public void parseCDNIP(String host)
	{

		// Resolves the host and passes the resulting address string to Unity as GetCdnIP.
		String cdnIP = PhoneUtil.parseHostGetIPAddress(host);
		Log.d("Unity", "cdnIP="+cdnIP);
		sendUnityMessage("NativeReceiver", "GetCdnIP", cdnIP);
	}

	public void getDeviceInfo()
	{
		try
		{

			JSONObject jsonObject = new JSONObject();

			jsonObject.put("systemVersion", Build.VERSION.RELEASE);

			jsonObject.put("model", Build.MODEL);

			jsonObject.put("brand", Build.BRAND);

			DisplayMetrics metrics = new DisplayMetrics();
			// getRealMetrics gives the full display size, including areas covered by system bars.
			UnityPlayerActivity.self.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

			jsonObject.put("screenWidth", metrics.widthPixels);

			jsonObject.put("screenHeight", metrics.heightPixels);

			PackageManager pm = UnityPlayerActivity.self.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(UnityPlayerActivity.self.getPackageName(), 0);

			jsonObject.put("versionName", pi.versionName);

			jsonObject.put("versionCode", pi.versionCode);

			if(uuid==null)
			{
				uuid = getWifiMac();//获得手机mac地址
			}
			// Unity always gets a uuid key, with "" when no identifier was found.
			if(uuid!=null&&!uuid.equals(""))
			{
				jsonObject.put("uuid", uuid);
			}
			else
			{
				jsonObject.put("uuid", "");
			}

			String isp = PhoneUtil.getNetworkOperatorName(this);
			// isp is left out when empty, while the other keys are always written.
			if(!Tools.strIsNullOrEmpty(isp))
			{
				jsonObject.put("isp", isp);
			}

			jsonObject.put("netType", PhoneUtil.GetNetStatusName());

			jsonObject.put("countryCode", PhoneUtil.getCountryCode(this));

			jsonObject.put("languageCode", PhoneUtil.getLanguageCode());

			// JSONObject.put with a null value removes the key, so gaid is absent when getGAID
			// returns null.
			jsonObject.put("gaid", getGAID());

			jsonObject.put("keySign", getSignHashCode());

			Log.d("Unity", "安卓获取手机信息="+jsonObject.toString());
			sendUnityMessage("NativeReceiver", "DeviceInfo", jsonObject.toString());

		}
		catch (Exception e)
		{
			// Any failure aborts the whole report and nothing is sent to Unity.
			e.printStackTrace();
		}
	}

	public String getSDPath()
	{
		// Without write permission the app's private files directory is used; with it, the
		// external storage root if mounted, else "/sdcard".
		int permissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			return this.getFilesDir().getPath();//没权限，内置存储卡路径
		}
		else
		{
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (sdCardExist)
			{                              //判断sd卡是否存在
				File sdDir = Environment.getExternalStorageDirectory();
				return sdDir.toString();//返回sd卡地址
			}
		}
		return "/sdcard";//内置存储卡地址
	}

	public String loadSaveData()
	{
		int versionCode = Build.VERSION.SDK_INT;
		// Above API 29 without legacy storage or all-files access, only the app-specific Documents
		// file is read. Otherwise data.txt under getSDPath() plus savePath is read, and on legacy
		// storage a copy is set up under Documents/RomanceFate.
		if(versionCode>29)
		{
			//manage all list of all files
			boolean isManager = false;

			if (versionCode >= 29)
			{
				isManager =  Environment.isExternalStorageLegacy();
			}
			if(!isManager)
			{
				isManager =  Environment.isExternalStorageManager();
			}

			if(!isManager)
			{
				Log.d("Unity", "loadSaveData=3");

				String path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/RomanceFate_data.txt";
				return loadData(path);

			}
		}

		Log.d("Unity", "loadSaveData=1");
		String path = getSDPath() + savePath + "data.txt";
		String text = loadData(path);


		path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/RomanceFate_data.txt";
		Log.d("Unity", "path=" + path);

		if(versionCode >= 29 &&Environment.isExternalStorageLegacy())
		{

			Log.d("Unity", "loadSaveData=2");

			path = getSDPath() + "/Documents/RomanceFate/RomanceFate_data.txt";
			File file = new File(path);
			if(file.exists() == false)
			{
				Log.d("Unity", "loadSaveData=3 "+"file: " + file.getPath());

				if (file.getParentFile().exists() == false)
				{
					Log.d("Unity", "loadSaveData=3 "+"mkdirs");
					file.getParentFile().mkdirs();
				}

				// createNewFile returns false, not an exception, when the file already exists or
				// cannot be made; the result is only logged.
				if (file.exists() == false)
				{
					Log.d("Unity", "loadSaveData=3 "+"createNewFile");

					boolean create = false;
					try
					{
						create = file.createNewFile();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					Log.d("Unity", "loadSaveData=3 "+"createNewFile: "+create);

					Log.d("Unity", "loadSaveData=3 "+"exists: "+file.exists());
				}

				// The old data.txt is copied only when the Documents file did not exist, so an
				// existing copy is never overwritten here.
				File sourceFile = new File(getSDPath() + savePath + "data.txt");
				//迁移上一个版本的文件
				if(sourceFile.exists())
				{
					try
					{
						Tools.copyFile(sourceFile, file);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		// Returns the old-path content, or null when that file is missing or unreadable, even when
		// the Documents copy was just created.
		return text;
	}

	public void saveData( String key, String value)
	{
		try
		{
			int versionCode = Build.VERSION.SDK_INT;

			// Chooses the same paths as loadSaveData, so a value written here is found by the next
			// load on the same device.
			if (versionCode > 29)
			{
				//manage all list of all files
				boolean isManager = false;

				if (versionCode >= 29)
				{
					isManager =  Environment.isExternalStorageLegacy();
				}

				//是否是存储卡访问者
				if(!isManager)
				{
					isManager =  Environment.isExternalStorageManager();
				}

				if (!isManager)
				{
					Log.d("Unity", "saveData=3");
					String savePath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)+"/RomanceFate_data.txt";
					pushData(key, value, savePath);
					return;
				}
			}

			Log.d("Unity", "saveData=1");

			String savePath = getSDPath() + this.savePath+"data.txt";
			pushData(key, value, savePath);

			// On legacy storage each key is written to both files, keeping the Documents copy in
			// step with data.txt.
			if (versionCode >= 29 && Environment.isExternalStorageLegacy())
			{
				Log.d("Unity", "saveData=2");

				savePath = getSDPath() + "/Documents/RomanceFate/RomanceFate_data.txt";
				pushData(key, value, savePath);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates parent folders and the file if needed, then rewrites the whole file as one JSON
	 * object with key set to value.
	 */
	private void pushData(String key, String value, String path) throws IOException, JSONException {
		File file = new File(path);
		Log.d("Unity", "saveData" + " file: " + file.getPath());


		if (file.getParentFile().exists() == false)
		{
			file.getParentFile().mkdirs();
		}

		if (file.exists() == false)
		{
			file.createNewFile();
		}

		// Reached only if the file still does not exist after createNewFile; the write then goes
		// through the content resolver, and on Android Q and later a SecurityException is treated
		// as recoverable and its user prompt is started with request code 1.
		if (file.exists() == false)
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(key, value);
			String json = jsonObject.toString();
			OutputStream outputStream = null;
			try {
				outputStream = context.getContentResolver().openOutputStream(Uri.fromFile(file));
				if(outputStream != null){
					byte[] bytes = json.getBytes();
					outputStream.write(bytes, 0, bytes.length);
				}
			} catch (java.lang.SecurityException e) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) e;
					IntentSender intentSender = recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
					if (intentSender != null) {
						try {
							startIntentSenderForResult(intentSender, 1, null, 0, 0, 0, null);
						} catch (IntentSender.SendIntentException ex) {
							ex.printStackTrace();
						}
					}
				}
			} finally {
				if (outputStream != null){
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			// Read errors leave newText null, and null or non-JSON content is replaced by an empty
			// object, so only this key survives. With {"a":"1"} on disk, key "b" and value "2"
			// give {"a":"1","b":"2"}, while key "a" and value "3" replace "1".
			String newText = null;
			try {
				byte[] array = Tools.getBytesFromFile2(file);
				//按照utf-8编码读取成一个字符串。
				if (array != null) {
					newText = new String(array, "UTF-8");
				}
			} catch (Exception e) {

			}
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(newText);
			} catch (Exception e) {
				jsonObject = new JSONObject();
			}

			jsonObject.put(key,value);
			Log.d("Unity", "保存到卡上="+jsonObject.toString());
			// false opens the stream in truncate mode, so the new JSON fully replaces the old
			// text.
			try (FileOutputStream fos = new FileOutputStream(file, false)) {
				fos.write(jsonObject.toString().getBytes("UTF-8"));
			}
			return;
		}

	}

	private String loadData(String path)
	{
		// Returns null when the file is missing or reading or decoding fails.
		File file = new File(path);

		try
		{
			if (file.exists())
			{
				byte[] array = Tools.getBytesFromFile(file);
				String text = new String(array, "UTF-8");
				Log.d("Unity", "读取卡上数据=" + text);
				return text;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 发送消息到unity侧
	 * @param name 脚本名称
	 * @param method 消息名称
	 * @param message 消息数据
	 */
	public void sendUnityMessage(String name,String method,String message)
	{
		// Calls with any null argument are dropped silently, and send errors are only printed.
		if(name==null||method==null||message==null)
		{
			return;
		}
		try
		{
			UnityPlayer.UnitySendMessage(name, method, message);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void shareUrl(String url, String title,String content)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The URL goes in EXTRA_TEXT, the text field most share targets read.
		intent.putExtra(Intent.EXTRA_TEXT, url);

		if(title!=null&&!TextUtils.isEmpty(title))
		{
			intent.putExtra(Intent.EXTRA_TITLE, title);
		}
		if(content!=null&&!TextUtils.isEmpty(content))
		{
			intent.putExtra(Intent.EXTRA_SUBJECT, content);
		}
		intent.putExtra(Intent.EXTRA_TITLE, title);

		// The chooser uses request code 5, so onActivityResult answers with SystemShareResult.
		startActivityForResult(Intent.createChooser(intent, "Share to:"), 5);
	}

	public long getFreeSpace()
	{
		try
		{
			StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());

			// Available bytes are divided by 1048576 and truncated to whole MiB: 1610612736 bytes
			// gives 1536.
			return statFs.getAvailableBytes() / 1048576L;
		}
		catch (java.lang.Throwable th)
		{
		}
		//返回1G,默认按照空间够
		return 1024;
	}

	public void notificationInit(boolean isTest)
	{
		// The notification methods hand their arguments straight to AlarmReceiver.
		AlarmReceiver.Init(isTest);
	}

	public void notificationRegister(int sec,String type,String title,String content,int funcType,boolean isOnce,String data)
	{
		AlarmReceiver.Register(sec,type,title,content,funcType,isOnce,data);
	}

	public void notificationUnregister(int id)
	{
		AlarmReceiver.Unregister(id);
	}

	public void notificationUnregisterAll(boolean removePush)
	{
		AlarmReceiver.UnregisterAll();
	}

	public  String getWifiMac()
	{
		try
		{
			// Only an interface named "p2p0" is used; one with no hardware address is skipped.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : interfaces)
			{

				if (nif.getName().equalsIgnoreCase("p2p0"))
				{

					byte[] macBytes = nif.getHardwareAddress();

					if (macBytes == null)
					{

						continue;

					}

					StringBuilder mac = new StringBuilder();

					for (int i = 0; i < macBytes.length; i++)
					{
						// Each byte becomes two uppercase hex digits plus a colon, and the last
						// colon is removed: bytes 0x1A and 0xAB give "1A:AB". %X formats a
						// negative byte as its unsigned value.
						mac.append(String.format("%02X:", macBytes[i]));

					}

					if (mac.length() > 0)
					{
						mac.deleteCharAt(mac.length() - 1);

					}

					return mac.toString();

				}

			}

		}
		catch (Exception ex)
		{
			System.out.println("GetWifiMac" + " " + "Exception: " + ex.getMessage());
		}

		// With no usable interface, ANDROID_ID is used instead, cut to at most 30 characters.
		String android_id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if(android_id.length()>30)
		{
			android_id = android_id.substring(0,30);
		}

		return android_id;
	}

	public String getGAID()
	{
		String id = null;
		try
		{
			// getAdvertisingIdInfo is a blocking call; the listed Play services and IO exceptions
			// leave id null, and other exceptions propagate to the caller.
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
			id = adInfo.getId();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (GooglePlayServicesNotAvailableException e)
		{
			e.printStackTrace();
		}
		catch (GooglePlayServicesRepairableException e)
		{
			e.printStackTrace();
		}
		return id;
	}

	//检查通知开关是否打开
	public void checkNotifySetting()
	{
		NotificationsPermissionControl.checkNotifySetting(this);
	}

	public void goNotificationSetting()
	{
		NotificationsPermissionControl.openNotificationSettings(this);
	}

	public void requestNotificationsPermission()
	{
		NotificationsPermissionControl.requestNotificationsPermission(this);
	}

	private String getSignHashCode()
	{
		try
		{
			// Loads the package's signing certificates to build a short fingerprint for the device
			// report.
			PackageInfo pi = getPackageManager().getPackageInfo(Tools.getPackageName(this), PackageManager.GET_SIGNATURES);
			Signature[] signArr = pi.signatures;
			// 遍历
			String signcode = null;
			for (Signature sign : signArr)
			{
				// "SHA" is the SHA-1 digest; a new digest is made for each certificate.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(sign.toByteArray());

				// Only the first certificate's digest is kept; trim removes the newline that
				// Base64.DEFAULT appends.
				if (signcode==null) {
					signcode =Base64.encodeToString(md.digest(),Base64.DEFAULT).trim();
				}
			}
			return signcode;
		}
		catch (Exception e)
		{
			Log.e("Unity", e.getMessage());
		}
		// "" is returned when the package lookup or digest fails.
		return "";
	}


}
