/*
 * Helpers for the logged-in session. Token, refresh token, phone number and password all live on
 * the first AccountManager account of ACCOUNT_TYPE, and the getters return "" when no such account
 * exists. UserData is saved as an encoded JSON file under FILE_ROOT_DIR. Sign-out removes the
 * accounts and deletes FILE_ROOT_DIR, which also removes that file, then sends the user to
 * AuthenticatorActivity. downloadApk fetches an update and installs it only if its signers match
 * this app.
 */
package com.ixnezo.shoushua.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;

import com.gokuai.library.Config;
import com.gokuai.library.CustomApplication;
import com.gokuai.library.HttpEngine;
import com.gokuai.library.util.DebugFlag;
import com.gokuai.library.util.Util;
import com.gokuai.library.util.UtilDialog;
import com.gokuai.library.util.UtilFile;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixnezo.shoushua.BrushApplication;
import com.ixnezo.shoushua.authenticator.AuthenticatorActivity;
import com.ixnezo.shoushua.data.AndroidVersion;
import com.ixnezo.shoushua.data.UserData;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Description:工具类
 */
public class HandBrushUtil {

	/**
	 * 退出登录
	 * @param context
	 */
	public static void signOut(Context context){
		clearAccount();

		// Mode 0 is MODE_PRIVATE. commit writes synchronously, so the preferences are empty before
		// the login screen starts.
		SharedPreferences sharedPreferences = context.getSharedPreferences("dalvolor", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();

		// This also deletes the userinfo file, so getUserInfoData returns null afterwards.
		delFolder(Constants.FILE_ROOT_DIR);

		Log.e("hand_brush", context.getFilesDir().getPath());

		// The login screen is launched before the current activity is finished and the rest are
		// torn down. When context is not an Activity, only the application-wide teardown runs.
		context.startActivity(new Intent(context, AuthenticatorActivity.class));
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
		BrushApplication.getInstance().destoryAllActivity();
	}

	//删除指定文件夹下所有文件
	//param path 文件夹完整绝对路径
	public static void delFolder(String folderPath) {
		try {
			// Contents go first because File.delete on a directory only succeeds when it is empty.
			// Failures are not reported; any exception is printed and swallowed.
			delAllFile(folderPath); //删除完里面所有内容
			String filePath = folderPath;
			filePath = filePath.toString();
			java.io.File myFilePath = new java.io.File(filePath);
			myFilePath.delete(); //删除空文件夹

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns false when the path is missing or not a directory, and true only if at least one
	 * subdirectory was found. For example, a folder holding two files gives false, while one
	 * holding a subfolder gives true.
	 */
	public static boolean delAllFile(String path) {
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Avoids a doubled separator when the path already ends with one, as FILE_ROOT_DIR
			// does.
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				delAllFile(path + "/" + tempList[i]);//先删除文件夹里面的文件
				delFolder(path + "/" + tempList[i]);//再删除空文件夹
				flag = true;
			}
		}
		return flag;
	}
	
	public static boolean checkAccountSign(Context context,UserData userData){
		return true;
	}

	/**
	 * 保存token
	 * @param token
	 */
	public static void saveToken(Context context,String token){
		AccountManager accountManager = AccountManager.get(context);
		if (accountManager != null) {
			// Only the first account of the type is used. If none exists, the token is silently
			// not stored.
			Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
			if (accounts.length > 0) {
				accountManager.setUserData(accounts[0], "authtoken", token);
			}
		}
	}

	/**
	 * 获取accountManager里的token
	 * @param context
	 * @return
	 */
	public static String getToken(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		String token = "";
		if (accountManager != null) {
			Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
			if (accounts.length > 0) {
				// AccountManager.getUserData gives null for a key that was never set, so callers
				// can get null as well as "".
				token = accountManager.getUserData(accounts[0], "authtoken");

			}
		}
		return token;
	}

	/**
	 * 保存refresh_token
	 * @param refresh_token
	 */
	public static void saveRefreshToken(Context context,String refresh_token){
		AccountManager accountManager = AccountManager.get(context);
		if (accountManager != null) {
			Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
			if (accounts.length > 0) {
				accountManager.setUserData(accounts[0], Constants.USER_REFRESH_TOKEN, refresh_token);
			}
		}
	}

	/**
	 * 获取accountManager里的refreshtoken
	 * @param context
	 * @return
	 */
	public static String getRefreshToken(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		String refresh_token = "";
		if (accountManager != null) {
			Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
			if (accounts.length > 0) {
				refresh_token = accountManager.getUserData(accounts[0],Constants.USER_REFRESH_TOKEN);
			}
		}
		return refresh_token;
	}

	/**
	 * 获取登录使用手机号
	 * @param context
	 * @return
	 */
	public static String getPhoneNum(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		String phoneNum = "";
		if (accountManager != null) {
			Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
			if (accounts.length > 0) {
				phoneNum = accounts[0].name;
			}
		}
		return phoneNum;
	}

	public static String getPassword(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		String passoord = "";
		if (accountManager != null) {
			Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
			if (accounts.length > 0) {
				passoord = accountManager.getPassword(accounts[0]);
			}
		}
		return passoord;
	}

	public static String objectToJson(Object object){
		Gson gson = new Gson();
		return gson.toJson(object);
	}

	public static void setUserInfoData(Context context,UserData userInforData) {
		// The object becomes JSON through Gson and then passes through Util.strEnDecodeXor.
		// getUserInfoData applies the same call before parsing, so both sides must keep the same
		// transform.
		String content = Util.strEnDecodeXor(objectToJson(userInforData));
		String fileName = Constants.FILE_ROOT_DIR + "userinfo";
		DebugFlag.logInfo("UtilOffline", "fileName:" + fileName);
		UtilFile.writeFileData(fileName, content, "UTF-8");
	}

	public static UserData getUserInfoData() {
		String fileName = Constants.FILE_ROOT_DIR + "userinfo";
		DebugFlag.logInfo("UserInfo", fileName);
		File file =new File(fileName);
		if(!file.exists()){
			DebugFlag.logInfo("UserInfo", "not exist");
			return null;
		}
		String content = Util.strEnDecodeXor(UtilFile.readFileData(fileName, "UTF-8"));
		UserData userData = null;
		// Parse errors are swallowed, so content Gson cannot read yields null, just like a missing
		// file.
		try{
			Gson gson = new Gson();
			userData = gson.fromJson(content, UserData.class);
		}catch (JsonSyntaxException e) {

		}catch (IllegalArgumentException e){

		}
		return userData;
	}
	
	/**
	 * Like signOut, but it leaves the preferences file alone and does not finish the calling
	 * activity.
	 */
	public static void logout(Context context){
		clearAccount();
		delFolder(Constants.FILE_ROOT_DIR);
		context.startActivity(new Intent(context, AuthenticatorActivity.class));
		BrushApplication.getInstance().destoryAllActivity();
	}

	public static void clearAccount() {
		AccountManager accountManager = AccountManager.get(CustomApplication.getInstance());
		if (accountManager != null) {
			Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
			for(int i=0; i<accounts.length; i++) {
				// intern() returns the canonical instance, and the compile-time constant
				// ACCOUNT_TYPE is interned, so this identity test matches every account whose type
				// equals the constant.
				if(accounts[i].type.intern()==Constants.ACCOUNT_TYPE) {
					accountManager.removeAccount(accounts[i] ,null,null);
				}
			}
		}
	}

	public static void downloadApk(final Context context,AndroidVersion data) {
		final String apkPath = Config.SDCARD_PATH+"/hand_brush.apk";
		HttpEngine.getInstance().downloadFileAsync(data.getUrl(), apkPath,new HttpEngine.DownloadListener() {

			@Override
			public void onProgress(int progress) {
				NotifyManager.getInstance().setNewAppDownloadNotification("hand-brush.apk", progress);
			}

			@Override
			public void onFileDownload(boolean success, int errorType) {
				NotifyManager.clearNewAppDownloadNotification();
				// errorType 1 shows the network dialog. Any other failure, or a file whose signers
				// differ from this app's, only posts a failure notification.
				if(errorType == 1) {
					UtilDialog.showNetDisconnectDialog();
				}else {
					if (success && hasSameSigner(context, apkPath)) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The context is cast to Activity to start the installer with request code
						// 100, so downloadApk needs an Activity context.
						intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
						((Activity)context).startActivityForResult(intent, 100);
					} else {
						NotifyManager.getInstance().setDownloadFailedNotification();
					}
				}
			}
		},data.getFileSize());
	}

	/**
	 * Compares the signer sets, so order and duplicates do not matter. It returns false if the
	 * archive cannot be parsed, either side has no signatures, or this package is not found; for
	 * example, {A} against installed {A} gives true, while {A,B} against {A} gives false.
	 */
	private static boolean hasSameSigner(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
