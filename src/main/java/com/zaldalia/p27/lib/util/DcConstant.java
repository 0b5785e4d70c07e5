/*
 * Holds the SDK's shared settings and protocol values: debug and logging switches, preference
 * names and keys, encryption key strings, state codes marked as broadcast states, command and
 * framing chars, card status bytes and trade result codes. The class has no methods. Its static
 * final primitives and string literals are compile-time constants that the compiler inlines, so
 * reading them does not initialize the class. Reading a mutable field such as isDebug or a key
 * string does initialize it, and that runs the DCCharUtils conversions in the key initializers.
 */
package com.zaldalia.p27.lib.util;

public class DcConstant {

	/**
	 * Neither switch is final, so either can be flipped at runtime, and every later reader sees
	 * the new value.
	 */
	public static boolean isDebug=true;//LOG调试用 true 为调试
	public static boolean isWriterLog=false;//是否记录日志
	 
	public static final int PARTPAKAGELEN = 256;
	
	/**
	 * Key
	 */
	//MAC Key  地面刷卡器MAC加密Key
	public static String MACKey="12345678";
	//55域加密Key
	public static String REGION_55_ENCKey= new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")));
	//PIN区加密    PIN Key
	public static String PIN_ENCKey = new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")));
	
	//参数SharedPreferences对象名称
	public static String SYSPREFERENCE = "com.zaldalia.p27";
	
	/**
	 * 签到时间的保存键
	 */
	public static String SYSPREFERENCE_TIME = "signtime";
	/**
	 * Preference keys are lookup names; renaming one leaves anything already saved under the old
	 * text unreachable.
	 */
	public static String SYSPREFERENCE_60_2 = "region_60_2";
	
	//超时时间
	public static final int TOTime=30;
	
	//监听广播 状态
	public static final int STATE_CONNECT_SUCCESS = 1001;//成功连接蓝牙
	/**
	 * The codes run without gaps from 1001. From 1007 to 1062 each operation has an odd code and
	 * its result has the next even one, e.g. STATE_ENC_DATA 1007 and STATE_ENC_RESULT 1008. Every
	 * code must stay unique, since a switch with two equal case labels will not compile.
	 */
	public static final int STATE_CONNECT_FAIL = 1002;//未成功连接蓝牙
	public static final int STATE_NO_CONNECTED = 1003;//未连接蓝牙
	public static final int STATE_DISCONNECTED = 1004;//连接断开
	public static final int STATE_SEND_ORDER=1005;//发送命令
	public static final int STATE_RECEIVE_MSG=1006;//接收命令
	public static final int STATE_ENC_DATA=1007;//加密数据
	public static final int STATE_ENC_RESULT=1008;//加密数据结果
	
	public static final int STATE_DEC_DATA=1009;//解密数据
	public static final int STATE_DEC_RESULT=1010;//解密数据结果
	
	public static final int STATE_GET_DEVICEINFO=1011;//获取设备信息
	public static final int STATE_GET_DEVICEINFO_RESULT=1012;//获取设备信息结果
	
	public static final int STATE_OPEN_DEVICE_ICORUP=1013;//打开刷卡器刷卡或IC卡或判断是否是SDK搜索的设备
	public static final int STATE_OPEN_DEVICE_ICORUP_RESULT=1014;//打开刷卡器刷卡或IC卡结果或判断是否是SDK搜索的设备
	public static final int STATE_OPEN_DEVICE_IC=1015;//打开刷卡器IC卡
	public static final int STATE_OPEN_DEVICE_IC_RESULT=1016;//打开刷卡器IC卡结果
	public static final int STATE_OPEN_DEVICE_UP=1017;//打开刷卡器的上发卡号和EMV数据指令
	public static final int STATE_OPEN_DEVICE_UP_RESULT=1018;//打开刷卡器的上发卡号和EMV数据指令结果 未进入IC+cardNumber回复
	public static final int STATE_GET_ICCARD_NUMBER=1019;//获取刷卡器上的cardnumber 
	public static final int STATE_GET_ICCARD_NUMBER_RESULT=1020;//获取刷卡器上的cardnumber 结果
	public static final int STATE_GET_UPCARD_NUMBER=1021;//获取刷卡器上传的cardnumber 
	public static final int STATE_GET_UPCARD_NUMBER_RESULT=1022;//获取刷卡器上传的cardnumber 结果
	
	public static final int STATE_CANCLE_OPER=1023;//取消操作
	public static final int STATE_CANCLE_OPER_RESULT=1024;//取消操作结果
	
	public static final int STATE_DEAL_PBOC_TRANSMIT=1025;//处理subFA数据
	public static final int STATE_DEAL_PBOC_TRANSMIT_RESULT=1026;//处理subFA数据结果
	public static final int STATE_DEAL_PBOC_TWO_TRANSMIT=1027;//处理subFB数据
	public static final int STATE_DEAL_PBOC_TWO_TRANSMIT_RESULT=1028;//处理subFB数据结果
	public static final int STATE_DELETE_INITDATA_TRANSMIT=1029;//清除和还原IC卡
	public static final int STATE_DELETE_INITDATA_TRANSMIT_RESULT=1030;//清除和还原IC卡结果
	public static final int STATE_ENC_PINBLOCK_TRANSMIT=1031;//有卡号和密码的数据，重新加密密码
	public static final int STATE_ENC_PINBLOCK_TRANSMIT_RESULT=1032;//有卡号和密码的数据，重新加密密码 结果
	public static final int STATE_PBOC_END_TRANSMIT=1033;//读PBOC结束
	public static final int STATE_PBOC_END_TRANSMIT_RESULT=1034;//读PBOC结束结果
	public static final int STATE_GET_REVERSAL_TRANSMIT=1035;//获取冲正数据
	public static final int STATE_GET_REVERSAL_TRANSMIT_RESULT=1036;//获取冲正数据结果
	public static final int STATE_DEL_REVERSAL_TRANSMIT=1037;//清冲正数据指令
	public static final int STATE_DEL_REVERSAL_TRANSMIT_RESULT=1038;//清冲正数据指令结果
	
	public static final int STATE_SET_TAC_TRANSMIT=1039;//设置TAC
	public static final int STATE_SET_TAC_TRANSMIT_RESULT=1040;//设置TAC结果
	public static final int STATE_SET_TRADEINFO_TRANSMIT=1041;//设置交易状态
	public static final int STATE_SET_TRADEINFO_TRANSMIT_RESULT=1042;//设置交易状态结果
	
	public static final int STATE_GET_PIN_STATE_TRANSMIT=1043;//获取签到信息、
	public static final int STATE_GET_PIN_STATE_TRANSMIT_RESULT=1044;//获取签到结果
	public static final int STATE_LOAD_MAINKEY_TRANSMIT=1045;//下载主密钥
	public static final int STATE_LOAD_MAINKEY_TRANSMIT_RESULT=1046;//下载主密钥 结果
	public static final int STATE_LOAD_WORKKEY_TRANSMIT=1047;//下载工作密钥
	public static final int STATE_LOAD_WORKKEY_TRANSMIT_RESULT=1048;//下载工作密钥结果
	public static final int STATE_CALCMAC_TRANSMIT=1049;//加密MAC指令
	public static final int STATE_CALCMAC_TRANSMIT_RESULT=1050;//加密MAC指令结果
	public static final int STATE_VERIFYMAC_TRANSMIT=1051;//确认MAC
	public static final int STATE_VERIFYMAC_TRANSMIT_RESULT=1052;//确认MAC 结果
	
	public static final int STATE_WRITE_USERINFO=1053;//写用户信息
	public static final int STATE_WRITE_USERINFO_RESULT=1054;//写用户信息结果
	public static final int STATE_READ_USERINFO=1055;//读取用户信息
	public static final int STATE_READ_USERINFO_RESULT=1056;//读取用户信息结果
	
	public static final int STATE_GET_IC_CARDNUM=1057;//获取刷卡器IC卡序列号
	public static final int STATE_GET_IC_CARDNUM_RESULT=1058;//获取刷卡器IC卡序列号结果
	
	public static final int STATE_WRITE_DEVICEINFO=1059;//写入刷卡器信息
	public static final int STATE_WRITE_DEVICEINFO_RESULT=1060;//写入刷卡器信息结果
	
	public static final int STATE_UPDATE_HARDWARE=1061;//更新程序
	public static final int STATE_UPDATE_HARDWARE_RESULT=1062;//更新程序结果
	
	/**
	 * The scan codes come after the last result code, 1062, so a new code must start at 1065 to
	 * stay unique.
	 */
	public static final int STATE_SCAN_SUCCESS = 1063;// 成功扫描到设备
	public static final int STATE_SCAN_OVER = 1064;// 扫描结束
	
	
	
	/**
	 * A preference-file name separate from SYSPREFERENCE; unlike that field it is final, so the
	 * compiler inlines it where it is used.
	 */
	public static final String AUDIOSTATEPREFERENCES = "com.zaldalia.cswiperapi.audiopreferences";
	
	/**
	 * Command ids are char, Java's unsigned 16-bit type, so values such as 0xd1 and 0xf1 stay
	 * positive. Storing one in a byte needs a cast, which makes any value from 0x80 up negative:
	 * 0xd1 becomes -47.
	 */
	public static final char OrderId_1_1A=0x1a;
	public static final char OrderId_1_1C=0x1c;
	public static final char OrderId_1_1D=0x1d;
	public static final char OrderId_1_1E=0x1e;
	
	public static final char OrderId_1_D1=0xd1;
	
	public static final char OrderId_1_F1=0xf1;
	
	
	public static final char OrderId_2_00=0x00;
	/************ 上位机发送指令发需要返回  XXXX */
	public static final char OrderId_2_01=0x01;//终端查询	
	public static final char OrderId_2_02=0x02;//刷卡器复位		
	public static final char OrderId_2_03=0x03;//刷卡器休眠
	public static final char OrderId_2_04=0x04;//获得刷卡器序列号	
	public static final char OrderId_2_05=0x05;//打开刷卡器(刷卡或IC)
	public static final char OrderId_2_06=0x06;//刷卡过程准备，保留
	public static final char OrderId_2_07=0x07;//刷卡过程结果判断		
	public static final char OrderId_2_08=0x08;//退出刷卡
	public static final char OrderId_2_09=0x09;//获得卡号，密码长度		
	/**
	 * The suffix is the hex value, not a decimal number: OrderId_2_10 is 0x10, i.e. 16, and
	 * follows 0x09.
	 */
	public static final char OrderId_2_10=0x10;//上发 卡号 密码长度 二磁道数据	
	public static final char OrderId_2_12=0x12;//打开IC 卡***	
	public static final char OrderId_2_5A=0x5a;//写SN _0x5A	
	public static final char OrderId_2_22=0x22;//获得ICC 卡号	
	public static final char OrderId_2_21=0x21;//获得密码长度	刷卡器安装密钥指令
	/**
	 * This has the same value as OrderId_1_1A, and OrderEndTAG equals APDU_SW2_03, so neither pair
	 * can be told apart by value or share one switch.
	 */
	public static final char OrderId_2_1A=0x1a;//上发 EMV 数据
	
	public static final char START_CHAR_1_4C=0x4c;//第一版本默认：单个指令包（有长度4C，长度，ID，check，3）***	
	public static final char START_CHAR_2_4B=0x4b;//第二版本默认：组合指令包（由多个子指令组成，长度，ID，是否为1次指令包，F1，check，3）	
	public static final char OrderEndTAG=0x03;//结束
	
	public static final char IndicatingBit_2F=0x2f;
	public static final char IndicatingBit_3F=0x3f;
	public static final char IndicatingBit_4F=0x4f;
	
/************ 上位机发送指令发需要返回  END */	
	
	
	//密码 二磁道处理方式 XXX***
	public static final char TAG_DEAL_PSW = 0x40;
	/**
	 * 0x40 and 0x80 are different single bits (bit 6 and bit 7), so both can be ORed into one byte
	 * as 0xC0 without overlap.
	 */
	public static final char TAG_DEAL_MAC = 0x80;
	
	
	//返回状态XXX**
	public static final char APDU_SW1_90=0x90;
	/**
	 * Under ISO 7816, SW1 0x90 followed by SW2 0x00 is the normal completion status of an APDU
	 * response; the SW1 and SW2 values are defined as separate halves, and a full status word
	 * pairs one of each.
	 */
	public static final char APDU_SW2_00=0x00;
	
		
	public static final char APDU_SW1_6A=0x6a;
	
	public static final char APDU_SW1_6E=0x6e;
	
	public static final char APDU_SW1_6F=0x6f;
	
	public static final char APDU_SW1_67=0x67;
	public static final char APDU_SW1_65=0x65;
	public static final char APDU_SW1_93=0x93;
	public static final char APDU_SW1_69=0x69;
	public static final char APDU_SW1_94=0x94;
	
	public static final char APDU_SW1_62=0x62;
	public static final char APDU_SW1_6D=0x6d;
	public static final char APDU_SW1_63=0x63;
	public static final char APDU_SW2_81=0x81;
	public static final char APDU_SW2_82=0x82;
	public static final char APDU_SW2_83=0x83;//83表示PIN未通过核实 ，被锁***
	public static final char APDU_SW2_85=0x85;
	public static final char APDU_SW2_86=0x86;
	public static final char APDU_SW2_87=0x87;//签名卡***
	public static final char APDU_SW2_03=0x03;
	
	/**
	 * 需要暂停播放音乐的机型
	 */
	private static final String playNeedStop=",ZTE N881E,CoolPad8020+,HUAWEI D2-2010,";
	/**
	 * Each entry has a comma on both sides, so a lookup of "," + model + "," matches only whole
	 * names, never a name that merely begins another. One model appears both in playNeedStop and
	 * in rValue1Str.
	 */
	private static final String rValue0Str=",GT-N7000,SCH-I699,GT-S5831i,HUAWEI G700-T00,HTC T329t,Lenovo K860i,ZTE N5,8720,Lenovo S898t,K-Touch U86,8150D,HTC 606w,GT-I9308,SCH-N719,SM-N9008V,";
	private static final String rValue1Str=",HUAWEI D2-2010,ZTE U950,HUAWEI A199,HUAWEI P6-U06,";
	
	/**
	 * Public, static and not final, so any class can change it and all classes share the one
	 * value; it starts at 0.
	 */
	public static int MESSAGE_SSC=0;
	
	/**
	 * PosIsNotInit and the three PosInitState chars are not final either, so a comparison against
	 * them uses whatever value was last assigned, which may no longer be 0xFF, 0x00 or 0x01.
	 */
	public static boolean PosIsNotInit=false;
	public static char PosInitStateFF=0xFF;
	public static char PosInitState00=0x00;
	public static char PosInitState01=0x01;
	
	/**
	 * Result codes are four-digit strings, so comparisons need equals rather than numeric tests.
	 */
	public static final String TRADE_VALUE_SUCCESS = "0000";
	public static final String TRADE_VALUE_EXCEPTION_ERROR = "0001";
	public static final String TRADE_VALUE_EXCEPTION_OUTTIME = "0002";
	public static final String TRADE_VALUE_EXCEPTION_CARD = "0003";
	public static final String TRADE_VALUE_EXCEPTION_NOCONNECT = "0004";
	public static final String TRADE_VALUE_EXCEPTION_SWIPER_IC = "0005";
	
	/**
	 * Has the same text as TRADE_VALUE_SUCCESS, so comparing one string against both cannot tell
	 * which of the two was meant.
	 */
	public static final String TRADE_STATE_TAG = "0000";
	
	/**
	 * Not final, so the host can be replaced at runtime before anything reads it.
	 */
	public static String SERVER_IP = "192.168.2.115";
	
}
