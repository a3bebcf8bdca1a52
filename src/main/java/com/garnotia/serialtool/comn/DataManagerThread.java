/*
 * Parses the serial byte stream into frames and records it. Run on its own thread, it polls the
 * byte chunks SerialReadThread queues, posts each chunk as a hex RecvMessage, appends the hex to
 * OriData/data.txt and feeds the raw bytes to updateReceivedData. That method cuts them into
 * pieces of at most six bytes for manageData, which uses seekFrameHead to find the 0xAA 0xAA
 * header, the capture methods to append bytes to mRecvBuffer at mAtomWriteIndex, and aFrameDispose
 * to copy out, check and reset once a frame is complete. The parser state lives in fields kept
 * between calls, so one frame may span many chunks.
 */
package com.garnotia.serialtool.comn;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.garnotia.serialtool.comn.message.LogManager;
import com.garnotia.serialtool.comn.message.RecvMessage;
import com.garnotia.serialtool.util.ByteUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicInteger;

public class DataManagerThread extends Thread {

    /**
     * Counts chunks taken off the queue in run, not bytes.
     */
    public AtomicInteger count = new AtomicInteger(0);

    /**
     * The same queue object the read thread fills, reached at construction through the no-argument
     * singleton accessor.
     */
    private SerialReadThread serialReadThread = SerialReadThread.getInstance();

    private static volatile DataManagerThread instance = null;

    /**
     * Double-checked lazy singleton; the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static DataManagerThread getInstance() {
        if (instance == null) {
            synchronized (DataManagerThread.class) {
                if (instance == null) {
                    instance = new DataManagerThread();
                }
            }
        }
        return instance;
    }

    /**
     * 下位机数据存入文件夹 每次测试将自动创建
     */
    public static String rootOriPath = Environment.getExternalStorageDirectory().getPath() + "/OriData";


    private File file;
    FileOutputStream fileOutputStream;
    BufferedWriter bufferedWriter;

    @Override
    public void run() {
        super.run();

        {
            //串口数据测试用
            file = new File(rootOriPath + "/" + "data.txt");
            //创建本地文件
            createDirectory(rootOriPath);
            try {
                file.createNewFile();
                // createNewFile leaves an existing file alone, but the stream is opened without
                // append, so each run starts data.txt empty.
                fileOutputStream = new FileOutputStream(file);
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


        // poll never blocks, so an empty queue is handled by sleeping 1 ms before polling again;
        // the loop has no exit.
        while (true) {
            byte[] temp = serialReadThread.list.poll();
            if (temp != null) {
                count.addAndGet(1);
                // The hex text goes to the UI message and the file, while the parser below gets
                // the raw bytes.
                String str = ByteUtil.bytes2HexStr(temp);
                LogManager.instance().post(new RecvMessage(str));
                writeToOri(str);
                updateReceivedData(temp);
                Log.e("DataManager", str);
            } else {
                SystemClock.sleep(1);
            }
        }
    }

    /**
     * @return 写入原始数据到 data.txt
     */
    public boolean writeToOri(String str) {
        // Writes the string with no separator and flushes at once, so consecutive chunks run
        // together, e.g. "AAAA" then "0102" become "AAAA0102"; returns false on IOException.
        try {
            bufferedWriter.write(str);
            bufferedWriter.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    //缓冲数组的大小
    public final int mBufferLen = 300;
    //接收缓冲区
    public byte[] mRecvBuffer = new byte[mBufferLen];
    //写入索引
    public AtomicInteger mAtomWriteIndex = new AtomicInteger(0);

    //当前帧的长度
    public int mCurFrameDataLen = 0;

    //帧头存在
    public boolean mHaveFrameHead = false;


    /**
     * 根据filePath创建文件夹
     *
     * @param fileDirectory 要创建文件夹的文件路径
     */
    public static void createDirectory(String fileDirectory) {
        // mkdirs also creates missing parents; nothing happens if the path already exists.
        File file = new File(fileDirectory);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Produces two uppercase hex digits per byte with no separator, e.g. {0x0A, 0xFF} gives
     * "0AFF"; the & 0xff keeps negative bytes from turning into "ffffffff".
     */
    public void logHexString(byte[] src) { // byte[]->hexString
        StringBuffer stringBuilder = new StringBuffer(src.length);
        for (int i = 0; i < src.length; i++) {
            String hv = Integer.toHexString(src[i] & 0xff);
            // toHexString gives one digit for values under 0x10, so a leading 0 pads it.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv.toUpperCase());
        }
        Log.e("DataManagerProtocol", "Protocol : " + stringBuilder.toString());


    }


    /**
     * Holds this object's lock for the whole split, so the pieces of one chunk reach manageData in
     * order and the shared parser state is not interleaved.
     */
    public void updateReceivedData(byte[] buffer) {
        synchronized (this) {
            if (buffer.length <= 6) {
                //直接按正常帧结构处理
                manageData(buffer);

            } else {
                // Example with 14 bytes: i runs 0 to 2; i=0 and i=1 pass bytes 0-5 and 6-11, i=2
                // fails the bound (18 > 14) and passes the last 14 % 6 = 2 bytes from index 12.
                // With 12 bytes the last pass builds an empty array, which manageData ignores.
                for (int i = 0; i <= buffer.length / 6; i++) {
                    if (i * 6 + 6 > buffer.length) {
                        byte[] temp = new byte[buffer.length % 6];
                        System.arraycopy(buffer, buffer.length - buffer.length % 6, temp, 0, buffer.length % 6);
                        manageData(temp);
                    } else {
                        byte[] temp = new byte[]{buffer[i * 6], buffer[i * 6 + 1], buffer[i * 6 + 2],
                                buffer[i * 6 + 3], buffer[i * 6 + 4], buffer[i * 6 + 5]};
                        manageData(temp);
                    }
                }
            }
        }

    }

    /**
     * Assembles frames laid out as a 0xAA 0xAA header, a length byte at index 10, and that length
     * plus 17 bytes in total ending in 0x55 0x55. Without a header the piece goes to
     * seekFrameHead. With a header and at least 11 bytes buffered, the frame length is known and
     * the piece is appended up to it, with aFrameDispose called on reaching it. With fewer than 11
     * buffered, the piece is split so byte 10 lands first. A length byte of 0 hands the buffer to
     * aFrameDispose, which resets the state.
     */
    public void manageData(byte[] buffer) {

        // Empty pieces, such as the zero-length tail built in updateReceivedData, stop here.
        if (buffer == null || buffer.length <= 0) {
            return;
        }
        //不存在帧头
        if (!mHaveFrameHead) {
            //寻找帧头
            seekFrameHead(buffer);
        }

        //存在帧头
        else {

            //判断是否接收到数据长度区 ,小于长度区返回一定都小于长度，长度区包括了长度
            if (mAtomWriteIndex.get() >= 11) {

                //获取到帧长，并且帧长不为0，数据区域存在(0XAAAA 设备地址 命令字 数据长度 数据区 校验 结束帧 完整帧才会进来)
                if ((mRecvBuffer[10] & 0xFF) > 0) {

                    //整个帧的长度
                    mCurFrameDataLen = ((mRecvBuffer[10] & 0xFF) + 17);

                    //累加后如果比帧长度大，说明有粘包
                    if ((mAtomWriteIndex.get() + buffer.length) > mCurFrameDataLen) {

                        // Example: length byte 3 gives a 20-byte frame; with 16 bytes buffered and
                        // a 6-byte piece, needWriteLen is 4, captureByteFront(3) copies bytes 0-3
                        // to finish the frame, and bytes 4-5 go to seekFrameHead as the possible
                        // start of the next one.
                        int needWriteLen = mCurFrameDataLen - mAtomWriteIndex.get();

                        //返回已经抓取好的字节,填满整个数据
                        captureByteFront(needWriteLen - 1, buffer);

                        //解析完整的数据帧
                        aFrameDispose();

                        // Leftover bytes are scanned only after aFrameDispose has reset the write
                        // index, so they start a fresh header search.
                        if (buffer.length - needWriteLen > 0) {

                            //准备剩下来的数据
                            byte[] lastBuffer = new byte[buffer.length - needWriteLen];

                            //拷贝剩下的数据
                            System.arraycopy(buffer, needWriteLen, lastBuffer, 0, buffer.length - needWriteLen);

                            //拷贝剩下的数据进行查找帧头
                            seekFrameHead(lastBuffer);
                        }
                    }
                    //累加后如果与帧长度相等，说明一次解析完成
                    else if ((mAtomWriteIndex.get() + buffer.length) == mCurFrameDataLen) {

                        //解析
                        captureByteFront(buffer.length - 1, buffer);

                        //解析完整的数据帧
                        aFrameDispose();
                    }

                    //累加后如果比帧长度小，说明一次没有解析完，需要manageData，继续接收数据
                    else {
                        //解析
                        captureByteFront(buffer.length - 1, buffer);
                    }
                } else {
                    //解析完整的数据帧,进入此条件，说明解析错误
                    aFrameDispose();
                }
            }

            //如果小于11位，并累加后大于 11  走本分支
            else if (((mAtomWriteIndex.get() + buffer.length) > 11)) {

                //如果小于长度区，追加接收数据后超过长度区，先填满长度区,再抓取一遍进行解析数据长度区
                int fillLen = mAtomWriteIndex.get() + buffer.length - 11;

                //剩余长度
                int haveLen = buffer.length - fillLen;
                // haveLen is the number of bytes still needed to fill index 10; e.g. 8 bytes
                // buffered and a 6-byte piece give fillLen 3 and haveLen 3, so bytes 0-2 complete
                // the first 11 and bytes 3-5 remain.
                if (haveLen > 0) {

                    // captureByteFront copies srcBegin + 1 bytes from the start of the piece,
                    // hence haveLen - 1.
                    captureByteFront(haveLen - 1, buffer);

                    // Only after that copy does mRecvBuffer[10] hold this frame's length byte.
                    if ((mRecvBuffer[10] & 0xFF) > 0) {
                        //整个帧的长度
                        mCurFrameDataLen = ((mRecvBuffer[10] & 0xFF) + 17);

                        //累加后如果比帧长度大，说明有粘包
                        if ((mAtomWriteIndex.get() + buffer.length - haveLen) > mCurFrameDataLen) {

                            //长度回溯，找到分包里面的前面粘到后边来的数据，然后删除
                            int startLen = (mAtomWriteIndex.get() + (buffer.length - haveLen) - mCurFrameDataLen);
                            /** 然后进行拷贝 **/
                            //后面的数据追加追加
                            captureByteCenter(haveLen, buffer.length - startLen, buffer);

                            //返回已经抓取好的字节,填满整个数据
                            captureByteFront(mCurFrameDataLen - mAtomWriteIndex.get() - 1, buffer);

                            //解析完整的数据帧
                            aFrameDispose();

                            // Bytes from startLen on are treated as the possible start of another
                            // frame.
                            if (buffer.length - startLen > 0) {

                                //准备剩下来的数据
                                byte[] lastBuffer = new byte[buffer.length - startLen];

                                //拷贝剩下的数据
                                System.arraycopy(buffer, startLen, lastBuffer, 0, buffer.length - startLen);

                                //拷贝剩下的数据进行查找帧头
                                seekFrameHead(lastBuffer);
                            }
                        }
                        //累加后如果与帧长度相等，说明一次解析完成
                        else if ((mAtomWriteIndex.get() + buffer.length) == mCurFrameDataLen) {

                            //解析
                            captureByteRear(haveLen, buffer);

                            //解析完整的数据帧
                            aFrameDispose();
                        }

                        //累加后如果比帧长度小，继续接收数据
                        else {
                            //解析
                            captureByteRear(haveLen, buffer);
                        }
                    } else {
                        //解析完整的数据帧,进入此条件，说明解析错误
                        aFrameDispose();
                    }
                }
                else{

                    // The whole piece is appended unchanged.
                    captureByteFront(buffer.length - 1, buffer);

                }
            }
            else {
                //开始进行数据拷贝，追加数据
                captureByteFront(buffer.length - 1, buffer);
            }
        }
    }

    /**
     * 横跨中头抓取缓冲区字节，扔掉前面的数据，头与前面已经缓冲好的字节数据合并
     *
     * @param srcBegin
     * @param buffer
     */
    private void captureByteRear(int srcBegin, byte[] buffer) {
        //返回之前的值，已经增加后面的值，如果中途有修改，则会出错
        int startPos = mAtomWriteIndex.getAndAdd(buffer.length - srcBegin);
        //buffer 数组中开始拷贝的位置，mRecvBuffer 目的数组的起始位置，长度
        System.arraycopy(buffer, srcBegin, mRecvBuffer, startPos, buffer.length - srcBegin);
    }

    /**
     * 从头抓取缓冲区字节，从0到srcBegin进行抓取
     *
     * @param srcBegin
     * @param buffer
     */
    public void captureByteFront(int srcBegin, byte[] buffer) {
        //返回之前的值，已经增加后面的值，如果中途有修改，则会出错
        int startPos = mAtomWriteIndex.getAndAdd(srcBegin + 1);
        //buffer 数组中开始拷贝的位置，mRecvBuffer 目的数组的起始位置，长度
        System.arraycopy(buffer, 0, mRecvBuffer, startPos, srcBegin + 1);
    }

    /**
     * 从中间抓取缓冲区字节
     *
     * @param srcBegin
     * @param srcEnd
     * @param buffer
     */
    public void captureByteCenter(int srcBegin, int srcEnd, byte[] buffer) {
        //最后一段值
        int startPos = mAtomWriteIndex.getAndAdd(srcEnd - srcBegin);
        //buffer 数组中开始拷贝的位置，mRecvBuffer 目的数组的起始位置，长度
        System.arraycopy(buffer, srcBegin, mRecvBuffer, startPos, srcEnd - srcBegin);
    }


    /**
     * 寻找帧头用
     *
     * @param buffer
     */
    private void seekFrameHead(byte[] buffer) {
        int i;
        int start_i = -1;
        // The scan depends on how much is already buffered: 0 means no header byte is held, 1
        // means a lone 0xAA ended the previous piece.
        int nWriteIndex = mAtomWriteIndex.get();
        //记录未被使用的缓冲区索引
        for (i = 0; i < buffer.length; i++) {
            //如果大于起始位置，说明包头不完整或者没有,直接对包进行处理
            if (nWriteIndex == 0) {
                if (buffer[i] == (byte) 0xAA) {
                    //帧头的头 与 上一个缓冲区的帧头尾部 组成帧头
                    if ((i == 0) && (mAtomWriteIndex.get() > 0) && (mRecvBuffer[mAtomWriteIndex.get() - 1] == (byte) 0xAA) || (i < buffer.length - 1) && (buffer[i + 1] == (byte) 0xAA)) {
                        mHaveFrameHead = true;
                        start_i = i;
                        break;
                    } else if ((buffer.length == 1) && (buffer[i] == (byte) 0xAA)) {
                        // A one-byte piece of 0xAA is buffered without setting mHaveFrameHead, so
                        // the next piece is checked by the nWriteIndex == 1 branch.
                        start_i = 0;
                        break;
                    } else if (i == buffer.length - 1) {
                        // A final 0xAA is likewise kept as a possible first half of a header split
                        // across pieces.
                        start_i = buffer.length - 1;
                        break;
                    }
                }
            }
            //如果上一帧缓缓存了1个，并且当前的也是0xAA与之前的组成帧头
            else if (nWriteIndex == 1) {
                // The buffered 0xAA and this leading 0xAA form the header, so the whole piece is
                // appended from index 0.
                if (buffer[0] == (byte) 0xAA) {
                    mHaveFrameHead = true;
                    start_i = 0;
                    break;
                } else {
                    // Otherwise the lone buffered 0xAA is dropped and the scan goes on from the
                    // next byte with an empty buffer.
                    mAtomWriteIndex.set(0);
                    nWriteIndex = 0;
                }

            } else {
                Log.e("write", "write: " + nWriteIndex + "  mAtomWriteIndex: " + mAtomWriteIndex.get());
            }

        }
        // start_i stays -1 when no 0xAA was found, and then the piece is discarded.
        if (start_i >= 0) {
            captureByteRear(start_i, buffer);
        }
    }


    /**
     * 一帧的数据处理，解析
     */
    public void aFrameDispose() {
        // Copies out the buffered bytes and clears the state before checking them, so the next
        // byte starts a fresh header search whatever the result.
        int nWriteIndex = mAtomWriteIndex.get();
        //帧整个长度数据复制到另外一个数组，以免数据被覆盖
        byte[] dataBuffer = new byte[nWriteIndex];
        //拷贝出来帧数据
        System.arraycopy(mRecvBuffer, 0, dataBuffer, 0, nWriteIndex);
        //清除标志位，准备接收下一帧
        mAtomWriteIndex.set(0);
        mHaveFrameHead = false;
        mCurFrameDataLen = 0;

        // A frame is accepted only if it is longer than 17 bytes, starts with 0xAA 0xAA and ends
        // with 0x55 0x55; anything else is logged in hex as a failed capture.
        if (dataBuffer.length > 17 && dataBuffer[0] == (byte) 0xAA && dataBuffer[1] == (byte) 0xAA && dataBuffer[dataBuffer.length - 1] == (byte) 0x55 && dataBuffer[dataBuffer.length - 2] == (byte) 0x55) {


        } else {
            logHexString(dataBuffer);
            Log.e("DataManager截取失败", "截取失败截取失败截取失败截取失败截取失败");
        }
    }
}
