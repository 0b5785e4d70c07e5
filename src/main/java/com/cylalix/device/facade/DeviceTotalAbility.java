/*
 * Drives a connected card terminal through transaction confirmation, encrypted PIN block reading
 * and card reading, by turning command templates from cmdProvider into byte frames and exchanging
 * them through transcommand. Each operation rewrites header bytes of its template and appends
 * caller data as bytes. It then waits with a 3000 timeout for a reply in a 300-byte buffer and
 * treats the reply as success only when its last two bytes are 90 00. Failures are logged and most
 * are broadcast as an INTENT_ERROR intent. The static CommandSettings is shared state: its
 * configured lengths decide which extra inputs are required, and swipeCard and confirmTransaction
 * read and rewrite its search-card mode.
 */
package com.cylalix.device.facade;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.command.IAbilityCommand;
import com.cylalix.device.utils.GPMethods;
import com.cylalix.device.utils.TlvDecoder;
import com.cylalix.device.utils.TlvEntry;

import java.util.HashMap;

public class DeviceTotalAbility extends AbsDeviceTotalAbility{
	private String tag = DeviceTotalAbility.class.getSimpleName();
	/**
	 * Kept for sending error broadcasts; the same context is also handed to the superclass.
	 */
	private Context mContext;
	
	public DeviceTotalAbility(IAbilityCommand cmdProvider, Context context) {
		super(cmdProvider,context);
		mContext = context;
	}
	
	/**
	 * Left-pads with '0' to the next multiple of 12 characters so the value fills whole 6-byte
	 * fields; "100" gets 9 zeros and becomes "000000000100", a 13-character value grows to 24, and
	 * a 12-character value is returned unchanged.
	 */
	private String paddingLeft(String origin){
		String curr;
		int paddingSize=12-(origin.length()%12);
		if (paddingSize == 12) {
			curr = origin;
		}else{
			curr="";
			for (int i = 0; i < paddingSize; i++) {
				curr = curr + "0";
			}
			curr += origin;
		}
		return curr;
	}
	/**
	 * Every error goes out on the same INTENT_ERROR action; the extra key names the failing
	 * operation, such as ERROR_SWIPECARD, and its value holds the reason text or the status word
	 * in hex.
	 */
	private void sendBroadCast(String type,String errorMessage){
		Intent intent = new Intent("INTENT_ERROR");
		intent.putExtra(type, errorMessage);
		mContext.sendBroadcast(intent);
	}
	/**
	 * Encodes the string's GBK bytes as uppercase hex, high nibble first, two characters per byte,
	 * so "AB" becomes "4142"; returns null if encoding throws.
	 */
	private String str2HexStr(String str) {
		String hexStr = null;
		try {
			byte[] bs = str.getBytes("GBK");
			char[] chars = "0123456789ABCDEF".toCharArray();
			StringBuilder sb = new StringBuilder(bs.length * 2);
			for (int i = 0; i < bs.length; i++) {
				sb.append(chars[(bs[i] & 0xF0) >> 4]);
				sb.append(chars[(bs[i] & 0xF) >> 0]);
			}
			hexStr = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hexStr;
	}
	/**
	 * Returns true only on a 90 00 reply; every other outcome returns false, and timeouts, error
	 * status words and exceptions are also broadcast under ERROR_CONFIRMTRANSACTION.
	 */
	@Override
	public boolean confirmTransaction(String... message) {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag, "no connection avaliable");
				return false;
			}
			boolean res = false;
			StringBuffer msgHex=new StringBuffer();
			if(message.length>0){
				String msg=message[0];
				// The limit counts characters, not bytes, so under GBK a 10-character message can
				// encode to more than 10 bytes.
				if(msg.length()>10){
					Log.e(tag,"message length is not consistent with format");
					return false;
				}
				msgHex.append(str2HexStr(msg));
				Log.e(tag, "message:"+msgHex.toString());
			}
			byte[] sndCmd=GPMethods.str2bytes(cmdProvider.getCommand("CONFIRM_TRANSACTION"));
			// Sized as the whole template plus the message bytes, but only the first five template
			// bytes are copied; the remaining positions receive the message or stay zero.
			byte[] lastCmd=new byte[sndCmd.length+(msgHex.length()/2)];
			// 5-byte command header, followed by the optional message
			System.arraycopy(sndCmd, 0, lastCmd, 0, 5);
			if(msgHex.length()>0){
				if(msgHex.length()%2==0){
					byte[] msg = GPMethods.str2bytes(msgHex.toString());
					System.arraycopy(msg, 0, lastCmd, 5, msg.length);
					// Byte 3 becomes 0x01 and byte 4 the message byte count; for "AB" byte 4 is 2
					// and bytes 41 42 follow the header.
					lastCmd[3]=0x01;
					lastCmd[4]=(byte) msg.length;
				}
			}
			byte[] receiveBuffer = new byte[300];
			int receiveLenth = transcommand(lastCmd, lastCmd.length, receiveBuffer,
					3000);
			// The 0x42 and 0x44 modes set by swipeCard last for one exchange: once this command
			// has been sent they go back to 0x87, whatever the reply.
			if (CommandSettings.getSearchCardMode() == 0x42 || CommandSettings.getSearchCardMode() == 0x44) {
				CommandSettings.setSearchCardMode((byte)0x87);
			}
			// transcommand returns the reply length or a negative code; -3 is reported as a
			// timeout, while other short results return false without a broadcast.
			if (receiveLenth < 2) {
				Log.e(tag, "order interaction failed");
				if (receiveLenth == -3) {
					Log.d(tag, "command interaction timeout!");
					sendBroadCast("ERROR_CONFIRMTRANSACTION","interaction timeout");
				}
				return false;
			}
			// status word 90 00 means success
			if (receiveBuffer[receiveLenth - 2] == (byte) 0x90
					&& receiveBuffer[receiveLenth - 1] == (byte) 0x00) {
				Log.i(tag, "operation executed success.");
				res = true;
			} else {
				byte[] sw = new byte[2];
				sw[0] = receiveBuffer[receiveLenth - 2];
				sw[1] = receiveBuffer[receiveLenth - 1];
				String error=GPMethods.bytesToHexString(sw);
				sendBroadCast("ERROR_CONFIRMTRANSACTION",error);
			}

			return res;
		} catch (Exception ex) {
			Log.e(tag, "error occurs trying to confirm transaction");
			ex.printStackTrace();
			sendBroadCast("ERROR_CONFIRMTRANSACTION","execute error");
			return false;
		}

	}

	
	/**
	 * Returns a map whose encPinblock and generalRandom start as empty strings, or null when not
	 * connected, when input fails validation, when the device is neither audio nor Bluetooth, when
	 * the exchange fails or when the status is not 90 00.
	 */
	@Override
	public HashMap<String, String> getEncPinblock(String amount,
			byte pinParameter, Object... random) {
		try {
			if (!isDeviceConnected()) {
				Log.e(tag, "failed:no connection avaliable");
				return null;
			}
			String pinBody = null;
			HashMap<String, String> result=new HashMap<String, String>();
			result.put("encPinblock", "");
			result.put("generalRandom", "");
			if (getDeviceType()==TYDeviceType.AUDIO_DEVICE) {
				if (amount == null || amount.trim().length() == 0) {
					Log.e(tag, "failed:no pin input detected");
					return null;
				}
				// Audio devices need exactly 16 characters, which become an 8-byte block appended
				// after the whole template.
				if (amount.trim().length() != 16) {
					Log.e(tag, "failed:length error");
					return null;
				}
				// Values other than 0x00 and 0x01 are only logged; the byte is still written into
				// the command.
				if (pinParameter == 0x00) {
					Log.i(tag, "style:encryption with pin");
				} else if (pinParameter == 0x01) {
					Log.i(tag, "style:encryption without pin");
				} else {
					Log.e(tag, "unknown encryption mode,currently only support 0x00 and 0x01");
				}
				
				byte[] pinBlockBytes=GPMethods.str2bytes(amount);
				byte[] sndCmd=GPMethods.str2bytes(cmdProvider.getCommand("INPUT_AUDIOPIN"));
				sndCmd[2]=pinParameter;
				byte[] lastCmd=new byte[sndCmd.length+pinBlockBytes.length];
				System.arraycopy(sndCmd, 0, lastCmd, 0, sndCmd.length);
				System.arraycopy(pinBlockBytes, 0, lastCmd, sndCmd.length, pinBlockBytes.length);
				byte[] receiveBuffer = new byte[300];
				Log.i(tag, "prepare to get audio pin");
				int receiveLenth = transcommand(lastCmd, lastCmd.length,
						receiveBuffer, 3000);
				if (receiveLenth < 2) {
					Log.e(tag, "failed fetching pinblock");
					if (receiveLenth == -3) {
						Log.d(tag, "command interaction timeout!");
						sendBroadCast("ERROR_GETENCPINBLOCK","interaction timeout");			
					}
					return null;
				}
				if (receiveBuffer[receiveLenth - 2] == (byte) 0x90
						&& receiveBuffer[receiveLenth - 1] == (byte) 0x00) {
					// Everything before the status word becomes the hex pin block; an empty body
					// gives an empty string rather than null.
					pinBody = Utils.bytesToHexString(receiveBuffer, receiveLenth - 2);
					if (pinBody==null||pinBody.trim().length()==0) {
						pinBody="";
					}
					Log.i(tag, "encPinblock received, length:" + pinBody.length());
					result.put("encPinblock", pinBody);
				} else {
					byte[] sw = new byte[2];
					sw[0] = receiveBuffer[receiveLenth - 2];
					sw[1] = receiveBuffer[receiveLenth - 1];
					String error=GPMethods.bytesToHexString(sw);
					sendBroadCast("ERROR_GETENCPINBLOCK",error);
					return null;
				}
			}else if (getDeviceType()==TYDeviceType.BT_DEVICE){
				
				byte[] GPcmd = null;
				// A 16-character amount selects the command that carries a pin block; anything
				// else, null included, uses the plain input command and sends no block.
				if (amount!=null&&amount.trim().length()==16) {
					GPcmd=GPMethods.str2bytes(cmdProvider.getCommand("GETPIN_WITHPINBLOCK"));
				}else {
					GPcmd=GPMethods.str2bytes(cmdProvider.getCommand("INPUT_PIN"));
				}
				GPcmd[2] = pinParameter;
				if (pinParameter == 0x00) {
					Log.i(tag, "style:encryption with pin");
				} else if (pinParameter == 0x01) {
					Log.i(tag, "style:encryption without pin");
				} else {
					Log.e(tag, "unknown encryption mode,currently only support 0x00 and 0x01");
				}
				StringBuffer pinBlockHex=new StringBuffer();
				if (amount!=null&&amount.trim().length()==16) {
					pinBlockHex.append(amount);
				}
				// Optional values are read in a fixed order tracked by whatOne: first a Byte
				// timeout when a timeout length is configured, then the random number when a
				// random length is configured; any further values are ignored.
				if (random!=null&&random.length>0) {
					int whatOne=0;
					if (CommandSettings.getPinTimeoutLength()>0) {
						if (1>random.length) {
							Log.d(tag, "user didn't set input pin timeout");
						}else {
							// One timeout byte is appended, taken from random[0].
							if (!(random[0] instanceof Byte)) {
								Log.d(tag, "input pin timeout formate error,only byte is permitted.");
								return null;
							}else {
								pinBlockHex.append(GPMethods.bytesToHexString(new byte[]{((Byte)random[0]).byteValue()}));
								Log.d(tag, "detect input pin timeout input.");
							}
							whatOne++;
						}
					}
					if (CommandSettings.getPinRandomLength()>0) {//密码通用随机数
						
						// The random may be a hex String of twice the configured length or a
						// byte[] of exactly that length; with a length of 8, a 16-character string
						// or an 8-byte array passes.
						if (random[whatOne] instanceof String) {
							String strRnd = ((String)random[whatOne]);
							if (strRnd.trim().length()%2!=0) {
								Log.d(tag, "input invalid:input random number length error.");
								return null;
							}else if (strRnd.trim().length()!=(CommandSettings.getPinRandomLength()*2)) {
								Log.d(tag, "input invalid:input random number length not consistent with cmd format");
								return null;
							}else {
								pinBlockHex.append(strRnd);
							}
						}else if (random[whatOne] instanceof byte[]) {
							byte[] bytesRnd=((byte[])random[whatOne]);
							if (bytesRnd.length!=CommandSettings.getPinRandomLength()) {
								Log.d(tag, "input invalid:input random number length not consistent with cmd format");
								return null;
							}else {
								pinBlockHex.append(GPMethods.bytesToHexString(bytesRnd));
							}
						}else {
							Log.d(tag, "input random number formate error,only String and byte[] is permitted.");
							return null;
						}
						Log.d(tag, "detect valid random number input.");
						whatOne++;
					}
					
				}else {
					// With no optional values the call fails if the configuration expects a
					// timeout or a random number.
					if (CommandSettings.getPinTimeoutLength()+CommandSettings.getPinRandomLength()>0) {
						Log.d(tag, "no random number or input pin timeout input detected.");
						return null;
					}
				}
				
				// The frame is the five-byte header plus the assembled data: a 16-character block,
				// one timeout byte and an 8-byte random make 34 hex characters, so 17 bytes, a
				// 22-byte frame and byte 4 set to 17. With no data, byte 4 keeps its template
				// value.
				byte[] GPpinbody=new byte[5+pinBlockHex.length()/2];				
				System.arraycopy(GPcmd, 0, GPpinbody, 0, 5);
				if (pinBlockHex.length()!=0) {
					if (pinBlockHex.length()%2==0) {
						byte[] PINBlock = GPMethods.str2bytes(pinBlockHex.toString());
						GPpinbody[4]=(byte)PINBlock.length;
						System.arraycopy(PINBlock, 0, GPpinbody, 5, PINBlock.length);
					}
				}
				
				byte[] receiveBuffer = new byte[300];
				int receiveLenth = transcommand(GPpinbody, GPpinbody.length,
						receiveBuffer, 3000);
				if (receiveLenth < 2) {
					Log.e(tag, "failed fetching pinblock");
					if (receiveLenth == -3) {
						Log.d(tag, "command interaction timeout!");
						sendBroadCast("ERROR_GETENCPINBLOCK","interaction timeout");	
					}
					return null;
				}
				if (receiveBuffer[receiveLenth - 2] == (byte) 0x90
						&& receiveBuffer[receiveLenth - 1] == (byte) 0x00) {
					pinBody = Utils.bytesToHexString(receiveBuffer, receiveLenth - 2);
					String pinBlock="";
					String randomBlock="";
					if (pinBody == null || pinBody.trim().length() == 0) {
						pinBody = "";
					}
					else if (pinBody.length()>=16) {
						pinBlock=pinBody.substring(0,16);
						Log.i(tag, "encPinblock received, length:" + pinBlock.length());
						if (pinBody.length()>16) {
							randomBlock=pinBody.substring(16);
							Log.i(tag, "generalRandom:" + randomBlock);
						}
					}
					
					result.put("encPinblock", pinBlock);
					result.put("generalRandom", randomBlock);
				} else {
					byte[] sw = new byte[2];
					sw[0] = receiveBuffer[receiveLenth - 2];
					sw[1] = receiveBuffer[receiveLenth - 1];
					String error=GPMethods.bytesToHexString(sw);
					sendBroadCast("ERROR_GETENCPINBLOCK",error);
					return null;
				}
			}else {
				return null;
			}
			return result;
		} catch (Exception ex) {
			Log.e(tag, "error occurs trying to get pinblock");
			ex.printStackTrace();
			sendBroadCast("ERROR_GETENCPINBLOCK","execute error");
			return null;
		}
	}

	/**
	 * Returns a map keyed by errorCode: 9000 with card fields, 9001 or 9002 when the reply holds
	 * only a type byte, the hex status word for another status, 0011 when the exchange fails and
	 * 0012 on an exception. Returns null when not connected or when optional values are missing or
	 * malformed.
	 */
	@Override
	public HashMap<String, String> swipeCard(String amount,
			String countryCode, byte deviceType, byte cardDetailsFlag,
			Object... values) {
		// Both values are padded to 12 characters for their 6-byte fields; this runs before the
		// try, so an exception here reaches the caller instead of producing 0012.
		byte[] hexAmount=GPMethods.str2bytes(paddingLeft(String.valueOf(amount)));
		byte[] hexCtyCode=GPMethods.str2bytes(paddingLeft(String.valueOf(countryCode)));
		HashMap<String, String> result=new HashMap<String, String>();
		byte[] receiveBuffer = new byte[300];
		try {
			if (!isDeviceConnected()) {
				Log.e(tag, "no connection avaliable");
				result=null;
			}else {
				byte[] GPcmd=GPMethods.str2bytes(cmdProvider.getCommand("SWIPE_CARD"));
				// Byte 3 carries the current search mode, which an earlier call may have set to
				// 0x42 or 0x44.
				GPcmd[3] = CommandSettings.getSearchCardMode();//searchCardMode
				// 6 bytes amount, 6 bytes country code, device type, card details flag
				byte[] GPbody=new byte[14];
				System.arraycopy(hexAmount, 0, GPbody, 0, 6);
				System.arraycopy(hexCtyCode, 0, GPbody, 6, 6);
				GPbody[12]=deviceType;
				GPbody[13]=cardDetailsFlag;
				StringBuffer Inputdata=new StringBuffer();
				// Optional values come in order: first the card random when a card random length
				// is configured, then an optional Byte downgrade flag. Leaving out the flag is
				// allowed, but passing no values is allowed only when neither length is
				// configured.
				if (values==null||values.length<=0) {
					if (CommandSettings.getCardRandomLength()+CommandSettings.getDowngradeFlagLength()>0) {
						Log.d(tag, "no random number or downgrade transaction flag input detected.");
						return null;
					}
				}else {//传入随机数长度大于0
					int whatOne=0;
					if (CommandSettings.getCardRandomLength()>0) {//检卡随机数
						if (values[whatOne] instanceof String) {
							String strRnd = ((String)values[whatOne]);
							if (strRnd.trim().length()%2!=0) {
								Log.d(tag, "input invalid:input random number length error.");
								return null;
							}else if (strRnd.trim().length()!=(CommandSettings.getCardRandomLength()*2)) {
								Log.d(tag, "input invalid:input random number length not consistent with cmd format");
								return null;
							}else {
								Inputdata.append(strRnd);
							}
						}else if (values[whatOne] instanceof byte[]) {
							byte[] bytesRnd=((byte[])values[whatOne]);
							if (bytesRnd.length!=CommandSettings.getCardRandomLength()) {
								Log.d(tag, "input invalid:input random number length not consistent with cmd format");
								return null;
							}else {
								Inputdata.append(GPMethods.bytesToHexString(bytesRnd));
							}
						}else {
							Log.d(tag, "input random number formate error,only String and byte[] is permitted.");
							return null;
						}
						Log.d(tag, "detect valid random number input.");
						whatOne++;
					}
					if (CommandSettings.getDowngradeFlagLength()>0) {//降级交易标识
						if (whatOne+1>values.length) {
							Log.d(tag, "user didn't input downgrade transaction flag");
						}else {
							if (!(values[whatOne] instanceof Byte)) {
								Log.d(tag, "input downgrade transaction flag formate error,only byte is permitted.");
								return null;
							}else {
								Inputdata.append(GPMethods.bytesToHexString(new byte[]{((Byte)values[whatOne]).byteValue()}));
								Log.d(tag, "detect valid downgrade flag input.");
							}
						}
					}
				}
				
				// Header, the 14-byte body and the optional data; byte 4 becomes 14 plus the data
				// bytes only when data is present, so an 8-byte random and a flag give 23.
				// Otherwise the template's byte 4 is kept.
				byte[] GPpinbody=new byte[5+GPbody.length+(Inputdata.length()/2)];
				System.arraycopy(GPcmd, 0, GPpinbody, 0, 5);
				System.arraycopy(GPbody, 0, GPpinbody, 5, GPbody.length);
				if (Inputdata.length()!=0) {
					if (Inputdata.length()%2==0) {
						byte[] InputDataBytes=GPMethods.str2bytes(Inputdata.toString());
						GPpinbody[4]=(byte) (14+InputDataBytes.length);
						System.arraycopy(InputDataBytes, 0, GPpinbody, 5+GPbody.length, InputDataBytes.length);
					}
				}
				int receiveLenth = transcommand(GPpinbody, GPpinbody.length,
						receiveBuffer, 3000);
				// Resets a one-shot 0x42 or 0x44 mode to 0x87 right after sending, before the
				// reply is read, so the modes set below affect only the next call.
				if (CommandSettings.getSearchCardMode() == 0x42 || CommandSettings.getSearchCardMode() == 0x44) {
					CommandSettings.setSearchCardMode((byte)0x87);
				}
				if (receiveLenth < 2) {
					Log.e(tag, "error occurs,ret="+receiveLenth);
					if (receiveLenth == -3) {
						Log.d(tag, "command interaction timeout!");
						sendBroadCast("ERROR_SWIPECARD","interaction timeout");	
					}
					result.put("errorCode", "0011");
				} else {
					// The first reply byte selects the card branch and the last two are the status
					// word; getData takes the bytes between them.
					byte[] sw = new byte[receiveLenth];
					System.arraycopy(receiveBuffer, 0, sw, 0, receiveLenth);
					if (sw[receiveLenth - 2] == (byte) 0x90
							&& sw[receiveLenth - 1] == (byte) 0x00) {
						byte[] getData=new byte[receiveLenth-3];
						// A reply of only the type byte and 90 00 carries no card data: type 0x01
						// gives 9001 and mode 0x42, any other type gives 9002 and mode 0x44, both
						// used by the next search.
						if (getData.length==0) {
							String errorcode="";
							if (sw[0]==(byte)0x01) {
								errorcode="9001";
								CommandSettings.setSearchCardMode((byte) 0x42);
							}else {
								errorcode="9002";
								CommandSettings.setSearchCardMode((byte) 0x44);
							}
							result.put("errorCode", errorcode);
						}else {
							
							System.arraycopy(sw, 1, getData, 0, receiveLenth-3);
							// Type 0x00 is decoded as track data with tags 0x01 to 0x0A and
							// reported as cardType 00; any other type uses the IC tag map below
							// and cardType 01.
							if (sw[0]==(byte)0x00) {
								byte[] tagList=new byte[]{0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A};
								TlvDecoder tlv=new TlvDecoder(tagList);
								String cardNumber="";
								String expiryDate="";
								String serviceCode="";
								String encTrack2Ex="";
								String encTrack3Ex="";
								String randomNum="";
								String batchFlowNum="";
								
								TlvEntry[] decode = tlv.decode(getData);
								// Fewer than four decoded entries leaves every field empty, yet
								// errorCode is still 9000.
								if (decode !=null&&decode.length>=4) {
									for (int i = 0; i < decode.length; i++) {
										String curr = null;
										if (decode[i].getData()!=null) {
											if (decode[i].getData().length==0) {
												
											}else {
												curr = Utils.bytesToHexString(decode[i].getData(), decode[i].getData().length);
												// The configurable batch flow tag is checked before
												// the switch, so it takes precedence over any fixed
												// case with the same number.
												if (Integer.valueOf(decode[i].getTag())==CommandSettings.getBatchFlowNumTag()) {
													batchFlowNum=curr;
													Log.d(tag, "checkCard batchFlowNum:"+curr);
												}else {
													switch (Integer.valueOf(decode[i].getTag())) {
													case 0x01:
														// A card number with an f after its first character
														// loses its last character, so "1234567f" becomes
														// "1234567".
														if (curr.indexOf("f")>0) {
															curr = curr.substring(0, curr.length()-1);
														}
														Log.d(tag, "checkCard cardNumber length:"+curr.length());
														cardNumber=curr;
														break;
													case 0x04:
														Log.d(tag, "checkCard expiryDate received");
														expiryDate=curr;
														break;
													case 0x05:
														Log.d(tag, "checkCard serviceCode received");
														serviceCode=curr;
														break;
													case 0x02:
														Log.d(tag, "checkCard encTrack2Ex:"+curr);
														encTrack2Ex=curr;
														break;
													case 0x03:
														Log.d(tag, "checkCard encTrack3Ex:"+curr);
														encTrack3Ex=curr;
														break;
													case 0x06:
														Log.d(tag, "checkCard randomNum:"+curr);
														randomNum=curr;
														break;
													case 0x07:
														Log.d(tag, "checkCard batchFlowNum:"+curr);
														batchFlowNum=curr;
														break;
													
													default:
														break;
													}
												}
												
											}
										}
									}
								}else {
									Log.d(tag, "track data back is not enough！");
								}
								
								result.put("errorCode", "9000");
								result.put("cardType", "00");
								result.put("cardNumber", cardNumber);
								result.put("cardholderName", "");
								result.put("expiryDate", expiryDate);
								result.put("serviceCode", serviceCode);
								result.put("encTrack2Ex", encTrack2Ex);
								result.put("encTrack3Ex", encTrack3Ex);
								result.put("randomNum", randomNum);
								result.put("batchFlowNum", batchFlowNum);
								
							}else {
								
								// The IC branch maps the same tag numbers differently: 0x01 is the
								// sequence number, 0x02 the card number, 0x03 IC data, 0x04 track
								// 2 and 0x05 expiry.
								byte[] tagList=new byte[]{0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,0x0C,};
								TlvDecoder tlv=new TlvDecoder(tagList);
								String cardNumber="";
								String expiryDate="";
								String cardSeqNum="";
								String icData="";
								String encTrack2Ex="";
								String randomNum="";
								String batchFlowNum="";
								TlvEntry[] decode = tlv.decode(getData);
								if (decode !=null&&decode.length>=4) {
									for (int i = 0; i < decode.length; i++) {
										String curr="";
										if (decode[i].getData()!=null) {
											if (decode[i].getData().length==0) {
												
											}else {
												curr = Utils.bytesToHexString(decode[i].getData(), decode[i].getData().length);
												if (Integer.valueOf(decode[i].getTag())==CommandSettings.getBatchFlowNumTag()) {
													batchFlowNum=curr;
													Log.d(tag, "checkCard batchFlowNum:"+curr);
												}else {
													switch (Integer.valueOf(decode[i].getTag())) {
													case 0x02:
														if (curr.indexOf("f")>0) {
															curr = curr.substring(0, curr.length()-1);
														}
														Log.d(tag, "checkCard cardNumber length:"+curr.length());
														cardNumber=curr;
														break;
													case 0x05:
														Log.d(tag, "checkCard expiryDate received");
														expiryDate=curr;
														break;
													case 0x01:
														Log.d(tag, "checkCard cardSeqNum:"+curr);
														cardSeqNum=curr;
														break;
													case 0x04:
														Log.d(tag, "checkCard encTrack2Ex:"+curr);
														encTrack2Ex=curr;
														break;
													case 0x03:
														icData=curr.toUpperCase();
														Log.d(tag, "checkCard icData:"+icData);
														break;
													case 0x06:
														Log.d(tag, "checkCard randomNum:"+curr);
														randomNum=curr;
														break;
													case 0x07:
														Log.d(tag, "checkCard batchFlowNum:"+curr);
														batchFlowNum=curr;
														break;
													
													default:
														break;
													}
												}
												
											}
										}
									}
								}else {
									Log.d(tag, "IC card data back is not enough！");
								}
								
								result.put("errorCode", "9000");
								result.put("cardType", "01");
								result.put("cardSeqNum", cardSeqNum);
								result.put("cardNumber", cardNumber);
								result.put("icData", icData);
								result.put("encTrack2Ex", encTrack2Ex);
								result.put("expiryDate", expiryDate);
								result.put("randomNum", randomNum);
								result.put("batchFlowNum", batchFlowNum);
							}
						}
					} else {
						// An error status word is both stored as errorCode and broadcast.
						Log.d(tag, "failed fetching card information");
						byte[] Error=new byte[2];
						Error[0]=sw[receiveLenth - 2];
						Error[1]=sw[receiveLenth - 1];
						String error=GPMethods.bytesToHexString(Error);
						result.put("errorCode", error);
						sendBroadCast("ERROR_SWIPECARD",error);
					}
				}
				
			}
			
		} catch (Exception ex) {
			Log.e(tag, "error occurs trying to get swipe card Information.");
			ex.printStackTrace();
			result.put("errorCode", "0012");
			sendBroadCast("ERROR_SWIPECARD","execute error");
		}
		// A returned map may hold only errorCode when no card data was read; null comes back only
		// from the connection and input checks.
		return result;
	}

}
