/*
 * Manages a Bluetooth Serial Port Profile link to a remote device for the exchange layer it
 * inherits from BaseExchangeManager. ConnectThread2 decides the RFCOMM socket-creation method,
 * sleep time and pairing policy, then builds the socket. It takes these from createParam, falls
 * back to connectParams, and may apply static test-mode overrides. ConnectThread wraps a connected
 * socket's streams and polls the input under dataLock, forwarding each chunk read to dataHandler.
 * When the adapter turns off or I/O fails, it posts arg1=20 to the static callbackHandler. cancel4
 * closes the socket, coordinating with the reader through dataLock and the static ready flag,
 * while two timer tasks stop discovery or report an ACK timeout (arg1=5).
 */
package com.landicorp.bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import com.landicorp.robert.comm.api.BaseExchangeManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothCommManager extends BaseExchangeManager {
    /**
     * Well-known Serial Port Profile service UUID, used by RFCOMM method 1, method 3 and the
     * default branch.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter bluetoothAdapter2 = BluetoothAdapter.getDefaultAdapter();
    /**
     * Held by the reader loop for each poll-and-read step and released before it sleeps, so
     * cancel4 can close the socket between steps rather than mid-read.
     */
    private Lock dataLock = new ReentrantLock();
    /**
     * rfCommMethod, sleepTime and pairPolicy stay -1 until a ConnectThread2 constructor fills
     * them.
     */
    private short rfCommMethod = -1;
    private short sleepTime = -1;
    private short pairPolicy = -1;
    private PacketParser frameAssembler;
    private Handler dataHandler = null;
    /**
     * True only while the reader is inside inputStream.read; cancel4 checks it to close the socket
     * at once, because the reader holds dataLock during that read.
     */
    private static boolean ready = false;

    /**
     * Shared receiver for status events: arg1 20 is posted on a communication error, arg1 5 on an
     * ACK timeout.
     */
    private static Handler callbackHandler = null;


    /**
     * When set, the next ConnectThread2 uses the three static values below instead of the loaded
     * ones; the constructor then clears it.
     */
    private static boolean testMode = false;
    private static short connectedRfMethod = -1;
    private static short defaultParamThird = -1;
    private static short defaultParamSecond = -1;
    /**
     * Set when the user closes the link; it ends the reader loop and suppresses the error event
     * from the adapter-off and IOException paths.
     */
    private boolean closingFlag = false;

    public static final int ERROR_FILE_NOT_FOUND = -4;
    public static final int ERROR_NOT_CONNECTED = -12;

    private static Context appContext;


    /**
     * Fallback parameter source, read only when createParam returns null.
     */
    private CommParam connectParams = null;


    private class ConnectThread2 extends Thread {
        private BluetoothSocket socket;
        private final BluetoothDevice device;
        private int retryCount, rf2Tried, rf3Tried;

        @SuppressLint("NewApi")
        public ConnectThread2(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            this.device = device;
            retryCount = 0;
            rf2Tried = 0;
            rf3Tried = 0;

            // A null result means loading from the file system failed, so the values come from
            // connectParams instead.
            CommParam commParam = createParam(appContext);

            if (commParam == null) {
                BluetoothLog.d("BluetoothCommManager", "load par from FileSystem failed, load it from base table");

                rfCommMethod = connectParams.getRfCommMethod();
                sleepTime = connectParams.getSleepTime();
                pairPolicy = connectParams.getNeedPair();
                BluetoothLog.d("BluetoothCommManager", "phone model=" + Build.MODEL
                        + ",RfCommMethod=" + rfCommMethod + ",sleepTime="
                        + sleepTime + ",needPair=" + pairPolicy);
            } else {
                BluetoothLog.d("BluetoothCommManager", "load par from FileSystem successful");
                rfCommMethod = commParam.getRfCommMethod();
                sleepTime = commParam.getSleepTime();
                pairPolicy = commParam.getNeedPair();

                BluetoothLog.d("BluetoothCommManager", "phone model=" + Build.MODEL
                        + ",RfCommMethod=" + rfCommMethod + ",sleepTime="
                        + sleepTime + ",needPair=" + pairPolicy);
            }


            // Test mode replaces whatever was just loaded with the static override values.
            if (testMode) {
                //测试模式--用户参数
                BluetoothLog.d("BluetoothCommManager", "isTestMode-user parameter:needPair="
                        + defaultParamThird + ",rfCommMethod="
                        + connectedRfMethod + ",sleepTime="
                        + defaultParamSecond);
                pairPolicy = defaultParamThird;
                rfCommMethod = connectedRfMethod;
                sleepTime = defaultParamSecond;

            } else {
                BluetoothLog.d("BluetoothCommManager", "is not in TestMode");
            }


            // Makes the override one-shot and records the effective values in the statics. For
            // example, loaded method 2 without test mode leaves connectedRfMethod at 2 for later
            // reads.
            testMode = false;
            defaultParamThird = pairPolicy;
            defaultParamSecond = sleepTime;
            connectedRfMethod = rfCommMethod;

            BluetoothLog.d("BluetoothCommManager", "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            // The forced method 3 is applied after the statics are recorded, so connectedRfMethod
            // keeps the configured method, not the forced one.
            if (Build.VERSION.SDK_INT < 10) {
                BluetoothLog.d("BluetoothCommManager", "Build.VERSION.SDK_INT<10,use RfCommMethod 3");
                rfCommMethod = 3;
            }


            // Method 1 uses BondUtils with the SPP UUID, method 2 uses BondUtils on channel 6, and
            // method 3 uses the public createRfcommSocketToServiceRecord. Any other value is
            // normalised to 3; the counters record which method was tried.
            try {
                if (rfCommMethod == 1) {
                    BluetoothLog.d("BluetoothCommManager", "RfCommMethod=1,phone model=" + Build.MODEL);
                    retryCount = 1;
                    tmp = BondUtils.createSocketWithUuid(device.getClass(), device, SPP_UUID);
                } else if (rfCommMethod == 2) {
                    BluetoothLog.d("BluetoothCommManager", "RfCommMethod=2,phone model=" + Build.MODEL);
                    rf2Tried = 1;
                    tmp = BondUtils.createSocketOnChannel(device.getClass(), device, 6);
                } else if (rfCommMethod == 3) {
                    BluetoothLog.d("BluetoothCommManager", "RfCommMethod=3,phone model=" + Build.MODEL);
                    rf3Tried = 1;
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    BluetoothLog.d("BluetoothCommManager", "RfCommMethod is default,phone model=" + Build.MODEL);
                    rf3Tried = 1;
                    rfCommMethod = 3;
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                }
            } catch (IOException e) {
                BluetoothLog.logException("BluetoothCommManager", "create() failed", e);
            } catch (IllegalArgumentException e) {
                BluetoothLog.logException("BluetoothCommManager", "IllegalArgumentException-", e);
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                BluetoothLog.logException("BluetoothCommManager", "NoSuchMethodException-", e);
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                BluetoothLog.logException("BluetoothCommManager", "IllegalAccessException-", e);
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                BluetoothLog.logException("BluetoothCommManager", "InvocationTargetException-", e);
                e.printStackTrace();
            }
            socket = tmp;
        }


    }

    /**
     * Exchange thread for an already-connected socket: it owns its streams, reads in run and
     * writes through write.
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectThread(BluetoothSocket socket) {
            BluetoothLog.d("BluetoothCommManager", "create ExchangeThread");
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects
            // because member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                BluetoothLog.logException("BluetoothCommManager", "temp sockets not created", e);
            }
            // If getting the streams failed, both are null. run then fails on available() and
            // leaves through the NullPointerException handler, which releases the lock but posts
            // no event.
            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[4096];
            int bytes;

            try {
                // Each pass locks, checks the adapter, reads only if bytes are waiting, unlocks,
                // then sleeps 10 ms.
                while (!closingFlag) {
                    dataLock.lock();

                    if (!bluetoothAdapter2.isEnabled()) {
                        BluetoothLog.d("BluetoothCommManager", "BluetoothAdapter is disabled");

                        // The lock was taken just above, so this unlock normally succeeds; the
                        // catch only logs.
                        if (dataLock != null) try {
                            dataLock.unlock();
                        } catch (IllegalMonitorStateException e) {
                            BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                        }

                        // 蓝牙已关闭且不是用户关闭设备：通知应用通讯错误
                        // adapter disabled while not closing: notify application of a communication error
                        if (!closingFlag && callbackHandler != null) {
                            Message msg = callbackHandler.obtainMessage();
                            msg.arg1 = 20;
                            msg.obj = null;
                            msg.sendToTarget();
                        }
                        return;
                    }

                    if (socket != null) {
                        // Reading only when available() is non-zero keeps read from blocking, and
                        // ready marks the window in which it does read.
                        if (inputStream.available() != 0) {
                            BluetoothLog.d("BluetoothCommManager", "begin read");
                            ready = true;
                            BluetoothLog.d("BluetoothCommManager", "begin read------22222");
                            // Clears the buffer before each read, though only the first bytes are
                            // copied out.
                            for (int i = 0; i < buffer.length; i++)
                                buffer[i] = 0;


                            bytes = inputStream.read(buffer);// ready block

                            ready = false;
                            if (bytes > 0) {
                                // Copies exactly the bytes read. For example, a 17-byte read
                                // becomes a 17-byte array sent as message what=2, arg1=17,
                                // arg2=-1.
                                byte[] received = new byte[bytes];
                                System.arraycopy(buffer, 0, received, 0, bytes);
                                BluetoothLog.e("BluetoothCommManager", "read thread readLen=" + bytes);
                                if (dataHandler != null) {
                                    dataHandler.obtainMessage(2, bytes, -1, received).sendToTarget();
                                }
                            }
                        }

                        // Releasing before the sleep gives cancel4 a chance to take the lock
                        // between polls.
                        dataLock.unlock();
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A null socket means cancel4 already closed it, so the thread exits
                        // quietly without an event.
                        dataLock.unlock();
                        return;
                    }

                }
                BluetoothLog.d("BluetoothCommManager", "user close device, so exit ExchangeThread");
            } catch (IOException e) {
                BluetoothLog.e("BluetoothCommManager", "IOException in ExchangeThread run()");
                // The lock may not be held here, for example if the IOException came from a read
                // after cancel4 closed the socket; a failed unlock is only logged.
                if (dataLock != null) try {
                    dataLock.unlock();
                } catch (IllegalMonitorStateException e2) {
                    BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                }
                // The error event is skipped when the user is closing, since the IOException is
                // then expected.
                if (!closingFlag && callbackHandler != null) {
                    Message msg = callbackHandler.obtainMessage();
                    msg.arg1 = 20;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "NullPointerException in ExchangeThread run()");
                // Null-pointer and other unexpected exceptions only release the lock; no error
                // event reaches the application.
                if (dataLock != null) try {
                    dataLock.unlock();
                } catch (IllegalMonitorStateException e2) {
                    BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "unknown Exception in ExchangeThread run()");
                if (dataLock != null) try {
                    dataLock.unlock();
                } catch (IllegalMonitorStateException e2) {
                    BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                }
            }
        }

        // 该方法的目的是在异常时可以通知读阻塞线程退出
        public void cancel4() {
            // If the reader is inside read, it holds dataLock, so the socket is closed directly
            // and the blocked read fails. Otherwise cancel4 waits up to 1 s for the lock and
            // closes the socket even if the wait timed out.
            try {
                BluetoothLog.d("BluetoothCommManager", "ExchangeThread--cancel()");

                if (ready) {
                    BluetoothLog.d("BluetoothCommManager", "ExchangeThread--cancel()--readBlockFlag=" + ready);
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                } else {
                    boolean gotLock = false;// get socketObjectLock
                    try {
                        gotLock = dataLock.tryLock(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    BluetoothLog.d("BluetoothCommManager", "ExchangeThread--cancel()--get socketObjectLock");
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                    // Unlocks only when tryLock succeeded, since unlocking a lock not held would
                    // throw.
                    if (gotLock) {
                        dataLock.unlock();
                    }

                }
            } catch (IOException e) {
                BluetoothLog.logException("BluetoothCommManager", "close() of connect socket failed", e);
            }
        }

        /* Sends data to the remote device */
        public void write(byte[] buffer) {
            // Writes without taking dataLock, so a write can run alongside a read.
            try {
                outputStream.write(buffer);
            } catch (IOException e) {
                BluetoothLog.logException("BluetoothCommManager", "Exception during write", e);
                // 写入失败/write failed, has a communication error, notify application
                if (callbackHandler != null) {
                    Message msg = callbackHandler.obtainMessage();
                    msg.arg1 = 20;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            }
        }
    }


    /**
     * When the timer fires, it ends device discovery through stopDiscovery.
     */
    private class ScanTimeoutTask extends TimerTask {

        @Override
        public void run() {

            BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
            stopDiscovery();

        }

    }

    /**
     * Progress of a connection attempt: not started, in progress or finished.
     */
    private enum ConnectState {
        NOTSTART,
        START,
        FINISHED
    }

    private class AckTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // 该线程执行时，说明没有在指定的时间内接收到ack
            stateLock.lock();

            // The event is posted while stateLock is held, which orders it against other code
            // using the same lock; callbackHandler being null just skips the post.
            if (callbackHandler != null) {
                BluetoothLog.d("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error " +
                        "handle event");
                Message msg = callbackHandler.obtainMessage();
                msg.arg1 = 5;
                msg.obj = null;
                msg.sendToTarget();
            }
            stateLock.unlock();
        }

    }

    /**
     * Frame fields in the order a byte-by-byte parser meets them: STX, frame type, frame number
     * high then low byte, length high then low byte, data, LRC and ETX.
     */
    private enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    /**
     * States of a download exchange: start, end, send confirmed, receiving, timeout and error.
     */
    private enum DownloadState {
        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
    }
}
