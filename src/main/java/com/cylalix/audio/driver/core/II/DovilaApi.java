package com.cylalix.audio.driver.core.II;

import android.os.SystemClock;

import com.cylalix.audio.driver.core.II.a.AudioSession;
import com.cylalix.audio.driver.core.II.b.DriverConfig;
import com.cylalix.audio.driver.core.II.b.Transceiver;
import com.cylalix.audio.driver.core.II.c.FileSession;
import com.cylalix.audio.driver.core.II.d.FileUtilsRegistry;
import com.cylalix.audio.driver.core.II.e.DebugFlags;
import com.cylalix.audio.driver.core.II.e.HexUtils;
import com.cylalix.audio.driver.core.II.e.Logger;

/*
 *This class is the api for audio to communicate with terminal
 */
public class DovilaApi {

   private final static String TAG = "DovilaApi";
   //Determine whether the sdk has been initialized
   private static boolean initialized = false;
   //Current state of the sdk, 1 when ready
   private static int status = -9;
   //Set once the three-argument initSDK has started the initialization
   private static boolean initStarted = false;
   //Current sample rate, 44100 by default
   private static int sampleRate = 44100;
   //Current baudrate, 0 by default
   private static int baudRate = 0;
   //The connection channel between the audio and the terminal
   private static Transceiver transceiver = null;

   /**
    * The baudrate argument is only logged; recomputation uses the stored baudRate field, so set
    * that field first.
    */
   private static void applyEncodeLengths(int baudrate) {
      Logger.log(TAG," call setEncodePreLength("+baudrate+") ");
      // Reapplies the stored percentages so preFrames and frameSize follow the current baudRate.
      setPreLength(DriverConfig.preLength);
      setEndLength(DriverConfig.endLength);
   }

   /**
    * Example, type 0 with frameSize 40: shortFrame 184-20+18=182, longFrame 182*4=728. Other types
    * change nothing.
    */
   private static void applyFrameSizes(int frameSize,int baudrateType) {
      if (baudrateType == 0) {
         DriverConfig.shortFrame = 184 -frameSize/2 +18;
         DriverConfig.longFrame = DriverConfig.shortFrame * 14700/3675;
         DriverConfig.preFrames = DriverConfig.shortFrame;
         DriverConfig.frameSize = 184;
      } else if (baudrateType == 3) {
         // Example, frameSize 40: longFrame 735-20+73=788, shortFrame 788/4=197 with integer
         // division.
         DriverConfig.longFrame = 2940/4 -frameSize/2 +73;
         DriverConfig.shortFrame = DriverConfig.longFrame * 3675/14700;
         DriverConfig.preFrames = DriverConfig.longFrame;
         DriverConfig.frameSize = 2940/4;
      }
   }

    private static boolean isReady() {
       return status==1;
    }

   /**
    * Baudrate 3 is accepted only at 44100; baudrate 0 is accepted at 44100, 22050 or 11025.
    */
   private static boolean isSupportedConfig(int sampleRate,int baudrate) {
      return (baudrate==3||baudrate==0)
              && (sampleRate==44100||sampleRate==22050
                    ||sampleRate==11025)
              && (sampleRate==44100||baudrate!=3);
   }

   /**
    * @param  baudrate that is supported
    * @return true if the setting is successful and false if the baudrate does not support
    */
   public synchronized static boolean changeBaudrate(int baudrate) {
      Logger.log(TAG, " call changeBaudrate("+baudrate+")");
      boolean ok = false;
      // Does nothing and returns false when no transceiver exists yet or it rejects the pair for
      // the current sample rate.
      if (transceiver!=null && transceiver.supportsBaudrate(baudrate,sampleRate)) {
         baudRate = baudrate;
         applyEncodeLengths(baudrate);
         ok = true;
      }
      return ok;
   }

   /**
    * @param  targetSampleRate 44100, 22050 or 11025
    * @return true if the setting is successful or false if others do not support the setting in sdk
    */
   public synchronized static boolean changeSampleRate(int targetSampleRate) {
      Logger.log(TAG," call changeSampleRate("+targetSampleRate+")");
      boolean ok = true;
      // Audio is stopped before reconfiguring, so on failure status stays negative and commands
      // return it.
      uninitAudio();
      if (transceiver!=null) {
         sampleRate = targetSampleRate;
         // Only a result of 1 marks the SDK ready again.
         if(transceiver.reconfigure(baudRate,sampleRate)== 1) {
            status = 1;
         } else {
            status = -4;
            ok = false;
         }
      } else {
         ok = false;
      }
      return ok;
   }
   /**
    * Open debug flag and output the debug information to Logcat
    */
    public static void debugFile(boolean debug,boolean saveRecord,boolean saveOther,boolean saveHexData,String debugFilePath) {
      Logger.log(TAG," call debugModel("+debug+","+saveRecord+","+saveOther+","+saveHexData+","+debugFilePath+") ");
      DebugFlags.debugEnabled = debug;
      // With both save flags false, the earlier file save mode is kept unchanged.
      if(saveRecord&&saveOther) {
        DebugFlags.fileSaveMode = DebugFlags.MODE_BOTH;
      } else if(saveRecord) {
        DebugFlags.fileSaveMode = DebugFlags.MODE_FIRST;
      } else if(saveOther){
        DebugFlags.fileSaveMode = DebugFlags.MODE_SECOND;
      }
      HexUtils.debugFilePath = debugFilePath;
    }
    /**
     * Open debug flag and output the debug information to Logcat
     */
    public static void debugModel(boolean debug) {
      DebugFlags.debugEnabled = debug;
    }
    /**
     * Open debug flag and output the debug information to Logcat
     */
    public static void debugModel(boolean debug,boolean saveRecord,boolean saveOther) {
      Logger.log(TAG," call debugModel("+debug+","+saveRecord+","+saveOther+") ");
      DebugFlags.debugEnabled = debug;
      // With both save flags false, the earlier file save mode is kept unchanged.
      if(saveRecord&&saveOther) {
        DebugFlags.fileSaveMode = DebugFlags.MODE_BOTH;
      } else if(saveRecord) {
        DebugFlags.fileSaveMode = DebugFlags.MODE_FIRST;
      } else if(saveOther){
        DebugFlags.fileSaveMode = DebugFlags.MODE_SECOND;
      }
    }

   /**
    * @param  audioFilePath,the path of input file
    * @param  data that is expected to be got
    * @return the length of data or error code
    */
   public static int decodeFromFile(String audioFilePath,byte[] data) {
      int ret;
      byte[] tempCmd = new byte[1];
      boolean tempPrefix = false;
      // The prefix flag is cleared for the file decode and restored afterwards, so the caller's
      // setting survives the call.
      if (DebugFlags.cmdPrefix) {
         tempPrefix = true;
         DebugFlags.cmdPrefix = false;
      }
      FileSession.setFileName(audioFilePath);
      // Mode 1 routes the one-byte dummy command through the file session; mode is reset to 0 even
      // on an error return.
      FileSession.setMode(1);
      ret = transCommand(tempCmd,1,data);
      if (tempPrefix) {
         DebugFlags.cmdPrefix = true;
      }
      FileSession.setMode(0);
      return ret;
   }

   public static void fixWave(boolean absPlus) {
      Logger.log(TAG," call fixWave("+absPlus+") ");
      DebugFlags.fixWave = absPlus;
   }

   public static String getSdkVersion() {
      return "V3.00.00.R3005";
   }
   /**
    * Initialize audio
    * Only takes effect once the SDK has been initialized
    */
   public static void initAudio() {
      Logger.log(TAG," call initAudio()");
      // Before a successful initSDK, this call leaves status unchanged.
      if (initialized) {
         Logger.log(TAG, "Do initSDK!");
         AudioSession.start();
         status = 1;
      }
   }

   /**
    * Initialize SDK
    * The default sampleRate is 44100
    */
   public static void initSDK(int baudrate) {
      Logger.log(TAG," call initSDK("+baudrate+") ");
      // Only the first successful call opens the transceiver; later calls can only change the
      // baudrate.
      if (!initialized) {
        baudRate = baudrate;
        applyEncodeLengths(baudRate);
        if (transceiver==null) {
          transceiver = new Transceiver(sampleRate);
        }
        // Status keeps the open result, so a failed open is returned by later commands as the
        // error code.
        status = transceiver.open(baudrate,sampleRate);
        if (status==1) {
          initialized = true;
        }
        Logger.log(TAG,"init:"+initialized);
      } else {
        if (baudRate!=baudrate) {
          changeBaudrate(baudrate);
        }
      }
   }

   /**
    * Initialize SDK
    */
   public static void initSDK(int baudrate,int targetSampleRate) {
      Logger.log(TAG," call initSDK("+baudrate+","+targetSampleRate+") ");
     try {
       Thread.sleep(100);
     } catch (InterruptedException e) {
       e.printStackTrace();
     }
      // Sample rate is stored before the transceiver is created so it is built with the requested
      // rate.
      if (!initialized) {
         baudRate = baudrate;
         applyEncodeLengths(baudRate);
         sampleRate = targetSampleRate;
         if (transceiver==null) {
            transceiver = new Transceiver(sampleRate);
         }
         status = transceiver.open(baudRate,sampleRate);
         if (status==1) {
            initialized = true;
         }
         Logger.log(TAG,"init:"+initialized);
      } else {
         if (baudRate!=baudrate) {
            changeBaudrate(baudrate);
         }
         // Changing the sample rate stops audio and reconfigures; status then reflects the
         // reconfigure result.
         if (sampleRate!=targetSampleRate) {
            changeSampleRate(targetSampleRate);
         }
      }
   }

   /**
    * Initialize SDK with a custom frame size; only the first call does the initialization
    */
   public static void initSDK(int targetSampleRate,int frameSize,int baudrateType) {
      Logger.log(TAG," call initSDK("+targetSampleRate+","+frameSize+", "+baudrateType+") ");
      if (!initialized) {
         // initStarted is set only when open succeeds, so a failed open is retried by a later call.
         if (!initStarted) {
            sampleRate = targetSampleRate;
            baudRate = baudrateType;
            if (transceiver==null) {
               transceiver = new Transceiver(sampleRate);
            }
            // Frame sizes must be set before open so the transceiver starts with them.
            applyFrameSizes(frameSize,baudrateType);
            status = transceiver.open(baudrateType,sampleRate);
            if (status== 1) {
               initStarted = true;
               initialized = true;
            }
            Logger.log(TAG,"init:"+initialized);
         }
      } else {
         if (baudRate!=baudrateType) {
            changeBaudrate(baudrateType);
         }
      }
   }

   /**
    * @param fileUtils the file utils class to register
    */
   public static void registerFileUtils(Class fileUtils) {
      Logger.log(TAG, " call registerFileUtils("+fileUtils+")");
      FileUtilsRegistry.register(fileUtils);
   }

   public static void setAbsZero(boolean absZero) {
      Logger.log(TAG, " call setAbsZero("+absZero+") ");
      DebugFlags.absZero = absZero;
   }

   public static void setCmdPrefix(boolean cmdPrefix) {
      Logger.log(TAG," call setCmdPrefix("+cmdPrefix+") ");
      DebugFlags.cmdPrefix = cmdPrefix;
   }

   public static void setEndLength(int endLength) {
      Logger.log(TAG," call setEndLength("+endLength+") ");
      DriverConfig.endLength = endLength;
      // frameSize is a percentage of the base frame, e.g. 50 gives 184*50/100=92 or
      // 735*50/100=367.
      if (baudRate==0) {
        DriverConfig.frameSize = 184*endLength/100;
      } else if (baudRate==3) {
        DriverConfig.frameSize = 2940/4*endLength/100;
      }
   }

   public static void setFileSaveMode(int mode) {
      Logger.log(TAG, " call setFileSaveMode("+mode+")");
      DebugFlags.fileSaveMode = mode;
   }

    /**
     * Custom sdk buffer
     */
   public static void setInitBufferArgs(int initBufferArgs) {
      Logger.log(TAG, " call setInitBufferArgs("+initBufferArgs+") ");
      DebugFlags.initBufferArgs = initBufferArgs;
   }

    /**
     * Custom sdk buffer
     */
   public static void setInitTrackBufferArgs(int initBufferArgs) {
      Logger.log(TAG, " call setInitTrackBufferArgs("+initBufferArgs+") ");
      DebugFlags.initTrackBufferArgs = initBufferArgs;
   }

   public static void setMaxAmplitude(int targetValue) {
      Logger.log(TAG, " call setMaxAmplitude("+targetValue+") ");
      // The int is cast to short, so values outside -32768..32767 wrap.
      DriverConfig.setPositiveLimit((short)targetValue);
      DriverConfig.setNegativeLimit((short)-targetValue);
   }

   public static void setMinAvailableAmplitude(int targetValue) {
      Logger.log(TAG, " call setMinAvailableAmplitude("+targetValue+") ");
      DebugFlags.minAvailableAmplitude = targetValue;
   }

   public static void setPlayDelay(int milliSeconds) {
     DebugFlags.playDelay = milliSeconds;
   }

   public static void setPreLength(int preLength) {
      Logger.log(TAG, " call setPreLength("+preLength+") ");
      DriverConfig.preLength = preLength;
      // preFrames scales with the percentage, e.g. 50 gives 92 at baudrate 0 or 367 at baudrate 3.
      if (baudRate==0) {
          DriverConfig.preFrames = 184*preLength/100;
      } else if (baudRate==3) {
          DriverConfig.preFrames = 2940/4*preLength/100;
      }
   }
   /**
    * Set the timeout time of communication
    */
   public static void setTimeOut(int milliSeconds) {
      Logger.log(TAG," call setTimeOut("+milliSeconds+")");
      DebugFlags.timeOut = milliSeconds;
   }
   /**
    * @param  cmd the command to send
    * @param  cmdLen the length of cmd
    * @param  data the buffer for the response
    * @return the length of data or error code!
    */
   public static int transCommand(byte[] cmd,int cmdLen,byte[] data) {
      Logger.log(TAG," call transCommand(byte[] cmd, int cmdLen, byte[] resBuf)");
      return transCommand(cmd,cmdLen,data,0,3000L);
   }
   /**
    * @param  cmd the command to send
    * @param  cmdLen the length of cmd
    * @param  data the buffer for the response
    * @return the length of data or error code!
    */
   public static int transCommand(byte[] cmd,int cmdLen,byte[] data,int baudrateType){
      return transCommand(cmd,cmdLen,data,baudrateType,3000L);
   }
   /**
    * @param  cmd the command to send
    * @param  cmdLen the length of cmd
    * @param  data the buffer for the response
    * @return the length of data or error code!
    */
   private synchronized static int transCommand(byte[] cmd,int cmdLen,byte[] data,int baudrateType,
               long timeoutInMillis) {
      Logger.log(TAG," call transCommand(byte[] cmd, int cmdLen,byte[] resBuf, int baudrate, long timeout)");
      int ret;
      // Any status other than 1 is returned as-is, giving a negative error code.
      if (!isReady()) {
         ret = status;
      } else if (!isSupportedConfig(sampleRate,baudrateType)) {
         // -5 is returned when the sample rate and baudrate pair fails isSupportedConfig.
         ret = -5;
      } else {
         Logger.log(TAG,"send->"+HexUtils.toHex(cmd,cmd.length));
         ret = transceiver.transceive(cmd,cmdLen,data,baudRate,3000);
         Logger.log(TAG,"receive->"+HexUtils.toHex(data,ret));
      }
      return ret;
   }

   public static void uninitAudio() {
      Logger.log(TAG," call uninitAudio()");
      if (initialized) {
         Logger.log(TAG, "Do uninitSDK!");
         AudioSession.stop();
         transceiver.state = 0;
         // Backdates the mark by one full timeout so it counts as already expired.
         AudioSession.timeoutMark = SystemClock.elapsedRealtime()- DebugFlags.timeOut;
         // -4 makes every command fail until initAudio or a successful sample rate change sets
         // status to 1.
         status = -4;
      }
   }
}
