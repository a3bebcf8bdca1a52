/*
 * Reads raw bytes from a serial input stream on a background thread. run polls available(), reads
 * up to 1024 bytes, queues a copy of them in list for DataManagerThread, and posts them to
 * LogManager as a RecvMessage in hex or text form depending on BaseContent.bHexData. The stream is
 * a static field, so getInstance(InputStream) has to set it before the thread starts; close()
 * closes it and interrupts the loop.
 */
package com.garnotia.serialtool.comn;

import android.os.SystemClock;
import android.serialport.SerialPort;
import android.util.Log;

import com.garnotia.myutils.LogPlus;
import com.garnotia.serialtool.activity.base.BaseContent;
import com.garnotia.serialtool.comn.message.LogManager;
import com.garnotia.serialtool.comn.message.RecvMessage;
import com.garnotia.serialtool.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 读取线程
 */

public class SerialReadThread extends Thread {

	private static final String TAG = "SerialReadThread";
	private static BufferedInputStream mInputStream;
	private static volatile SerialReadThread instance = null;
	private String command;

	public SerialReadThread(InputStream in) {
		mInputStream = new BufferedInputStream(in);
	}

	/**
	 * The instance is created first and the static stream is then replaced by a buffered wrapper
	 * around in, so the loop in run reads from in.
	 */
	public static SerialReadThread getInstance(InputStream in) {
		if (instance == null) {
			synchronized (SerialReadThread.class) {
				if (instance == null) {
					instance = new SerialReadThread(mInputStream);
					mInputStream = new BufferedInputStream(in);
				}
			}
		}
		return instance;
	}

	/**
	 * Returns the existing instance; DataManagerThread uses this accessor to reach the same queue.
	 */
	public static SerialReadThread getInstance() {
		if (instance == null) {
			synchronized (SerialReadThread.class) {
				if (instance == null) {
					instance = new SerialReadThread(mInputStream);
				}
			}
		}
		return instance;
	}


	/**
	 * Filled here and drained by DataManagerThread; the concurrent queue lets the two threads
	 * share it without locks.
	 */
	public Queue<byte[]> list = new ConcurrentLinkedQueue<>();
	/**
	 * Running total of bytes read, unlike DataManagerThread's count of chunks.
	 */
	public AtomicInteger count = new AtomicInteger(0);

	@Override
	public void run() {
		LogPlus.e("开始读线程");

		byte[] buffer = new byte[1024];

		// Runs until interrupted, which close() triggers; an IOException is logged and polling
		// continues.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				int availableLen = mInputStream.available();
				if (availableLen > 0) {
					// Zeroing clears bytes left over from a longer previous read.
					for (int i = 0, len = buffer.length; i < len; i++) {
						buffer[i] = 0;
					}
					// read may return fewer bytes than available() reported, so readLen is what
					// gets queued and hex-converted.
					int readLen = mInputStream.read(buffer);
					Log.e("onDataReceive", "可读取的数据长度：" + availableLen + "   " + "已读取的数据长度：" + readLen);
					System.out.println(new Date() + "真实收到的数据为：-----" + command);

					Log.d("peng", "received" + command);

					if (readLen > 0) {
						onDataReceive(buffer, readLen);

						if (BaseContent.bHexData) {
							command = ByteUtil.bytes2HexStr(buffer, 0, readLen);
							postCommand(command);

						} else {
							command = ByteUtil.bytetoString(buffer);
							postCommand(command);

						}


					}

					SystemClock.sleep(1);
				} else {
					SystemClock.sleep(1);
				}
			} catch (IOException e) {
				LogPlus.e("读取数据失败", e);
			}
		}
		LogPlus.e("结束读进程");
	}


	private void postCommand(String command) {
		RecvMessage msg = new RecvMessage(command);
		LogManager.instance().post(msg);
	}

	private void onDataReceive(byte[] buffer, int readLen) {
		count.getAndAdd(readLen);
		// copyOf trims to readLen, so the queued array holds just this read, e.g. 5 bytes rather
		// than 1024.
		list.add(Arrays.copyOf(buffer, readLen));
		Log.e("onDataReceive", "接收的总字节数：" + count + "   " + "这一次接收的字节数：" + readLen);

		Log.d("peng", "received" + bytes2hex03(buffer));

	}

	static SerialPort serialPort;

	/**
	 * 关闭IO流
	 */
	public void close() {
		try {
			mInputStream.close();
		} catch (IOException e) {
			LogPlus.e("异常", e);
		} finally {
			/** 中断方法内部释放 **/
			super.interrupt();
		}
	}

	/**
	 * 将byte数组转换成16进制字符串并输出
	 * 
	 * @param b
	 * @return
	 */
	private String printHexString(byte[] b) {
		// Uppercase hex with three spaces between bytes, e.g. {0x0A, 0xFF} gives "0A   FF"; trim
		// drops the trailing spaces.
		StringBuffer sbf = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			sbf.append(hex.toUpperCase() + "   ");
		}
		return sbf.toString().trim();
	}

	/**
	 * Lowercase hex with no separators, e.g. {0x0A, 0xFF} gives "0aff".
	 */
	public static String bytes2hex02(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		String tmp;
		for (byte b : bytes) {
			// 将每个字节与0xFF进行与运算，然后转化为10进制，然后借助于Integer再转化为16进制
			tmp = Integer.toHexString(0xFF & b);
			if (tmp.length() == 1) {
				tmp = "0" + tmp; // 每个字节8为，转为16进制标志，2个16进制位
			}
			sb.append(tmp);
		}
		return sb.toString();
	}

	/**
	 * Looks up each nibble in the table; the & 0x0f discards sign extension, e.g. (byte)0xF0 >> 4
	 * is -1, masked to 15, giving 'f' and then '0'.
	 */
	public static String bytes2hex03(byte[] bytes) {
		final String HEX = "0123456789abcdef";
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// 取出这个字节的高4位，然后与0x0f与运算，得到一个0-15之间的数据，通过HEX.charAt(0-15)即为16进制数
			sb.append(HEX.charAt((b >> 4) & 0x0f));
			// 取出这个字节的低位，然后与0x0f与运算，得到一个0-15之间的数据，通过HEX.charAt(0-15)即为16进制数
			sb.append(HEX.charAt(b & 0x0f));
		}
		return sb.toString();
	}
}
