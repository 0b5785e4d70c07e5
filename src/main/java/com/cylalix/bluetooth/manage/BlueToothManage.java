/*
 * Drives a Bluetooth card-reader through a single interface: init switches the adapter on, loads
 * this phone model's config list, settles the connection type from that list and the caller's
 * params, rebuilds the helper and callback handler, and starts device discovery. connect and
 * disConnect ask BlueToothApi to act, then spin on BlueToothUtil.ACL_BT_CONN_STATE with wall-clock
 * timeouts and record the outcome in the static BlueToothConfig.BT_CONN_STATE. The command methods
 * pass byte buffers to BlueToothApi and check the reply. State lives mostly in static fields
 * shared by every instance. init must run first, because adapter, mContext, mHandler and utils are
 * only set there.
 */
package com.cylalix.bluetooth.manage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.cylalix.bluetooth.manage.abs.BlueToothConnHandler;
import com.cylalix.bluetooth.manage.inter.BlueToothManageInterface;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetooth.manage.util.BtConfigBean;
import com.cylalix.bluetooth.manage.util.ReflectUtils;
import com.cylalix.bluetooth.manage.util.XmlUtil;
import com.cylalix.bluetooth.util.ConfigUtils;
import com.cylalix.bluetoothsdk.BlueToothApi;
import com.cylalix.bluetoothsdk.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * Class	: BlueToothManage
 * Function	: 蓝牙统一接口实现类
 * 
 */
public class BlueToothManage<T, V, D> implements BlueToothManageInterface<Boolean, Context, Object> {


	private static final String TAG = "BlueToothManage";
	private final String RECORDER = "BT_SDK_CONFIGS";
	/**
	 * Null until init calls getDefaultAdapter; openBlueTooth and closeBlueTooth use it without a
	 * null check.
	 */
	private BluetoothAdapter adapter = null;
	private Context mContext = null;
	/**
	 * Filled by init from XmlUtil and replaced by downloadNetParams when a download parses.
	 * setConnFromConfig reads it to turn a PN into a connection type.
	 */
	private List<BtConfigBean> configList = null;			//蓝牙配置列表
	/**
	 * Recreated on every initParams call and handed to the new BlueToothUtil; connect posts
	 * messages 2 and 3 through it.
	 */
	private MyBlueToothHandler mHandler = null;
	
	/**
	 * Static, so it is shared across instances; initParams unregisters the old instance's receiver
	 * before replacing it.
	 */
	private static BlueToothUtil utils = null;
	
	/**
	 * Does nothing; all state is set up in init.
	 */
	public BlueToothManage() {

	}
	
	
	
	//---------------------------------本地xml----------------------------------
	/**
	 * 获取本地所有的配置文件信息
	 * @param source		字节流
	 * @return				配置信息列表，解析失败时为null
	 */
	private List<BtConfigBean> getAllConfigs(InputStream source){
		// Stays null if any of the three caught parse exceptions occurs, so callers can tell a
		// failure from an empty list.
		List<BtConfigBean> result = null;			//结果信息
		try {
			//1.创建解析工厂
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				//禁止DOCTYPE声明，防止外部实体注入；解析器不支持该特性时忽略
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			//2.创建解析器
			DocumentBuilder builder  = factory.newDocumentBuilder();
			//3.获取文档
			Document doc = builder.parse(source);
			//4.获取所有的子节点
			NodeList nodes = doc.getDocumentElement().getChildNodes();
	
			// The list is created only after parsing succeeds; a root with no mobile children
			// gives an empty, non-null list.
			result = new ArrayList<BtConfigBean>();
			
			//5.进行解析操作
			for(int i = 0; i < nodes.getLength(); i++){
				
				Node tmpNode = nodes.item(i);
				
				String tmpNodeName = tmpNode.getNodeName();
				
				// Only direct children of the root are examined; whitespace text nodes and other
				// tags at this level are skipped.
				if(tmpNodeName != null && tmpNodeName.equals("mobile")){					//如果当前解析到mobile标签
					NodeList childNodes = tmpNode.getChildNodes();						//获得子节点
					BtConfigBean config = new BtConfigBean();							//新建参数配置
					// The model attribute is optional; without it the bean's model is left unset.
					Node node = tmpNode.getAttributes().getNamedItem("model");			//获得当前节点的机型名称属性
					if(node != null){
						config.setModel(node.getNodeValue());	
					}	

					for(int j = 0; j < childNodes.getLength(); j++){	
						Node childNode = childNodes.item(j);
						String name = childNode.getNodeName();
						// Whitespace between child elements comes back as #text nodes and is
						// skipped. Unknown tags are ignored, and a repeated tag overwrites the
						// earlier value.
						if(!name.equals("#text")){											//解析子节点前判断当前子节点名称
							if(name.equals("deviceType")){							//pn号
								String deviceType = getChildValue(childNode);
								config.setDeviceType(deviceType);
							}else if(name.equals("factory")){						//厂家信息
								String factoryName = getChildValue(childNode);
								config.setFactory(factoryName);
							}else if(name.equals("connType")){						//数据配置处理
								String connType = getChildValue(childNode);
								config.setConnType(connType);
							}
						}
					}
					// Added even when no known child tag was present, so beans may have null
					// fields.
					result.add(config);
				}
			}
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取子节点中的文本节点文本
	 * @param childNode
	 * @return
	 */
	private String getChildValue(Node childNode) {
		// Null when the element has no text child, e.g. <factory/>.
		String result = null;
		NodeList list = childNode.getChildNodes();		//获取所有子节点
		if(list != null){
			for(int k = 0; k < list.getLength(); k++){		//循环找到文本节点
				Node textNode = list.item(k);
				
				if("#text".equals(textNode.getNodeName())){	//确保当前node为文本节点
					String nodeValue = textNode.getNodeValue();
					// Only space characters are stripped, not tabs or newlines: a text value " 2 1
					// " becomes "21".
					result = nodeValue.replace(" ", "");
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * 初始化参数
	 * @param params
	 * @return	true为成功false为失败
	 */
	private boolean initParams(Object[] params) {
		
		// Reads params[2] as the PN, params[1] as the connection type and params[4] as the toast
		// setting. A parse failure skips the settings after it but still falls through to the
		// helper setup.
		try {
			//1.构造匹配规则
			if(params != null && params.length > 2 && params[2] != null){
				BlueToothConfig.setTargetDeviceType(params[2].toString());	//设置要匹配的PN号
				
				if(configList != null && configList.size() > 0){			//如果配置信息列表不为空
					// Runs before params[1] is handled, so a matched config entry acts as the base
					// that the caller's value is merged into.
					setConnFromConfig(params[2].toString());				//根据pn号配置连接方式
				}
			}
			
			if(params != null && params.length > 1 && params[1] != null){
				
				int currentConfig = BlueToothConfig.getBtConnType();
				
				// init resets the type to 0, so 0 here means no config entry matched and the
				// caller's value is used as is.
				if(currentConfig == 0){											//如果当前配置没有匹配到pn号，则使用传入的连接方式
					BlueToothConfig.setBtConnType(Integer.parseInt(params[1].toString()));					
				}else{
					int currentConn = currentConfig & 0x0F;						//取低4位
					// The shift keeps every bit above the low four, not just four of them.
					int currentChannel = currentConfig >> 4;					//取高4位
					
					Log.d(TAG, "当前currentConfig:" + currentConfig);
					Log.d(TAG, "当前currentConn:" + currentConn + " currentChannel" + currentChannel);
					
					int paramsConfig = Integer.parseInt(params[1].toString());
					int paramsConn = paramsConfig & 0x0F;
					int paramsChannel = paramsConfig >> 4;
					Log.d(TAG, "传入conn:" + paramsConn + " channel" + paramsChannel);

					//高4位为channel，低4位为conn，未传入的部分沿用当前配置
					if(paramsChannel == 0){
						paramsChannel = currentChannel;
					}
					if(paramsConn == 0){
						paramsConn = currentConn;
					}
					
					currentConfig = (paramsChannel << 4) + paramsConn;
					BlueToothConfig.setBtConnType(currentConfig);	
					
					Log.d(TAG, "最终连接方式:" + currentConfig);
				}
				
			}
			
			if(params != null && params.length > 4 && params[4] != null){				//业务参数
	
				BlueToothConfig.setToastVisibleConfig(Integer.parseInt(params[4].toString()));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The order matters. The old receiver is unregistered before a new helper is built, and
		// any live connection, running discovery and the found-device list are cleared, so that
		// init starts clean. The method returns true in every case.
		mHandler = new MyBlueToothHandler();
		
		if(utils != null){
			utils.unRegisteReceiver();
		}
		utils = new BlueToothUtil(this, mContext, mHandler);		//实例化工具类
		BlueToothApi.disconnectDevice();
		BlueToothConfig.cancelDiscovery();
		BlueToothUtil.items.clear();								//清空已搜索的蓝牙设备信息
		
		return true;
	}
	
	/**
	 * 开启蓝牙
	 * @return	true成功false失败
	 */
	private boolean openBlueTooth() {
		boolean isSuccess = true;
		// When the adapter is already on, this returns true at once. Otherwise it asks for enable
		// and polls isEnabled in a tight loop on the calling thread for up to 8 seconds.
		if(!adapter.isEnabled()){
			Log.d(TAG, "蓝牙未开启");
			isSuccess = false;
			adapter.enable();
			long start = SystemClock.elapsedRealtime();
			//开启8S超时机制
			while(SystemClock.elapsedRealtime() - start <= 8 * 1000){
				if(adapter.isEnabled()){
					isSuccess = true;
					break;
				}
			}
			if(!isSuccess){
				Log.d(TAG, "蓝牙开启失败");
			}
		}
		return isSuccess;
	}
	
	
	/**
	 * 根据配置信息设置要匹配的蓝牙连接方式
	 * @param pnId
	 */
	private void setConnFromConfig(String pnId) {
		try {
			// Entries are tried in list order and the first one whose PN matches, or which is the
			// wildcard "*", wins. A "*" entry placed before an exact match therefore hides it.
			// connType is parsed as hex, so "21" gives 33. With no match the type is left
			// unchanged.
			for(int i = 0; i < configList.size(); i++){
				if(pnId != null && pnId.equals(configList.get(i).getDeviceType())){
					BlueToothConfig.setBtConnType(Integer.parseInt(configList.get(i).getConnType(), 16));
					Log.d(TAG, "设置PN号:" + pnId + "连接方式为" + BlueToothConfig.getBtConnType());
					break;
				}else if(configList.get(i).getDeviceType().equals("*")){
					BlueToothConfig.setBtConnType(Integer.parseInt(configList.get(i).getConnType(), 16));
					Log.d(TAG, "设置通用连接方式为" + BlueToothConfig.getBtConnType());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object callMethod(Object[] uuid) {
		Object[] params = uuid;
		Object result = null;
		// Exactly four elements are expected: method name, target object, argument array and
		// parameter-type array. Any other length, a failed cast or a reflection error returns
		// null.
		if(params != null && params.length == 4){
			
			Object cls = params[0];
			Object o = params[1];
			Object obj = params[2];
			Object clz = params[3];
			
			try {
				result = ReflectUtils.callMethod(
						(String) cls,
						o, 
						(Object[]) obj, 
						(Class[]) clz);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}
	
	
	@Override
	public boolean cancel() {
		boolean result = true;
		// After the cancel is sent, the thread spins for one second and then reads a reply with no
		// command, for up to 3000 of the API's timeout units.
		BlueToothApi.cancel();
		byte[] buffer = new byte[300];
		
		long start = SystemClock.elapsedRealtime();
		while(SystemClock.elapsedRealtime() - start <= 1000){
			
		}
		int receiveDataLen = BlueToothApi.transCommand(null, 0, buffer, 3000, true);
		Log.d(TAG, "cancel return" + Utils.bytesToHexString(buffer, receiveDataLen));
		
		// Success requires exactly 10 reply bytes, with the first byte rendering as "81".
		if(receiveDataLen != 10 || !Utils.bytesToHexString(buffer, 1).equals("81")){			//验证结果是否正确
			result = false;
		}
		
		return result;
	}

	public boolean cancelDiscovery() {
		return BlueToothConfig.cancelDiscovery();
	}

	public boolean checkBTParamsExistingState(String param) {
		try {
			// mContext is set only by init, so this returns false before init.
			if(mContext == null){
				Log.d(TAG, "音频未初始化");
				return false;
			}else{
				List<BtConfigBean> list = XmlUtil.getCurrentModelList(mContext);
				if(list == null || list.size() == 0){
					return  false;
				}else{
					for(int i = 0; i < list.size(); i++){
						BtConfigBean bean = list.get(i);
						// A null entry ends the search with false, even if a later entry would
						// have matched.
						if(bean == null){
							Log.d(TAG, "当前配置项为空");
							return false;
						}else{
							String pn = bean.getDeviceType();
							// The PN comparison ignores case, unlike setConnFromConfig, which uses
							// equals.
							if(pn != null && pn.equalsIgnoreCase(param)){		//如果要寻找的pn号存在
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean closeBlueTooth() {
		BlueToothUtil.cancelDiscovery();
		// adapter is set only in init.
		boolean ret = adapter.disable();
		
		return ret;
	}

	
	
	@Override
	public boolean connect(Object mac) {
		// The argument must be a BluetoothDevice; any other type throws ClassCastException.
		BluetoothDevice dev = (BluetoothDevice) mac;
		boolean tmp_connState = false;
		
		Log.d(TAG, "当前配置连接方式:" + BlueToothConfig.getBtConnType());
		tmp_connState = BlueToothApi.connectDevice(dev, BlueToothConfig.getBtConnType());
		if (tmp_connState) {			//成功连接，弹出消息通知.此处的true并不代表真正的连接成功，只是发起了连接请求
			mHandler.obtainMessage(2).sendToTarget();	
			long start = SystemClock.elapsedRealtime();					//开始时间
			// This spins until the ACL flag turns true. After 8 seconds it gives up, posts message
			// 3 and reports failure.
			while(!BlueToothUtil.ACL_BT_CONN_STATE){					//判断是否连接成功
				long end = SystemClock.elapsedRealtime();				//结束时间
				if(end - start > 8 * 1000){
					tmp_connState = false;
					mHandler.obtainMessage(3).sendToTarget();
					break;
				}
			}
		}else{
			mHandler.obtainMessage(3).sendToTarget();					//发送连接失败消息
		}
		
		// Whatever the outcome, the result is stored in the shared flag read by isConnected and
		// disConnect, and discovery is stopped.
		BlueToothConfig.BT_CONN_STATE = tmp_connState;
		BlueToothConfig.cancelDiscovery();
		
		return tmp_connState;
	}

	@Override
	public boolean disConnect() {
		boolean result;
		
		// When no connection is recorded, this reports success without touching the helper.
		if(!BlueToothConfig.BT_CONN_STATE){
			result = true;
		}else{
			
			try {
				utils.closeBluetoothConnection();
				
				/*
				 * 这里进行软件的超时机制，不然可能导致松开蓝牙开关操作后，无返回值导致阻塞，界面刷新不过来
				 */
				result = true;
				long start = SystemClock.elapsedRealtime();					//开始时间
				// Spins for up to 30 seconds waiting for the ACL flag to clear. On timeout
				// BT_CONN_STATE stays true, so a later disConnect will try again.
				while(BlueToothUtil.ACL_BT_CONN_STATE){					//判断是否断开连接成功
					long end = SystemClock.elapsedRealtime();				//结束时间
					if(end - start > 30 * 1000){
						result = false;
						break;
					}
				}
				
				BlueToothConfig.BT_CONN_STATE = result ? false : true;					//只有连接断开了，才算蓝牙状态断开
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}finally{
				// The progress dialog is closed even when closing the connection throws.
				utils.closeProgressDialog();
			}
		}
		
		return result;
	}

	public boolean downloadNetParams(String configs) {
		boolean result = false;
		try {
			if(mContext == null){
				Log.d(TAG, "蓝牙SDK未初始化");
				result = false;
			}else{
				if(configList != null && configList.size() != 0){
					Log.d(TAG, "当前已有配置信息,准备更新成网络下载的参数");
				}else{
					Log.d(TAG, "当前无配置信息,准备保存网络下载的参数");
				}
				
				String source = configs;
			
				if(source == null || source.trim().length() == 0){
					Log.d(TAG, "网络下载的参数为空，更新配置失败");
					result = false;
				}else{
					// The fragment is wrapped in one root element so that several sibling mobile
					// elements parse as one document, e.g. "<mobile model=...>...</mobile><mobile
					// ...>...</mobile>".
					source = "<allConfigs>" + source + "</allConfigs>";
					Log.d(TAG, "准备获取所有参数数据");
					// getBytes uses the platform default charset.
					ByteArrayInputStream bis = new ByteArrayInputStream(source.getBytes());
					List<BtConfigBean> list = getAllConfigs(bis);
					
					if(list != null){
						Log.d(TAG, "总共有" + list.size() + "个配置");
						for(int i = 0; i < list.size(); i++){
							Log.d(TAG, "配置" + i +":" + list.get(i));
						}
						// A failed parse leaves the old configList in place, and that old list is
						// still cached below.
						configList = list;
					}
					
					// True is returned only when the config directory check passes and the list
					// has been cached.
					if(ConfigUtils.isCheckedDir(mContext)){
						ConfigUtils.cacheConfig(mContext, configList, "mobileConfigs");	//保存配置信息
						result = true;													//返回结果为true为成功
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	

	@Override
	public Boolean init(Context cxt, Object... params) {
		adapter = BluetoothAdapter.getDefaultAdapter();
		mContext = cxt;
		Boolean result = true;
		// Reset before anything else so that setConnFromConfig and the merge in initParams start
		// from "no match".
		BlueToothConfig.setBtConnType(0);										//重新初始化时，将配置连接方式置0
		
		// If Bluetooth cannot be switched on, configs are not loaded and no discovery starts.
		if(!openBlueTooth()){													//开启蓝牙
			result = false;
		}else{
			//1.获取所有配置信息
			configList = XmlUtil.getCurrentModelList(mContext);
			if(configList != null){
				Log.d(TAG, "匹配本机的总共有" + configList.size() + "个配置");
				for(int i = 0; i < configList.size(); i++){
					Log.d(TAG, "配置" + i +":" + configList.get(i));
				}
			}
			
			//2.执行其他参数设置操作
			boolean flag = initParams(params);
			
			Log.d(TAG, "当前配置连接方式:" + BlueToothConfig.getBtConnType());
			
			//3.搜索蓝牙设备
			if(flag){
				boolean sresult = startDiscovery();					//搜索蓝牙设备
				// On success the overall result is the discovery result.
				result = sresult;
			}
		}
		
		return result;
	}

	@Override
	public boolean isConnected() {
		// Static flag, so every instance sees the same value; the disconnect callback also clears
		// it.
		return BlueToothConfig.BT_CONN_STATE;
	}

	@Override
	public boolean powerOff() {
		
		boolean result = false;
		try {
			byte[] buffer = new byte[300];
			// The reply length is ignored; only the first buffer byte is checked against 0x81.
			BlueToothApi.transCommand(0, buffer);										//传入0x00关闭
			if(buffer[0] == (byte) 0x81){
				result = true;
			}else{
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	public byte[] powerOn() {
		byte[] result = null;
		try {
			byte[] buffer = new byte[300];
			int receiveDatalen = BlueToothApi.transCommand(1, buffer);										//传入0x01启动
			
			// A negative length makes the array allocation throw, which is caught and returns
			// null.
			result = new byte[receiveDatalen];
			System.arraycopy(buffer, 0, result, 0, receiveDatalen);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	@Override
	public boolean setDeviceParam() {
		boolean result = false;
		try {
			byte[] buffer = new byte[300];
			// The reply is not inspected; true is returned whenever the call does not throw.
			BlueToothApi.transCommand(2, buffer);										//传入0x02设置设备参数
			
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public boolean startDiscovery() {
		return BlueToothConfig.startDiscovery();
	}

	@Override
	public int transCommand(byte[] commandApdu, int delay, byte[] resBuffer, long timeout) {
		// Passes false as the last flag, while cancel passes true.
		return BlueToothApi.transCommand(commandApdu, delay, resBuffer, timeout, false);
	}

	
	
	//--------------------------------蓝牙搜索回调类---------------------------------------------
	
	class MyBlueToothHandler extends BlueToothConnHandler {

		/**
		 * Each callback shows or closes the progress dialog and toasts only when the matching
		 * BlueToothConfig visibility flag is set.
		 */
		@Override
		public void onBlueToothDevice_CloseBluetooth() {
			closeBlueTooth();
		}

		@Override
		public void onBlueToothDevice_ConnectFail() {
			if(BlueToothConfig.isDialogVisible()){
				utils.closeProgressDialog();
			}
			if(BlueToothConfig.isToastVisible()){
				Toast.makeText(mContext, "蓝牙连接失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onBlueToothDevice_ConnectSuccess() {
			if(BlueToothConfig.isDialogVisible()){
				utils.closeProgressDialog();
			}
			if(BlueToothConfig.isToastVisible()){
				Toast.makeText(mContext, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onBlueToothDevice_Connecting() {
			if(BlueToothConfig.isDialogVisible()){
				utils.showProgressDialog("正在连接设备 ...");
			}
		}

		@Override
		public void onBlueToothDevice_Disconnect() {
			// Clears the shared flag directly, so isConnected turns false even without disConnect
			// being called.
			BlueToothConfig.BT_CONN_STATE = false;
			if(BlueToothConfig.isDialogVisible()){
				utils.closeProgressDialog();
			}
			if(BlueToothConfig.isToastVisible()){
				Toast.makeText(mContext, "蓝牙连接断开", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onBlueToothDevice_Disconnecting() {
			if(BlueToothConfig.isDialogVisible()){
				utils.showProgressDialog("正在断开设备 ...");
			}
		}

		/**
		 * Each found device is added to the shared map, and the whole map is listed again on every
		 * discovery event.
		 */
		@Override
		public void onBlueToothDevice_Found(BluetoothDevice item) {

			//添加设备信息
			BlueToothConfig.addDevice(item);
			//列出所搜索到的所有蓝牙设备
			utils.listDevice(mContext, BlueToothConfig.getDeviceMap(), this);
		}
	}


}
