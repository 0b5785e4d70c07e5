/*
 * Looks up a Bluetooth product number (PN) from a device MAC and pushes it into the device API,
 * and makes plain HTTP GET calls to a configuration server. getBtPnFromMac matches the MAC against
 * hex address ranges from a private btdevice.xml, which is seeded from assets. When nothing
 * matches, it fetches a server copy and replaces the local file only if the server copy's version
 * is greater. The retry dialog is driven by a "Dialog" broadcast. Its buttons write the shared
 * static flags and unregister the shared receiver.
 */
package com.cylalix.adiplugins;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.util.Log;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.device.inter.AndroidDeviceApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ADIPlugin {

	private static String TAG = "ADIPlugin";
	/**
	 * Holds the raw XML from the latest readBtXml call. Every getBtPnFromMac call overwrites it,
	 * and all callers share it.
	 */
	private static String localBtXml = "";

	// 接受信息
	static BroadcastReceiver dialogReceiver = new DialogReceiver();
	/**
	 * Set by the dialog buttons: true after the confirm button, false after the cancel button.
	 */
	public static boolean flag = false;
	/**
	 * Becomes true once either button is pressed. No code here resets it to false.
	 */
	public static boolean isChanged = false;
	/**
	 * Consumes the back key. Together with setCancelable(false), this means the dialog closes only
	 * through one of its two buttons.
	 */
	private static DialogInterface.OnKeyListener keyListener = new BackKeyListener();

	/**
	 * Must be called again after each dialog answer, because both buttons unregister the receiver
	 * and later "Dialog" broadcasts are then ignored.
	 */
	public static void broadCast(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("Dialog");
		context.registerReceiver(dialogReceiver, filter);
	}

	/**
	 * The message asks whether to retry the audio connection that failed last time. The answer
	 * reaches callers only through flag and isChanged.
	 */
	static void showRetryDialog(Context context) {
		Log.e(TAG, "show dialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle("提示")
				.setOnKeyListener(keyListener)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("上次音频连接失败，是否重试连接？");
		builder.setPositiveButton("确定", new PositiveClickListener(context));
		builder.setNegativeButton("取消", new NegativeClickListener(context));
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 配置服务器地址：设置了系统属性cylalix.configServer（如 http://127.0.0.1:8080）时，
	 * 以它替换url中的协议、主机与端口
	 */
	private static String serverUrl(String url) {
		String server = System.getProperty("cylalix.configServer");
		return server == null ? url : url.replaceFirst("^http://[^/]+", server);
	}

	/**
	 * Returns "" when the request or decoding fails, so callers cannot tell a failure from an
	 * empty response. The timeouts are 3 s to connect and 10 s to read.
	 */
	public static String paramsDownlaod(String type, String url) {
		String res = "";
		String phone = android.os.Build.MODEL;// 手机型号
		Log.d(TAG, "phone type: " + phone);

		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				3000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		try {
			// type is appended without URL encoding, while the model name is encoded.
			String createUrl = serverUrl(url) + "?type=" + type + "&model="
					+ URLEncoder.encode(phone, "utf-8");
			HttpGet get = new HttpGet(createUrl);
			res = client.execute(get, new BasicResponseHandler());
			// The handler's text is turned back into ISO-8859-1 bytes and decoded as UTF-8. This
			// recovers UTF-8 text that was decoded as ISO-8859-1.
			res = new String(res.getBytes("ISO-8859-1"), "utf-8");
			Log.d(TAG, "connect server success.");
		} catch (Exception e) {
			Log.d(TAG, "connect server fail.");
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return res;
	}

	/**
	 * Reports this handset's model, maker and OS release. commType and deviceType are sent without
	 * encoding, so they must already be URL-safe. Returns "" on failure.
	 */
	public static String uploadUnsupportPhone(String commType,
			String deviceType, String url) {
		String res = "";
		String phoneModel = android.os.Build.MODEL;// 手机型号
		String factory = android.os.Build.MANUFACTURER;// 手机厂家
		String OSVersion = android.os.Build.VERSION.RELEASE;// 操作系统版本

		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				1500);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		try {
			String createUrl = serverUrl(url) + "?model="
					+ URLEncoder.encode(phoneModel, "utf-8") + "&factory="
					+ URLEncoder.encode(factory, "utf-8") + "&OSVersion="
					+ URLEncoder.encode(OSVersion, "utf-8") + "&commType="
					+ commType + "&deviceType=" + deviceType;
			HttpGet get = new HttpGet(createUrl);
			res = client.execute(get, new BasicResponseHandler());
			res = new String(res.getBytes("ISO-8859-1"), "utf-8");
			Log.d(TAG, "Upload Unsupport Phone：" + res);
			Log.d("HttpClientConnector", "connect server success.");
		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return res;
	}

	// get bt-Pn from bt mac
	public static String getBtPnFromMac(String btMac, Context context) {
		String btPn = null;
		if (null != btMac) {
			Log.d(TAG, "mac:" + btMac);
			String strMac = btMac.replaceAll(":", "");
			// Colons are removed before parsing, so "00:1A:7D:DA:71:13" becomes 0x001A7DDA7113 and
			// fits easily in a long.
			Long macValue = Long.parseLong(strMac, 16);
			Log.d(TAG, "macValue:" + macValue);

			// 检查本地btdevice.xml是否存在，不存在则从assets复制一份
			boolean isExist = btXmlExists(context);
			Log.d(TAG, "btdevice.xml exist? " + isExist);
			if (!isExist) {
				try {
					InputStream is = context.getAssets().open("btdevice.xml");
					saveBtXml(context, is);
					Log.d(TAG, "copy btdevice.xml from asset success!");
				} catch (IOException e) {
					Log.e(TAG, "copy btdevice.xml from asset failed!");
					e.printStackTrace();
				}
			}

			// 读取本地保存的列表，
			localBtXml = readBtXml(context);

			// 对本地列表进行解析生成List<BtAdressBean>
			List<BtAddressBean> localBtAdressList = null;
			try {
				localBtAdressList = parseBtList(localBtXml);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// 对macValue进行查找
			boolean isBtMatch = containsMac(macValue, localBtAdressList);
			Log.d(TAG, "local List<BtAdressBean> includes macValue? "
					+ isBtMatch);
			if (isBtMatch) {
				// 匹配成功，获取蓝牙型号
				for (BtAddressBean bean : localBtAdressList) {
					long btStart = Long.parseLong(bean.getFrom(), 16);
					long btEnd = Long.parseLong(bean.getTo(), 16);
					if (macValue >= btStart && macValue <= btEnd) {
						btPn = bean.getType();
						break;
					}
				}
			}

			// 在本地表match失败的情况下，查看是否需要访问网络去下载新的配置文件
			if (!isBtMatch) {
				Log.d(TAG, "get bt adress from net.");
				// 从网络获取配置
				String btNetXml = fetchBtAddress();

				int versionCompare = 0;
				if (!"".equals(btNetXml)) {
					String netXmlVersion = btNetXml.substring(
							btNetXml.indexOf("<version>")
									+ ("<version>").length(),
							btNetXml.indexOf("</version>"));
					String localXmlVersion = (localBtXml.indexOf("<version>") < 0
							|| localBtXml.indexOf("</version>") < 0) ? ""
							: localBtXml.substring(
							localBtXml.indexOf("<version>")
									+ ("<version>").length(),
							localBtXml.indexOf("</version>"));
					// The comparison is a string comparison, not a numeric one. For example, net
					// "1.2" against local "1.1" is positive. A local file with no version tag
					// gives "", and any non-empty net version compares greater.
					versionCompare = netXmlVersion.compareTo(localXmlVersion);
					Log.d(TAG, "localVersion:" + localXmlVersion);
					Log.d(TAG, "netVersion:" + netXmlVersion);
					Log.d(TAG, "localVersion compare to netVersion:"
							+ versionCompare);
				}

				// 在网络获取配置文件成功且网上版本较高的情况下替换本地文件
				if (versionCompare > 0) {
					Log.d(TAG, "update local btdevice.xml.");
					// getBytes uses the platform default charset, which readBtXml also uses when
					// it reads the file back.
					ByteArrayInputStream stream = new ByteArrayInputStream(
							btNetXml.getBytes());

					List<BtAddressBean> netBtAdressList = null;
					try {
						// The file is saved before it is parsed, so a server copy is stored even
						// if its ranges do not contain the MAC.
						saveBtXml(context, stream);
						netBtAdressList = parseBtList(btNetXml);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// 对macValue进行查找
					boolean isNetBtMatch = containsMac(macValue,
							netBtAdressList);
					if (isNetBtMatch) {
						Log.d(TAG, "net List<BtAdressBean> includes macValue.");
						// 如果匹配成功，则获取相应的蓝牙型号
						for (BtAddressBean bean : netBtAdressList) {
							long btStart = Long.parseLong(bean.getFrom(), 16);
							long btEnd = Long.parseLong(bean.getTo(), 16);
							if (macValue >= btStart && macValue <= btEnd) {
								btPn = bean.getType();
								break;
							}
						}
					}
				}
			}
		}

		return btPn;
	}

	/**
	 * BlueToothConfig receives the PN even when applyConnConfig fails. The return value reflects
	 * only the reflective call.
	 */
	public static boolean setAdiBtPN(AndroidDeviceApi adi, String pn) {
		BlueToothConfig.setTargetDeviceType(pn);
		boolean result = applyConnConfig(adi, pn);
		if (result) {
			return true;
		} else {
			return false;
		}
	}

	// 利用反射将pn号设置增加到配置项中
	private static boolean applyConnConfig(AndroidDeviceApi adi, String pn) {
		try {
			// Reads AndroidDeviceApi's private field "target" and calls setConnFromConfig(String)
			// on that object. getDeclaredMethod searches only the object's runtime class, not its
			// superclasses. Any exception is logged and reported as false.
			Field target = AndroidDeviceApi.class.getDeclaredField("target");
			target.setAccessible(true);
			Object obj = target.get(adi);
			Method method = obj.getClass().getDeclaredMethod("setConnFromConfig", String.class);
			method.setAccessible(true);
			method.invoke(obj, pn);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 解析蓝牙地址配置，生成地址段列表
	private static List<BtAddressBean> parseBtList(String btXml)
			throws IOException, XmlPullParserException {
		List<BtAddressBean> result = null;
		BtAddressBean btAdressBean = null;
		// 创建XmlPullParser解析器
		if (btXml == null || btXml.trim().length() == 0) {
			Log.d(TAG, "传入的String为空");
			return result;
		}
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();// 创建XML文件解析器
		parser.setInput(new StringReader(btXml));// 把XML文件流输给它，内部会帮我们解析
		// 获取解析事件
		int event = parser.getEventType();
		// 完成循环解释
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				// The list is created here, so a parse that never reaches START_DOCUMENT would
				// return null.
				result = new ArrayList<BtAddressBean>();
				break;
			case XmlPullParser.START_TAG:
				if ("device".equals(parser.getName())) {
					btAdressBean = new BtAddressBean();
					btAdressBean.setType(parser.getAttributeValue(null, "type"));
				} else if ("from".equals(parser.getName())) {
					// Advances to the TEXT event inside the tag, so the bound is taken from the
					// element's text.
					parser.next();
					btAdressBean.setFrom(parser.getText());
				} else if ("to".equals(parser.getName())) {
					parser.next();
					btAdressBean.setTo(parser.getText());
				}
				break;
			case XmlPullParser.END_TAG:
				if ("device".equals(parser.getName())) {
					result.add(btAdressBean);
				}
				break;
			default:
				break;
			}
			// 得到下个事件
			event = parser.next();
		}
		return result;
	}

	private static boolean btXmlExists(Context context) {
		// Checks the same app files directory that openFileInput and openFileOutput use for
		// "btdevice.xml".
		String dirPath = context.getApplicationContext().getFilesDir()
				.getAbsolutePath();
		String filePath = dirPath + "/btdevice.xml";
		File xmlfile = new File(filePath);
		return xmlfile.exists();
	}

	/**
	 * Takes the same approach as paramsDownlaod, with 1.5 s and 5 s timeouts and no query string.
	 * Returns "" on any failure.
	 */
	private static String fetchBtAddress() {
		// 创建HttpClient请求对象
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				1500);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		String res = "";
		try {
			// 创建请求
			String createUrl = serverUrl("http://203.0.113.10:8080/DeviceConfigsServer/queryBtAddress");
			HttpGet get = new HttpGet(createUrl);
			res = client.execute(get, new BasicResponseHandler());
			res = new String(res.getBytes("ISO-8859-1"), "utf-8");
			Log.d(TAG, "connect server success.");
		} catch (Exception e) {
			Log.d(TAG, "connect server fail.");
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return res;
	}

	private static String readBtXml(Context context) {
		String result = null;
		try {
			FileInputStream inStream = context.openFileInput("btdevice.xml");
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}

			inStream.close();
			outStream.close();

			// Decoded with the platform default charset.
			result = new String(outStream.toByteArray());
		} catch (FileNotFoundException e) {
			result = "";
			e.printStackTrace();
		} catch (IOException e) {
			result = "";
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks every range without stopping early. Returns false for a null list.
	 */
	private static boolean containsMac(long macValue,
			List<BtAddressBean> btAdressList) {
		boolean result = false;
		if (btAdressList != null) {
			for (BtAddressBean bean : btAdressList) {
				long btStart = Long.parseLong(bean.getFrom(), 16);
				long btEnd = Long.parseLong(bean.getTo(), 16);
				if (macValue >= btStart && macValue <= btEnd) {
					result = true;
				}
			}
		} else {
			Log.d(TAG, "蓝牙列表为空");
		}
		return result;
	}

	/**
	 * Overwrites btdevice.xml in private mode. It reads the caller's stream to the end and then
	 * closes it.
	 */
	private static void saveBtXml(Context context, InputStream is)
			throws IOException {
		FileOutputStream outputStream = context.openFileOutput("btdevice.xml",
				Context.MODE_PRIVATE);
		byte[] buffer = new byte[1024];
		int count;
		while (true) {

			if ((count = is.read(buffer)) == -1) {
				break;
			}
			outputStream.write(buffer, 0, count);
		}
		outputStream.flush();
		outputStream.close();
		is.close();
	}
}
