/*
 * Builds and parses the frames of a byte-oriented download link. Each frame is STX, a type byte, a
 * 16-bit frame number, a 16-bit big-endian length, the data, an XOR LRC over every byte after STX,
 * and an ETB or ETX end byte. packFrames and unpackFrame support two variants chosen by the static
 * protocol setting: a single frame with a fixed number (0), or numbered sub-frames of at most
 * blockSize data bytes (1). The numbered variant keeps send and receive counters, a first-frame
 * flag and a queue of ETB fragments between calls, so configure runs first and received frames
 * must be passed in arrival order. readFrame uses readBluetoothMessage to pull one frame from an
 * InputStream and parses it byte by byte, and the bit helpers convert bytes to and from 11-bit
 * start/data/parity/stop groups.
 */
package com.landicorp.download;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * Every field is static, so all callers and threads share one block size, protocol, pair of
 * counters and fragment queue, and nothing here synchronizes access to them.
 */
public class FrameUtil {

    /**
     * ETB ends each sub-frame except the last one of a protocol-1 message. ETX ends a complete
     * message or a single frame.
     */
    private static final byte ETB = 0x17;
    private static final byte ETX = 0x03;
    public static final String TAG = "FRAMEUTIL";
    public final static int RESULT_OK = 0;
    /**
     * The eight bytes are STX, type, two frame-number bytes, two length bytes, LRC and end byte,
     * so a frame with n data bytes is n + 8 bytes long. unpackFrame checks this as size - 8, and
     * readBluetoothMessage uses it to size reads.
     */
    public static final short FRAME_OVERHEAD = 8;

    public static final int ERR_STX = -1;                // STX framing/protocol error
    public static final int ERR_LENGTH = -2;            // Length error
    public static final int ERR_TYPE = -3;                // Invalid frame type
    public static final int ERR_LRC = -4;                // LRC error
    public static final int ERR_ETX = -5;                // ETX framing/protocol error
    public static final int ERR_BIT_LENGTH = -6;        // 接收的位流的数量不是11的倍数
    public static final int ERR_BIT_CHAR = -7;            // 接收的位流的字符不是0或者1
    public static final int ERR_BIT_START = -8;            // 位流解析时，出现了stop位
    public static final int ERR_BIT_PARITY = -9;        // 位流解析时，出现错误的prity位
    public static final int ERR_BIT_STOP = -10;            // 位流解析时，出现错误的stop位
    public static final int ERR_IGNORE = -11;            // IGNORE的错误
    public static final int ERR_IGNORED = -11;            // IGNORED的错误
    public static final int ERR_FRAME_NUMBER = -12;     // frame number 不对
    public static final int ERR_PROTOCOL = -13;         // 协议不对
    public static final int ERR_UNKNOWN = -14;            // Receive未知错误

    /**
     * unpackFrame returns RESULT_FRAME_COMPLETE for an accepted ETB fragment and RESULT_OK for a
     * finished ETX message. RESULT_MORE_FRAMES marks a repeated frame whose LRC checked out but
     * whose number was already seen.
     */
    public static final int RESULT_FRAME_COMPLETE = 1;
    public static final int RESULT_MORE_FRAMES = 11;
    public static final int RESULT_PENDING = 12;



    /**
     * STX opens every frame and is never folded into an LRC.
     */
    private static final byte STX = 0x02;

    /**
     * The largest number of data bytes packFrames puts in one protocol-1 sub-frame. configure sets
     * it.
     */
    private static int blockSize = 0;

    /**
     * Held as an unsigned value from 0 to 65535 because the setter masks it. packFrames (protocol
     * 1) and packBluetoothFrame advance it by 8 per message, and unpackFrame moves it on an
     * accepted ACK or parameter frame.
     */
    private static int sendFrameNumber = 0;
    /**
     * The data frame number unpackFrame expects next. Accepting data frame n sets it to n + 1.
     */
    private static int receiveFrameNumber = 0;

    /**
     * 0 selects the single-frame format and 1 the numbered sub-frame format. With any other value
     * packFrames returns null and unpackFrame returns ERR_PROTOCOL.
     */
    private static byte protocol = 0;
    /**
     * packFrames attaches this same list object to every frame it builds, and packBluetoothFrame
     * attaches none. The list stays empty until configure fills it.
     */
    private static final List<Byte> padding = new ArrayList<Byte>();

    /**
     * unpackFrame holds accepted ETB fragments here until the ETX frame arrives. The queue is
     * emptied when a whole message verifies, when an unaccepted ETX frame passes its own LRC, and
     * by old-protocol packFrames for every type except ACK and NAK.
     */
    private static Queue<Frame> frameQueue = new LinkedList<Frame>();
    /**
     * While this is true, unpackFrame accepts a data frame with any number and takes the receive
     * counter from it. The first accepted data frame clears the flag, and resetFirstFrame sets it
     * again.
     */
    private static boolean firstFrame = true;
    private static int firstFrameNumber = 0;

    /**
     * The steps of readFrame's parser, one per field in wire order. The state lives outside the
     * read loop, so one frame can be spread across several readBluetoothMessage calls.
     */
    private enum FrameState {
        STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
    }

    /**
     * Sets the four settings and refills padding. It leaves frameQueue and firstFrame alone, so a
     * new session also needs resetFirstFrame. The short counters are stored unsigned: passing
     * (short) -1 stores 65535.
     */
    public static void configure(int blockSize, short sendFrameNumber, short receiveFrameNumber, byte protocol) {
        FrameUtil.setBlockSize(blockSize);
        FrameUtil.setSendFrameNumber(sendFrameNumber);
        FrameUtil.setReceiveFrameNumber(receiveFrameNumber);
        FrameUtil.setProtocol(protocol);

        // Clearing first keeps the list at exactly ten bytes when configure is called more than
        // once, instead of appending ten more each time.
        padding.clear();
        for (int i = 0; i < 10; i++) {
            padding.add((byte) 0x05);
        }
    }

    public static void setProtocol(byte protocol) {
        FrameUtil.protocol = protocol;
    }

    public static byte getProtocol() {
        return protocol;
    }

    public static void setBlockSize(int blockSize) {
        FrameUtil.blockSize = blockSize;
    }

    public static int getBlockSize() {
        return blockSize;
    }

    public static int getSendFrameNumber() {
        return sendFrameNumber;
    }

    public static void setSendFrameNumber(short sendFrameNumber) {
        // The mask turns the signed short into its unsigned value. (short) 0x8000 is -32768 and is
        // stored as 32768, so the getter never returns a negative number.
        FrameUtil.sendFrameNumber = sendFrameNumber & 0xFFFF;
    }

    public static int getReceiveFrameNumber() {
        return receiveFrameNumber;
    }

    /**
     * Private, so code outside this class changes the receive counter only through configure, and
     * unpackFrame updates it otherwise.
     */
    private static void setReceiveFrameNumber(short receiveFrameNumber) {
        FrameUtil.receiveFrameNumber = receiveFrameNumber & 0xFFFF;
    }

    /**
     * Call this before a new transfer so that the next data frame unpackFrame accepts resets the
     * receive counter, whatever number that frame carries.
     */
    public static void resetFirstFrame() {
        firstFrame = true;
        firstFrameNumber = 0;
    }

    public static boolean isFirstFrame() {
        return firstFrame;
    }

    /**
     * Returns the frames for one message in sending order. It returns null for an unknown
     * protocol, for an unknown type under protocol 1, and, under protocol 0, for shutdown, cancel,
     * ACK or NAK when data is attached.
     */
    public static List<Frame> packFrames(CommData commData) {
        List<Frame> frames = new ArrayList<Frame>();

        // Old format: one frame numbered 0x5A5A and ended by ETX. Data and parameter frames carry
        // their bytes, while shutdown, cancel, ACK and NAK must have null data. Any other type
        // passes through with length 0.
        if (getProtocol() == 0) {
            Log2.warn("FrameUtil", "old protocol");
            short len = 0;
            byte commFrameType = commData.getType();

            if (commFrameType == (byte) 0x44) // Data
            {
                if (commData.getData() != null) {
                    len = (short) commData.getData().size();
                }
                Log2.debug(TAG, "PackFrame Data Lenght=" + len);
            } else if (commFrameType == (byte) 0x53) // ShutDown
            {
                len = 0;
                Log2.debug(TAG, "PackFrame ShutDown");
                if (commData.getData() != null) {
                    Log2.error(TAG, "Data and type not match");
                    return null;
                }
            } else if (commFrameType == (byte) 0x43) // Cancel
            {
                len = 0;
                Log2.debug(TAG, "PackFrame Cancel");
                if (commData.getData() != null) {
                    Log2.error(TAG, "Data and type not match");
                    return null;
                }
            } else if (commFrameType == (byte) 0x41 || commFrameType == (byte) 0x4e)// COMMAND
            {
                // COMMAND
                len = 0;
                Log2.debug(TAG, "PackFrame Command");
                if (commData.getData() != null) {
                    Log2.error(TAG, "Data and type not match");
                    return null;
                }
            } else if (commFrameType == (byte) 0x50) // PARAMETER
            {
                if (commData.getData() != null) {
                    len = (short) commData.getData().size();
                }
                Log2.debug(TAG, "PackFrame Paramater Length=" + len);
            }

            // Every type except ACK and NAK starts a new exchange, so fragments that unpackFrame
            // queued from an unfinished incoming message are dropped here.
            if (commFrameType != (byte) 0x41 && commFrameType != (byte)0x4e) {
                Log2.error("LRC", "Clear Frame Queue");
                frameQueue.clear();
            }
            Frame commFrame = new Frame();

            commFrame.setStx(STX);
            commFrame.setType(commFrameType);
            commFrame.setFrameNumber(0x5A5A);
            commFrame.setLength(len);
            // The LRC is the XOR of the type, both frame-number bytes, both length bytes and every
            // data byte. Here both number bytes are 0x5A and cancel each other out, so the result
            // is type ^ length bytes ^ data.
            byte lrc = (byte) 0;
            lrc ^= commFrameType;

            lrc ^= (byte) 0x5A;
            lrc ^= (byte) 0x5A;

            // The length goes in big-endian order: 300 (0x012C) contributes 0x01 and then 0x2C.
            lrc ^= (byte) ((len >> 8) & 0xFF);
            lrc ^= (byte) (len & 0xFF);

            commFrame.setData(commData.getData());
            if (commData.getData() != null) {
                for (int i = 0; i < commData.getData().size(); i++) {
                    lrc = (byte) (lrc ^ (byte) commData.getData().get(i).byteValue());
                }
            }

            commFrame.setLrc(lrc);
            commFrame.setEnd(ETX);
            commFrame.setPadding(padding);
            frames.add(commFrame);
        } else if (getProtocol() == 1) {
            Log2.warn("FrameUtil", "new protocol");
            /* new subFrame protocol with framNumber*/
            byte commFrameType = commData.getType();
            short len = 0;
            short framNumber = 0;
            short firstFrameNum = 0;
            // Every message moves the send counter on by 8 before its type is checked. The first
            // sub-frame takes the new number and each later sub-frame adds one: from a counter of
            // 16, a three-part message uses 24, 25 and 26. The short cast wraps, so 65532 + 8
            // becomes 4.
            framNumber = (short) (getSendFrameNumber() + 8);
            setSendFrameNumber((short) framNumber);
            firstFrameNum = framNumber;
            Log2.error("LRC", "firstFrameNum = " + firstFrameNum);

            if (commFrameType == (byte) 0x44) // Data
            {
                if (commData.getData() != null) {
                    len = (short) commData.getData().size();
                }
                Log2.debug(TAG, "PackFrame DATA Length=" + len);
            } else if (commFrameType == (byte) 0x53) // SHUTDOWN
            {
                Log2.info("LRC", "++ sendFrameNum(S) = " + getSendFrameNumber());
                Log2.debug(TAG, "PackFrame ShutDown");
            } else if (commFrameType == (byte) 0x43) // CANCEL
            {
                Log2.info("LRC", "++ sendFrameNum(C) = " + getSendFrameNumber());
                Log2.debug(TAG, "PackFrame Cancel");
            } else if (commFrameType == (byte) 0x41 || commFrameType == (byte) 0x4e) // COMMAND
            {
                Log2.error("LRC", "=============ACK/NAK=============");
                // COMMAND
                framNumber = (short) getReceiveFrameNumber();
                Log2.debug(TAG, "PackFrame Command");
            } else if (commFrameType == (byte) 0x50) // PARAMETER
            {
                if (commData.getData() != null) {
                    len = (short) commData.getData().size();
                }
                Log2.debug(TAG, "PackFrame Paramater Lenght=" + len);
            } else {
                // Reached only after the send counter has already moved by 8.
                return null;
            }

            // remainderLen counts the bytes not yet placed in a sub-frame. beforeFrameIndex is
            // where the next slice starts in commData's list.
            int remainderLen = len;
            int subFrameNumber = framNumber;

            int beforeFrameIndex = 0;
            Log2.debug(TAG, "before pack data remainderLen:" + remainderLen);
            // The do-while means a message without data still produces one empty frame. Each pass
            // takes min(blockSize, remaining) bytes, so 10 bytes with blockSize 4 give slices of
            // 4, 4 and 2. The loop needs blockSize > 0 to shrink remainderLen when there is data.
            do {
                List<Byte> subByteList = null;
                if (remainderLen > 0) {                 //需要拆包  Divide package
                    if ((remainderLen - getBlockSize()) >= 0) {
                        // List.subList returns a view backed by commData's list, so changing that
                        // list before the frames are written changes their data as well.
                        subByteList = commData.getData().subList(beforeFrameIndex, beforeFrameIndex + getBlockSize());
                        beforeFrameIndex += subByteList.size();
                    } else {
                        subByteList = commData.getData().subList(beforeFrameIndex, beforeFrameIndex + remainderLen);
                        beforeFrameIndex += subByteList.size();
                    }
                    remainderLen -= subByteList.size();
                }

                Log2.debug(TAG, "remainder data length:" + remainderLen);
                Frame subframe = new Frame();
                subframe.setStx(STX);
                subframe.setType(commFrameType);
                subframe.setFrameNumber(subFrameNumber);
                subFrameNumber++;

                if (subByteList != null) {
                    subframe.setLength((short) subByteList.size());
                } else {
                    subframe.setLength((short) 0);         // 如果是后面补的空白包 长度为0 ，也不要放值
                }
                subframe.setData(subByteList);
                // Each sub-frame starts with ETB and its own LRC. After the loop, the last one
                // gets ETX and the whole-message LRC.
                subframe.setEnd(ETB);
                subframe.setPadding(padding);

                Log2.debug("LRC", "======SUB LRC=====");
                // This per-sub-frame LRC covers only this sub-frame's type, number, length and
                // slice. unpackFrame's ETB branch recomputes the same value.
                byte clacLRC = 0x00;
                clacLRC ^= subframe.getType();
                Log2.debug("LRC", "LRC ^ Type:" + subframe.getType() + " LRC =" + clacLRC);
                // Shifting and masking takes the high byte correctly even when the number came
                // from a negative short, for example 0x8000 held as -32768 still gives 0x80.
                clacLRC ^= (byte) ((subframe.getFrameNumber() >> 8) & 0xFF);
                Log2.debug("LRC", "LRC ^ Num:" + (byte) ((subframe.getFrameNumber() >> 8) & 0xFF) + " LRC =" + clacLRC);
                clacLRC ^= (byte) (subframe.getFrameNumber() & 0xFF);
                Log2.debug("LRC", "LRC ^ Num:" + (byte) (subframe.getFrameNumber() & 0xFF) + " LRC =" + clacLRC);
                clacLRC ^= (byte) ((subframe.getLength() >> 8) & 0xFF);
                Log2.debug("LRC", "LRC ^ Type:" + (byte) ((subframe.getLength() >> 8) & 0xFF) + " LRC =" + clacLRC);
                clacLRC ^= (byte) (subframe.getLength() & 0xFF);
                Log2.debug("LRC", "LRC ^ Type:" + (byte) (subframe.getLength() & 0xFF) + " LRC =" + clacLRC);

                if (subframe.getData() != null) {
                    Log2.warn(TAG, "commFrame:byteSize = [" + subframe.getData().size() + "]");
                    for (int i = 0; i < subframe.getData().size(); i++) {
                        clacLRC = (byte) (clacLRC ^ (byte) subframe.getData().get(i).byteValue());
                    }
                }

                Log2.debug("LRC", "LRC = " + clacLRC);
                subframe.setLrc(clacLRC);

                Log2.error(TAG, "send framNumber:" + getSendFrameNumber() + " except receive framNumber:" + (byte) (getSendFrameNumber() + 1));

                frames.add(subframe);
            } while (remainderLen > 0);

            // For a message that fits in one frame, the whole-message LRC below equals the
            // sub-frame LRC. Both use the same number, length and data.
            frames.get(frames.size() - 1).setEnd(ETX);

            Log2.debug("LRC", "======LRC=====");
            // The whole-message LRC uses the first sub-frame's number and the total length over
            // all the data. For sub-frames 24, 25, 26 holding 4, 4 and 2 bytes, it is type ^ 0x00
            // ^ 0x18 ^ 0x00 ^ 0x0A ^ all ten data bytes, which the receiver's ETX branch rebuilds
            // from its queue.
            byte calcLRC = 0x00;
            calcLRC ^= commFrameType;
            Log2.debug("LRC", "LRC ^ " + commFrameType + " LRC =" + calcLRC);
            calcLRC ^= (byte) ((framNumber >> 8) & 0xFF);
            Log2.debug("LRC", "LRC ^ framNumber:" + (byte) ((framNumber >> 8) & 0xFF) + " LRC =" + calcLRC);
            calcLRC ^= (byte) (framNumber & 0xFF);
            Log2.debug("LRC", "LRC ^ framNumber:" + (byte) (framNumber & 0xFF) + " LRC =" + calcLRC);
            calcLRC ^= (byte) ((len >> 8) & 0xFF);
            Log2.debug("LRC", "LRC ^ len:" + (byte) ((len >> 8) & 0xFF) + " LRC =" + calcLRC);
            calcLRC ^= (byte) (len & 0xFF);
            Log2.debug("LRC", "LRC ^len:" + (byte) (len & 0xFF) + " LRC =" + calcLRC);

            // len stays 0 for ACK, NAK, cancel and shutdown, so their data list is not read here
            // and may be null.
            for (int i = 0; i < len; i++) {
                calcLRC ^= commData.getData().get(i).byteValue();
            }
            Log2.debug("LRC", "LRC = " + calcLRC);
            frames.get(frames.size() - 1).setLrc(calcLRC);
        } else {
            frames = null;
        }

        return frames;
    }

    /**
     * Parses one complete received frame, from STX through the end byte, into commData and returns
     * a RESULT_ or ERR_ code. Under protocol 1 it also updates the counters, firstFrame and the
     * fragment queue, so frames must be passed in the order they arrived.
     */
    public static int unpackFrame(List<Byte> framePacket, CommData commData) {
        int rc = ERR_UNKNOWN;

        if (getProtocol() == 0) {
            /* old protocol*/
            if (framePacket.size() < 2) {
                rc = ERR_LENGTH;
            } else if (STX != framePacket.get(0).byteValue()) {
                rc = ERR_STX;
            } else {
                byte type = framePacket.get(1).byteValue();
                // Seven types are accepted. For message type 0x4D, most later failures return
                // ERR_IGNORE so the caller can drop it quietly.
                if (0x41 == type || 0x44 == type || 0x50 == type || 0x43 == type || 0x53 == type
                        || 0x4D == type || 0x4E == type) {
                    byte lrc = 0;
                    lrc ^= type;
                    if (framePacket.size() >= 8) {

                        // Bytes 2 to 5 all go into the LRC, and only bytes 4 and 5 set the data
                        // length. The low byte is masked, so 0x00 0xFF gives 255 and not -1.
                        lrc = (byte) (lrc ^ framePacket.get(2).byteValue());
                        short packetLength = (short) (framePacket.get(2).byteValue() << 8);
                        lrc = (byte) (lrc ^ framePacket.get(3).byteValue());
                        packetLength = (short) (packetLength | (framePacket.get(3).byteValue() & 0xFF));
                        lrc = (byte) (lrc ^ framePacket.get(4).byteValue());
                        short length = (short) (framePacket.get(4).byteValue() << 8);
                        lrc = (byte) (lrc ^ framePacket.get(5).byteValue());
                        length = (short) (length | (framePacket.get(5).byteValue() & 0xFF));
                        Log2.debug(TAG, "length" + length);

                        // ACK, cancel, shutdown and NAK must declare length 0. Every other type
                        // must declare exactly size - 8, so a 13-byte packet must declare 5.
                        if (0x41 == type || 0x43 == type || 0x53 == type || 0x4e == type) {
                            if (length != 0) {
                                if (type == 0x4D) {
                                    Log2.error(TAG, "type is MESSAGE,ignore the error");
                                    return ERR_IGNORE;
                                } else {
                                    return ERR_LENGTH;
                                }
                            }
                        } else {
                            if (length != (framePacket.size() - 8)) {
                                if (type == 0x4D) {
                                    Log2.error(TAG, "type is MESSAGE,ignore the error");
                                    return ERR_IGNORE;
                                } else {
                                    Log2.debug(TAG, "PACKLIST SIZE=" + framePacket.size() + "Length=" + length);
                                    return ERR_LENGTH;
                                }
                            }
                        }

                        ArrayList<Byte> data = new ArrayList<Byte>();
                        int i;
                        // The loop leaves i at 6 + length, which is the LRC. The post-increment in
                        // the check below then moves it to the end byte.
                        for (i = 6; i < (6 + length); i++) {
                            lrc = (byte) (lrc ^ framePacket.get(i).byteValue());
                            data.add(framePacket.get(i));
                        }

                        if (lrc != framePacket.get(i++).byteValue()) {
                            if (type == 0x4D) {
                                Log2.error(TAG, "type is MESSAGE,ignore the error");
                                return ERR_IGNORE;
                            }
                            return ERR_LRC;
                        }

                        if (ETX != framePacket.get(i).byteValue()) {
                            if (type == 0x4D) {
                                Log2.error(TAG, "type is MESSAGE,ignore the error");
                                return ERR_IGNORE;
                            }
                            return ERR_ETX;
                        }

                        // Data, parameter and message frames keep their bytes. The other types
                        // hand back null data.
                        if (type == 0x44) {
                            Log2.debug(TAG, "Receive Data");
                            commData.setType(type);
                            commData.setData(data);
                        } else if (type == 0x43) {
                            Log2.debug(TAG, "Receive Cancel");
                            commData.setType(type);
                            commData.setData(null);
                        } else if (type == 0x53) {
                            Log2.debug(TAG, "Receive ShutDown");
                            commData.setType(type);
                            commData.setData(null);
                        } else if (type == 0x41 || type == 0x4e) {
                            Log2.debug(TAG, "Receive Command or NAK");
                            commData.setType(type);
                            commData.setData(null);
                        } else if (type == 0x50) {
                            Log2.debug(TAG, "Receive Paramater");
                            commData.setType(type);
                            commData.setData(data);
                        } else if (type == 0x4D) {
                            Log2.debug(TAG, "Receive Message");
                            commData.setType(type);
                            commData.setData(data);
                        } else {
                            commData.setType(type);
                            commData.setData(data);
                        }

                        return rc = RESULT_OK;
                    } else {
                        // The type is valid but the packet is shorter than the eight-byte minimum.
                        if (type == 0x4D) {
                            return ERR_IGNORE;
                        }
                        rc = ERR_LENGTH;
                    }
                } else {
                    rc = ERR_TYPE;
                }
            }

        } else if (getProtocol() == 1) {
            // subFrame collects this frame's fields for the LRC checks and, for an ETB fragment,
            // for the queue.
            Frame subFrame = new Frame();
            /* new protocol with frame number*/
            if (framePacket.size() < 2) {
                Log2.error("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");

                return rc = ERR_LENGTH;
            }

            if (STX != framePacket.get(0).byteValue()) {
                Log2.error("WAV2CMD", "Unpack FRAME_STX_ERROR");

                return rc = ERR_STX;
            } else {
                subFrame.setStx(STX);
            }
            byte type = framePacket.get(1).byteValue();
            if (0x41 == type || 0x44 == type || 0x50 == type || 0x43 == type || 0x53 == type
                    || 0x4D == type || 0x4E == type) {
                subFrame.setType(type);
            } else {
                Log2.error("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
                return rc = ERR_TYPE;
            }
            byte lrc = 0;
            if (framePacket.size() >= 8) {
                int framNumber = 0;
                // The number is read unsigned, so 0xFF 0xFE gives 65534.
                framNumber = ((framePacket.get(2).byteValue() << 8) & 0xFF00) | (framePacket.get(3).byteValue() & 0xFF);
                Log2.error("FRAMEUTIL", "current FrameNumber:" + framNumber + " expect FrameNumber:" + getReceiveFrameNumber());

                int tempSendFrameNumber = 0;        // 存储发送方向的帧号
                int tempReceiveFrameNumber = 0;     // 存储接收方向的帧号
                int updateOpt = 0;                  // 帧号更新操作符 (bit0: send, bit1: receive)
                boolean frameAccepted = false;      // frame number is accepted (or not checked for this type)
                boolean isNeedSendStage = false;    // 帧的接收是重发的吗

                // Counter changes are staged in the temp values and updateOpt bits. They are
                // applied only after the length, end byte and LRC pass, so a corrupted frame never
                // moves the counters.
                if (0x41 == type) {
                    // 校验ACK帧是否正确
                    if ((short) (framNumber - getSendFrameNumber()) == 1) {
                        updateOpt = 1;
                        tempSendFrameNumber = framNumber;
                        frameAccepted = true;

                    } else if ((short) (getSendFrameNumber() - framNumber) == 0) {
                        //send的front帧，应答ACK 接收重发的情况，不回复命令
                        isNeedSendStage = true;
                        Log2.error(TAG, "接收重发应答\ufffd?..接收到的 frame = " + framNumber + " 保存的sendframe = " + getSendFrameNumber());
                    } else {
                        // 帧号校验错误，校验不通过
                        Log2.error(TAG, "接收错误应答\ufffd?..接收到的 frame = " + framNumber + " 保存的sendframe = " + getSendFrameNumber());
                    }
                } else if (0x44 == type) {
                    // Example with the receive counter at 30: frame 30 is accepted and the counter
                    // becomes 31, frame 29 is a repeat, and frame 28 is rejected. While firstFrame
                    // is set, any number is taken.
                    if (firstFrame) {
                        updateOpt = 2;
                        tempReceiveFrameNumber = framNumber + 1;
                        frameAccepted = true;
                    } else if ((short) (framNumber - getReceiveFrameNumber()) == 0) {
                        // Receive帧正确
                        updateOpt = 2;
                        tempReceiveFrameNumber = framNumber + 1;
                        frameAccepted = true;
                    } else if ((short) (getReceiveFrameNumber() - framNumber) == 1) {
                        //receive的back帧 接收重发的情况 不处理
                        isNeedSendStage = true;
                        Log2.error(TAG, "接收DATA重发\ufffd?..接收到的 frame = " + framNumber + " 保存的recvframe = " + getReceiveFrameNumber());

                    } else {
                        //帧号错误，校验不通过
                        Log2.error(TAG, "接收DATA帧错\ufffd?..接收到的 frame = " + framNumber + " 保存的recvframe = " + getReceiveFrameNumber());
                    }
                } else if (0x50 == type) {
                    // Parameter frames skip the number check, and the send counter simply goes up
                    // by one.
                    tempSendFrameNumber = getSendFrameNumber() + 1;
                    updateOpt = 1;
                    frameAccepted = true;
                } else {
                    // Cancel, shutdown, NAK and message frames are accepted without checking their
                    // number and change no counter.
                    Log2.error(TAG, "接收其他类型不判\ufffd?..接收frame = " + framNumber + " 保存recvframe = " + getReceiveFrameNumber() + " 保存sendframe = " + getSendFrameNumber());
                    frameAccepted = true;
                }

                subFrame.setFrameNumber(framNumber);
                short databyteLength = (short) (framePacket.get(4).byteValue() << 8);
                databyteLength = (short) (databyteLength | (framePacket.get(5).byteValue() & 0xFF));
                Log2.debug(TAG, "length" + databyteLength);

                // The same length rules as the old protocol apply.
                if (0x41 == type || 0x43 == type || 0x53 == type || 0x4e == type) {
                    if (databyteLength != 0) {
                        if (type == 0x4D) {
                            return ERR_IGNORE;
                        }
                        return rc = ERR_LENGTH;
                    }
                } else {
                    if (databyteLength != (framePacket.size() - 8)) {
                        Log2.debug(TAG, "PACKLIST SIZE=" + framePacket.size() + "Length=" + databyteLength);
                        if (type == 0x4D) {
                            return ERR_IGNORE;
                        }
                        return rc = ERR_LENGTH;
                    }
                }
                subFrame.setLength(databyteLength);

                ArrayList<Byte> data = new ArrayList<Byte>();
                int i;
                // i finishes on the LRC index, and the increment below moves it to the end byte.
                for (i = 6; i < (6 + databyteLength); i++) {
                    data.add(framePacket.get(i));
                }
                subFrame.setData(data);
                lrc = framePacket.get(i);

                subFrame.setLrc(lrc);
                i++;

                // Protocol 1 accepts either end byte. ETB marks a fragment and ETX the last frame
                // of a message.
                if ((0x17 != framePacket.get(i).byteValue()) && (ETX != framePacket.get(i).byteValue())) {
                    if (type == 0x4D) {
                        return ERR_IGNORE;
                    }
                    return rc = ERR_ETX;
                } else {
                    // 能进来二选一，判断到底是哪一个
                    subFrame.setEnd(framePacket.get(i));
                }

                Log2.debug("LRC", "^^^^^^^recv data^^^^^^");
                // A fragment is checked against its own LRC before its number decides anything, so
                // a corrupted repeat returns ERR_LRC and not RESULT_MORE_FRAMES.
                if (0x17 == framePacket.get(i).byteValue()) {                // ETB    Divide package
                    Log2.debug(TAG, "Recv Frame ETB");
                    List<Byte> subByteList = subFrame.getData();
                    byte clacLRC = 0x00;
                    clacLRC ^= subFrame.getType();
                    clacLRC ^= (byte) ((subFrame.getFrameNumber() >> 8) & 0xFF);
                    clacLRC ^= (byte) (subFrame.getFrameNumber() & 0xFF);
                    clacLRC ^= (byte) ((subFrame.getLength() >> 8) & 0xFF);
                    clacLRC ^= (byte) (subFrame.getLength() & 0xFF);
                    for (int j = 0; j < subByteList.size(); j++) {
                        clacLRC = (byte) (clacLRC ^ subByteList.get(j).byteValue());
                    }

                    if (clacLRC != subFrame.getLrc()) {
                        Log2.error("LRC", "ETB LRC WRONG " + subFrame.getType() + " LRC=" + clacLRC + ":" + subFrame.getLrc());
                        return ERR_LRC;
                    }
                    Log2.debug("LRC", "ETB LRC OK" + subFrame.getType() + " LRC=" + clacLRC);
                    // This is set before the accept decision, so it also applies when the fragment
                    // is then rejected.
                    commData.setLastFrame(false);

                    if (frameAccepted) {
                        Log2.error("LRC", "ETB Add queue");
                        // The accepted fragment waits in the queue for the ETX frame. commData
                        // also receives this fragment alone, so with RESULT_FRAME_COMPLETE the
                        // caller sees only part of the message.
                        frameQueue.offer(subFrame);
                        commData.setType(subFrame.getType());
                        commData.setData(subFrame.getData());
                        commData.setFrameNumber(subFrame.getFrameNumber());
                        Log2.error(TAG,"ETB 正确");
                        if ((updateOpt & 0x01) == 1) {
                            setSendFrameNumber((short) tempSendFrameNumber);
                            Log2.error(TAG,"发\ufffd?帧号更新 = " + getSendFrameNumber());
                        }
                        if ((updateOpt & 0x02) == 2) {
                            setReceiveFrameNumber((short) tempReceiveFrameNumber);
                            Log2.error(TAG,"接收帧号更新 = " + getReceiveFrameNumber());
                        }
                        if (0x44 == type && firstFrame) {
                            firstFrame = false;
                            firstFrameNumber = (short)framNumber;
                            Log2.error(TAG,"重置首帧  = " + firstFrameNumber);
                        }
                        return RESULT_FRAME_COMPLETE;
                    } else {
                        // A rejected fragment is neither queued nor allowed to change a counter.
                        if (isNeedSendStage) {
                            return RESULT_MORE_FRAMES;
                        } else {
                            Log2.error(TAG, "FrameNumber is Wrong");
                            return ERR_FRAME_NUMBER;
                        }
                    }
                } else {     // ETX
                    Log2.debug(TAG, "Recv Frame ETX");
                    commData.setLastFrame(true);

                    // The message is rebuilt from the queued fragments plus this frame and checked
                    // against the single LRC that packFrames writes for the whole message.
                    if (frameAccepted) {
                        List<Byte> dataList = new ArrayList<Byte>();
                        Log2.error("LRC", "ETB num = " + frameQueue.size());
                        byte clacLRC = 0;
                        boolean firstFrameFragment = true;
                        // A queued fragment whose type differs from this frame is skipped
                        // entirely, both its data and its header. The type and number of the first
                        // fragment not skipped, normally the message's first sub-frame, go into
                        // the LRC.
                        for (Frame frame : frameQueue) {

                            if (frame.getData() != null) {
                                if (frame.getType() != subFrame.getType()) {
                                    Log2.error("LRC", "发现不同TYPE \ufffd?" + subFrame.getType() + " frameType = " + frame.getType());
                                    continue;
                                }
                                dataList.addAll(frame.getData());
                            }

                            if (firstFrameFragment) {
                                firstFrameFragment = false;
                                clacLRC = (byte) (clacLRC ^ (byte) (frame.getType()));
                                clacLRC = (byte) (clacLRC ^ (byte) ((frame.getFrameNumber() >> 8) & 0xFF));
                                clacLRC = (byte) (clacLRC ^ (byte) (frame.getFrameNumber() & 0xFF));
                            }
                        }

                        if (subFrame.getData() != null) {
                            dataList.addAll(subFrame.getData());
                        }

                        // no queued fragment: the header values come from this frame
                        if (firstFrameFragment) {
                            clacLRC = (byte) (subFrame.getType() ^ clacLRC);
                            clacLRC = (byte) ((subFrame.getFrameNumber() >> 8) & 0xFF ^ clacLRC);
                            clacLRC = (byte) (subFrame.getFrameNumber() & 0xFF ^ clacLRC);
                        }

                        // The length bytes come from the total assembled size: fragments of 4 and
                        // 4 plus a last frame of 2 give 0x00 0x0A.
                        clacLRC = (byte) (clacLRC ^ (byte) ((dataList.size() >> 8) & 0xFF));
                        clacLRC = (byte) (clacLRC ^ (byte) (dataList.size() & 0xFF));

                        Log2.error(TAG, "All Frame Size" + dataList.size());

                        for (int p = 0; p < dataList.size(); p++) {
                            clacLRC = (byte) (clacLRC ^ dataList.get(p).byteValue());
                        }
                        Log2.debug(TAG, "clacLRC:" + clacLRC + " compareLRC:" + lrc);
                        // On a match the queue is emptied, commData gets the joined data, and the
                        // staged counter changes are applied. On a mismatch the queue is left in
                        // place.
                        if (clacLRC == lrc) {
                            Log2.error("LRC", "Clear Frame Queue");
                            Log2.error(TAG,"ETX 正确");
                            frameQueue.clear();
                            commData.setType(subFrame.getType());
                            commData.setData(dataList);

                            if ((updateOpt & 0x01) == 1) {
                                setSendFrameNumber((short) tempSendFrameNumber);
                                Log2.error(TAG,"发\ufffd?帧号更新 = " + getSendFrameNumber());
                            }
                            if ((updateOpt & 0x02) == 2) {
                                setReceiveFrameNumber((short) tempReceiveFrameNumber);
                                Log2.error(TAG,"接收帧号更新 = " + getReceiveFrameNumber());
                            }
                            if (0x44 == type && firstFrame) {
                                firstFrame = false;
                                firstFrameNumber = (short)framNumber;
                                Log2.error(TAG,"重置首帧  = " + firstFrameNumber);
                            }

                            Log2.debug("LRC", "ETX LRC OK " + subFrame.getType() + " LRC = " + clacLRC);

                            return RESULT_OK;
                        } else {
                            Log2.error("LRC", "ETX LRC WRONG " + subFrame.getType());
                            if (type == 0x4D) {
                                return ERR_IGNORE;
                            }
                            return ERR_LRC;
                        }
                    } else {
                        // A frame with an unaccepted number is checked as a standalone frame with
                        // its own LRC. If it passes, the queue is emptied and commData gets only
                        // this frame. A repeat returns RESULT_MORE_FRAMES, and otherwise the
                        // result is RESULT_OK.
                        Log2.error(TAG, "FrameNumber is Wrong");

                        byte clacLRC = 0;

                        clacLRC ^= subFrame.getType();
                        clacLRC ^= (byte) ((subFrame.getFrameNumber() >> 8) & 0xFF);
                        clacLRC ^= (byte) (subFrame.getFrameNumber() & 0xFF);
                        clacLRC ^= (byte) ((subFrame.getLength() >> 8) & 0xFF);
                        clacLRC ^= (byte) (subFrame.getLength() & 0xFF);

                        if (subFrame.getData() != null) {
                            for (int j = 0; j < subFrame.getData().size(); j++) {
                                clacLRC = (byte) (clacLRC ^ subFrame.getData().get(j).byteValue());
                            }
                        }

                        if (clacLRC == lrc) {
                            if (isNeedSendStage) {
                                rc = RESULT_MORE_FRAMES;
                            } else {
                                Log2.error(TAG, "ETX 帧号错误，仍然SUCCESS");
                                if ((updateOpt & 0x01) == 1) {
                                    setSendFrameNumber((short) tempSendFrameNumber);
                                    Log2.error(TAG,"发\ufffd?帧号更新 = " + getSendFrameNumber());
                                }
                                if ((updateOpt & 0x02) == 2) {
                                    setReceiveFrameNumber((short) tempReceiveFrameNumber);
                                    Log2.error(TAG,"接收帧号更新 = " + getReceiveFrameNumber());
                                }
                                if (0x44 == type && firstFrame) {
                                    firstFrame = false;
                                    firstFrameNumber = (short)framNumber;
                                    Log2.error(TAG,"重置首帧  = " + firstFrameNumber);
                                }
                                rc = RESULT_OK;
                            }
                            Log2.debug("LRC", " - ETX LRC OK " + subFrame.getType() + " LRC = " + clacLRC);
                            Log2.error("LRC", "Clear Frame Queue");
                            frameQueue.clear();
                            commData.setType(subFrame.getType());
                            commData.setData(subFrame.getData());
                            commData.setFrameNumber(subFrame.getFrameNumber());
                            return rc;
                        } else {
                            Log2.error("LRC", " - ETX LRC FAIL " + subFrame.getType());
                            if (type == 0x4D) {
                                return ERR_IGNORE;
                            }
                            return ERR_LRC;
                        }
                    }
                }
            } else {
                // The type is valid but the packet is under eight bytes: message frames give
                // ERR_IGNORE and all others give ERR_LENGTH.
                if (type == 0x4D) {
                    Log2.error("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
                    return ERR_IGNORE;
                } else {
                    Log2.error("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
                    return rc = ERR_LENGTH;
                }
            }
        } else {
            rc = ERR_PROTOCOL;
        }

        return rc;
    }

    /**
     * The name LandiDownloader packs its Bluetooth frames with; see packBluetoothFrame.
     */
    public static Frame buildFrame(CommData commData) {
        return packBluetoothFrame(commData);
    }

    /**
     * Builds one ETX frame numbered with the current send counter and then advances the counter by
     * 8. It ignores protocol and blockSize and attaches no padding. An unknown type returns null
     * and leaves the counter unchanged.
     */
    public static Frame packBluetoothFrame(CommData commData) {
        Frame commFrame = null;
        short len = 0;
        byte commFrameType = commData.getType();
        Log2.debug(TAG, "PackBluetoothFrame--commFrameType=" + commFrameType);
        if (commFrameType == (byte) 0x44) {
            if (commData.getData() != null) {
                len = (short) commData.getData().size();
            }
            Log2.debug(TAG, "PackFrame DATA Length=" + len);
        } else if (commFrameType == (byte) 0x53) {
            Log2.debug(TAG, "PackFrame ShutDown");
        } else if (commFrameType == (byte) 0x43) {
            Log2.debug(TAG, "PackFrame Cancel");
        } else if (commFrameType == (byte) 0x41) {
            Log2.debug(TAG, "PackFrame Command");
        } else if (commFrameType == (byte) 0x4E) {
            Log2.debug(TAG, "PackFrame NAK");
        } else if (commFrameType == (byte) 0x50) {
            if (commData.getData() != null) {
                len = (short) commData.getData().size();
            }
            Log2.debug(TAG, "PackFrame Paramater Lenght=" + len);
        } else {
            return null;
        }

        // The LRC formula matches packFrames. len stays 0 except for data and parameter types, so
        // only those fold data bytes in.
        byte lrc = 0;
        lrc ^= commFrameType;
        lrc ^= (byte) ((getSendFrameNumber() >> 8) & 0xFF);
        lrc ^= (byte) (getSendFrameNumber() & 0xFF);
        lrc ^= (byte) ((len >> 8) & 0xFF);
        lrc ^= (byte) (len & 0xFF);

        for (int i = 0; i < len; i++) {
            lrc = (byte) (lrc ^ commData.getData().get(i).byteValue());
        }
        commFrame = new Frame();
        commFrame.setStx(STX);
        commFrame.setType(commFrameType);
        commFrame.setFrameNumber(getSendFrameNumber());
        if (commData.getData() != null) {
            commFrame.setLength((short) commData.getData().size());
        } else {
            commFrame.setLength((short) 0);
        }
        commFrame.setData(commData.getData());
        commFrame.setLrc(lrc);
        commFrame.setEnd(ETX);
        commFrame.setPadding(null);

        // The next number is the current one plus 8 modulo 65536 through the short cast: 16
        // becomes 24, and 65528 becomes (short) 65536, which is 0.
        short sendFrameNumber_this = (short) getSendFrameNumber();
        Log2.debug(TAG, "sendFrameNumber_this=" + (sendFrameNumber_this & 0xFFFF));
        short sendFrameNumber_next = (short) (sendFrameNumber_this + 8);
        Log2.debug(TAG, "sendFrameNumber_next=" + (sendFrameNumber_next & 0xFFFF));

        if (sendFrameNumber_next == 0) {
            setSendFrameNumber((short) 0);
        } else {
            setSendFrameNumber((short) sendFrameNumber_next);
        }

        return commFrame;
    }

    /**
     * Reads one frame into data and returns the number of bytes stored, header included. It
     * returns 0 when the first read gives under 6 bytes or the length is out of range, and -1 when
     * an IOException hits before any body byte was counted. On timeout or interruption it returns
     * the partial count. When the whole frame arrives in one read it returns that read's size,
     * which can be larger than the frame.
     */
    public static int readBluetoothMessage(InputStream input, byte[] data, int maxSize, int timeout) {
        long startTime = System.currentTimeMillis();

        int count = 0;
        byte[] buffer = new byte[maxSize];
        byte[] tempData;

        int len = 0;
        int tmpLen = 0;
        boolean isReadHead = false;
        boolean isMoveHead = false;

        int headLen = 0;
        int frameLength = 0;
        Log2.info(TAG, "bluetoothReadMsg read...");

        try {
            // After the header is read, maxSize means the body bytes still needed, so the loop
            // ends on timeout or once count reaches it.
            while ((System.currentTimeMillis() - startTime) < timeout && count < maxSize) {
                len = input.available();
                if (len != 0) {
                    if (!isMoveHead) {
                        // The first read takes whatever is available, up to maxSize bytes. It must
                        // deliver at least the six header bytes so the length field can be parsed.
                        headLen = input.read(buffer);
                        if (headLen < 6) {
                            Log2.info(TAG, "head length is less than 6");
                            return 0;
                        }
                        // The length is a signed big-endian short, so a high byte of 0x80 or more
                        // makes it negative and it is rejected. The full frame, length plus 8,
                        // must fit in data.
                        frameLength = (short) (buffer[4] << 8);
                        frameLength = frameLength | (buffer[5] & 0xFF);
                        Log2.info(TAG, "framHeadBuf--recv len=" + headLen + ",frameLength=" + frameLength);
                        if (frameLength < 0 || frameLength + FRAME_OVERHEAD > data.length) {
                            Log2.info(TAG, "frame length out of range: " + frameLength);
                            return 0;
                        }

                        // The header goes to offsets 0–5, and body bytes from later reads are
                        // placed after it.
                        System.arraycopy(buffer, 0, data, 0, 6);

                        // only the frame body plus LRC and ETX remain to be read
                        maxSize = frameLength + 2;
                        if (headLen > 6) {
                            // Example: a length of 10 needs 18 bytes. A first read of 18 or more
                            // copies the frame and returns. A first read of 12 copies those 12 and
                            // sets maxSize to the 6 still missing.
                            if (headLen >= frameLength + FRAME_OVERHEAD) {
                                Log2.info(TAG, "all frame in one read");
                                System.arraycopy(buffer, 0, data, 0, (frameLength + FRAME_OVERHEAD));
                                return headLen;
                            } else {
                                Log2.info(TAG, "the readed data len less than frameLength+8,continue read...");
                                System.arraycopy(buffer, 0, data, 0, headLen);
                                maxSize = frameLength + FRAME_OVERHEAD - headLen;
                                isReadHead = true;
                            }
                        }
                    }
                } else {
                    Thread.sleep(10);
                }

                // After the one header read, available() is sampled again for the body read below.
                // isMoveHead makes every later pass skip the header step.
                if (!isMoveHead) {
                    if (0 != len) {
                        len = input.available();
                        isMoveHead = true;
                    }
                }

                if (len != 0) {
                    // The read is capped at maxSize - count so it never goes past this frame's
                    // end. With maxSize 6, count 4 and 5 bytes available, only 2 are read.
                    if (len >= 0 && len + count <= maxSize) {
                        tempData = new byte[len];
                    } else {
                        tempData = new byte[maxSize - count];
                    }

                    tmpLen = input.read(tempData);
                    Log2.info(TAG, "input.read() success,len=" + tmpLen);
                    if (tmpLen != 0) {
                        if (!isReadHead) {
                            // The destination offset is the header bytes already stored plus
                            // count: 6 when the first read was exactly the header, and headLen
                            // when it already held part of the body.
                            System.arraycopy(tempData, 0, data, (count + 6), tmpLen);
                        } else {
                            System.arraycopy(tempData, 0, data, (count + headLen), tmpLen);
                        }
                        count += tmpLen;
                    }
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException e1) {
            // When some body bytes were counted, the exception is logged and the partial count is
            // returned below. An InterruptedException does the same.
            e1.printStackTrace();
            if (count == 0) {
                return -1;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log2.info(TAG, "receive length:" + count + headLen);
        // The result adds the header bytes to the body bytes read in the loop.
        count = count + headLen;

        return count;
    }

    /**
     * Reads until one full frame is parsed and returns its type, data and number. It throws
     * FrameException with an ERR_ code for a bad STX, type, length (over 2048 or negative), LRC or
     * ETX, and TimeoutException when timeout milliseconds pass without a complete frame. The
     * number is not checked against the counters.
     */
    public static CommData readFrame(InputStream input, long timeout) throws FrameException, TimeoutException, IOException {
        ArrayList<Byte> dataList = new ArrayList<Byte>();
        FrameState state = FrameState.STX;

        int i = 0;
        Frame frame = new Frame();
        byte lrc = 0;
        int frameNumber = 0;
        short length = 0;

        long startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime) <= timeout) {

            // A new buffer is allocated on each pass, but state, lrc and dataList carry over, so a
            // frame split across reads resumes where it stopped. Each readBluetoothMessage call
            // gets the full timeout, so one pass can use the whole budget.
            byte[] buf = new byte[65543];
            int count = readBluetoothMessage(input, buf, 65543, (int) timeout);

            i = 0;
            Log2.debug(TAG, "receive data");
            // A count of 0 or -1 skips parsing and retries until the outer timeout. When ETX is
            // reached, any bytes after it in buf are discarded.
            while (count > 0) {
                switch (state) {
                    case STX:
                        Log2.debug(TAG, "STX");
                        if (buf[i] != STX) {
                            FrameException e = new FrameException("STX is wrong!");
                            e.setErrorCode(ERR_STX);
                            throw e;
                        }
                        frame.setStx((byte) buf[i]);
                        state = FrameState.FRAMETYPE;
                        break;
                    case FRAMETYPE:
                        Log2.debug(TAG, "FRAMETYPE");
                        if (buf[i] != 0x50 && buf[i] != 0x53 && buf[i] != 0x41 && buf[i] != 0x4E && buf[i] != 0x4D && buf[i] != 0x44 && buf[i] != 0x43) {
                            FrameException e = new FrameException("FrameType is wrong!");
                            e.setErrorCode(ERR_TYPE);
                            throw e;
                        }
                        Log2.debug(TAG, "FRAMETYPE=" + buf[i]);
                        // The type is the first byte folded into lrc, because STX is not part of
                        // the LRC.
                        lrc ^= buf[i];
                        frame.setType(buf[i]);
                        state = FrameState.FRAMENUMBER_HI;
                        break;
                    case FRAMENUMBER_HI:
                        Log2.debug(TAG, "FRAMENUMBER_HI");

                        lrc = (byte) (lrc ^ buf[i]);
                        // The mask removes the sign extension of a high byte of 0x80 or more.
                        frameNumber = (buf[i] << 8) & 0xFF00;
                        state = FrameState.FRAMENUMBER_LO;
                        break;
                    case FRAMENUMBER_LO:
                        Log2.debug(TAG, "FRAMENUMBER_LO");

                        frameNumber = frameNumber | ((buf[i]) & 0xFF);
                        // The frame number is kept as an unsigned 16-bit value, so numbers with
                        // the top bit set are accepted.
                        Log2.debug(TAG, "RcvFrameNumber=" + frameNumber);
                        lrc ^= buf[i];
                        frame.setFrameNumber(frameNumber);
                        state = FrameState.FRAMELENGTH_HI;
                        break;
                    case FRAMELENGTH_HI:
                        Log2.debug(TAG, "FRAMELENGTH_HI");

                        lrc = (byte) (lrc ^ buf[i]);
                        // The high byte is kept signed, so a high bit makes the length negative
                        // and the check below rejects it. Valid lengths run from 0 to 2048.
                        length = (short) (buf[i] << 8);
                        state = FrameState.FRAMELENGTH_LO;
                        break;
                    case FRAMELENGTH_LO:
                        Log2.debug(TAG, "FRAMELENGTH_LO");

                        length = (short) ((length) | ((buf[i]) & 0xFF));
                        if (length < 0 || length > 2048) {
                            FrameException e = new FrameException("FrameLength is wrong!");
                            e.setErrorCode(ERR_LENGTH);
                            throw e;
                        }
                        Log2.debug(TAG, "frameLength=" + length);
                        lrc ^= buf[i];
                        frame.setLength(length);
                        state = FrameState.FRAMEDATA;
                        break;
                    case FRAMEDATA:
                        // Bytes are added until dataList holds length bytes. For length 3, the
                        // third byte switches the state to FRAMELRC and i moves on. For length 0,
                        // the byte after the length field adds nothing and switches to FRAMELRC,
                        // and the check below keeps i on it so it is read as the LRC.
                        if (dataList.size() < length) {
                            lrc ^= buf[i];
                            dataList.add(buf[i]);
                        }

                        if (dataList.size() == length) {
                            Log2.debug(TAG, "FRAMEDATA");
                            frame.setData(dataList);
                            state = FrameState.FRAMELRC;
                        }
                        break;
                    case FRAMELRC:
                        Log2.debug(TAG, "FRAMELRC");

                        byte receivedLRC = buf[i];
                        Log2.error(TAG, "offset:" + i);
                        // lrc already holds the XOR of the type through the last data byte, so the
                        // received byte is compared directly.
                        if (lrc != receivedLRC) {
                            FrameException e = new FrameException("FrameLRC is wrong! calcLRC:" + lrc + " compareLRC:" + receivedLRC);
                            e.setErrorCode(ERR_LRC);
                            throw e;
                        }
                        frame.setLrc(receivedLRC);
                        state = FrameState.FRAMEETX;
                        break;
                    case FRAMEETX:
                        Log2.debug(TAG, "FRAMEETX");
                        if (buf[i] != ETX) {
                            FrameException e = new FrameException("ETX is wrong!");
                            e.setErrorCode(ERR_ETX);
                            throw e;
                        }
                        frame.setEnd((byte) buf[i]);
                        CommData commData = new CommData(frame.getType(), frame.getData());
                        commData.setFrameNumber(frame.getFrameNumber());
                        return commData;
                }

                if (state == FrameState.FRAMELRC && length == 0) {
                    // empty frame: the current byte is the LRC, so do not advance
                } else {
                    count--;
                    i++;
                }
            }
        }
        Log2.debug(TAG, "Timeout");
        throw new TimeoutException("Unpack frame timeout");
    }

    /**
     * Encodes each byte as 11 bits starting at offset 11k: a 0 start bit, 8 data bits least
     * significant first, an even-parity bit and a 1 stop bit. 0x03 gives 0 1 1 0 0 0 0 0 0 0 1,
     * with parity 0 because it has two ones. The stop bit is always set, so length() of the result
     * is 11 times the byte count, and an empty list gives an empty set.
     */
    public static BitSet bytesToBitSet(List<Byte> bytes) {
        BitSet bits = new BitSet();
        Byte item = (byte) 0;
        int number = 0;
        int offset = 0;

        for (int i = 0; i < bytes.size(); i++) {
            item = bytes.get(i);
            number = 0;

            bits.set(offset, false); // Set start bit
            // Set data bits
            for (int j = 0; j < 8; j++) {
                offset++;
                // Set data bit
                if ((item & (1 << j)) != 0) {
                    bits.set(offset, true);
                    number++;
                } else {
                    bits.set(offset, false);
                }
            }

            offset++;

            if (number % 2 == 0) {
                bits.set(offset, false);          // Parity bit (even parity is used)
            } else {
                bits.set(offset, true);
            }

            offset++;
            bits.set(offset, true);           // Set stop bit
            offset++;
        }

        return bits;
    }

    /**
     * Decodes an int array of 0/1 values in 11-bit groups and appends one byte per group to bytes.
     * It returns 0 or an ERR_BIT_ code. The array must hold at least the whole groups covered by
     * bitslen.
     */
    public static int bitsToBytes(int[] bits, int bitslen, List<Byte> bytes) {
        int[] bitFrame = new int[11];
        int error = 0;
        int stop = 0;
        int num = 0;

        /*add cut off*/
        if (bitslen % 11 != 0) {
            int cutOffBitNum = bitslen % 11;
            stop = bitslen - cutOffBitNum;
        } else {
            stop = bitslen;
        }

        if (stop == 0 || (stop % 11 != 0)) {
            error = ERR_BIT_LENGTH;
            return error;
        }


        int i;
        for (i = 0; i < stop; i = i + 11) {

            // If bitslen exceeds the array size, this copy throws ArrayIndexOutOfBoundsException.
            System.arraycopy(bits, i, bitFrame, 0, 11);

            byte data = 0x00;

            for (int j = 0; j < bitFrame.length; j++) {
                if (j == 0 && bitFrame[j] != 0) {
                    error = ERR_BIT_START;
                    break;
                }
                if (j == 9) {
                    // both parity conditions are required at once, so this never fails
                    if (((num % 2) == 0) && (bitFrame[j] != 0) && ((num % 2) == 1) && (bitFrame[j] != 1)) {
                        error = ERR_BIT_PARITY;
                        break;
                    }
                } else {
                    if (j == 10 && bitFrame[j] != 1) {
                        error = ERR_BIT_STOP;
                        break;
                    }
                    // 填写data
                    if (bitFrame[j] == 1) {
                        num++;
                        // Positions 1 to 8 become data bits 0 to 7. For the stop bit at position
                        // 10, 1 << 9 lies outside the byte, and the compound assignment's
                        // narrowing cast drops it, so data is unchanged.
                        data |= (1 << (j - 1));
                    }
                }
            }

            // The first failing group stops decoding, and bytes from earlier groups stay in the
            // list.
            if (error != 0) {
                break;
            }
            bytes.add(Byte.valueOf(data));
        }

        if(error != 0)
            Log2.error("FRAMEUTIL","BIT2FRAME FAILED:" + error +" " + i);

        // i is the bit offset of the failing group. Groups at 0, 11, 22, 33 and 44 are under 50,
        // so a failure in any of the first five bytes reports ERR_IGNORED. A bad stop bit in the
        // second byte (i = 11) gives ERR_IGNORED, while one in the sixth byte (i = 55) keeps
        // ERR_BIT_STOP.
        if(error != 0 && i < 50) {
            error = ERR_IGNORED;
        }

        return error;
    }


    /**
     * Decodes a string of '0' and '1' characters the same way, with no ERR_IGNORED conversion. The
     * whole string is checked before decoding, so ERR_BIT_CHAR leaves bytes untouched.
     */
    public static int bitStringToBytes(String bits, List<Byte> bytes) {
        int error = 0;
        int num = 0;

        BitSet bitsFrame = null;
        BitSet bitsAll = new BitSet();

        // The same truncation applies: a 23-character string keeps 22 characters.
        if (bits.length() % 11 != 0) {
            int cutOffBitNum = bits.length() % 11;
            bits = bits.substring(0, bits.length() - cutOffBitNum);
        }

        if (bits.length() == 0 || (bits.length() % 11 != 0)) {
            error = ERR_BIT_LENGTH;
            return error;
        }

        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1')
                bitsAll.set(i, true);
            else if (bits.charAt(i) == '0')
                bitsAll.set(i, false);
            else    // 不是1也不是0
            {
                error = ERR_BIT_CHAR;
                return error;
            }
        }
        for (int i = 0; i < bits.length(); i = i + 11) {
            // BitSet.get(from, to) returns a new 11-bit set indexed from 0. Its length() is one
            // past the highest set bit, so when the stop bit is set the inner loop covers all 11
            // positions.
            bitsFrame = bitsAll.get(i, i + 11);
            byte data = 0x00;
            for (int j = 0; j < bitsFrame.length(); j++) {
                if (j == 0 && bitsFrame.get(j)) {
                    error = ERR_BIT_START;
                    break;
                }
                if (j == 9) {
                    // both parity conditions are required at once, so this never fails
                    if (((num % 2) == 0) && bitsFrame.get(j) && ((num % 2) == 1) && !bitsFrame.get(j)) {
                        error = ERR_BIT_PARITY;
                        break;
                    }
                } else {
                    if (j == 10 && !bitsFrame.get(j)) {
                        error = ERR_BIT_STOP;
                        break;
                    }
                    // 填写data
                    if (bitsFrame.get(j)) {
                        num++;
                        // As in bitsToBytes, the stop bit's 1 << 9 is cut off by the narrowing
                        // cast and leaves data unchanged.
                        data |= (1 << (j - 1));
                    }
                }
            }

            if (error != 0) {
                break;
            }
            bytes.add(Byte.valueOf(data));
            bitsFrame.clear();
        }

        return error;
    }

}
