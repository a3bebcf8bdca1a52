/*
 * Activity that opens the serial port named by the launching intent, then starts a reader thread
 * on the port's input stream and a data-handling thread. A checkbox copies its state into the
 * shared static flag BaseContent.bHexData, which switches received data to hex. The port lives in
 * a static field of SerialReadThread and is used by both the reader and this activity. onDestroy
 * closes the reader and then the port, but only when a reader was started.
 */
package com.garnotia.serialtool.comn;

import android.app.Activity;
import android.os.Bundle;
import android.serialport.SerialPort;
import android.widget.CheckBox;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.garnotia.myutils.LogPlus;
import com.garnotia.serialtool.activity.R;
import com.garnotia.serialtool.activity.base.BaseContent;

import java.io.File;
import java.io.IOException;

/**
 * 串口管理：打开启动时指定的串口，启动读线程和数据处理线程
 */
public class SerialPortManager extends Activity {

    @BindView(R.id.hex_sendData)
    CheckBox hexsend;

    private Unbinder unbinder;
    private SerialReadThread mReadThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_port);
        unbinder = ButterKnife.bind(this);
        // 勾选后以hex显示接收的数据
        hexsend.setOnCheckedChangeListener((buttonView, isChecked) -> BaseContent.bHexData = isChecked);

        String device = getIntent().getStringExtra("device");
        // With no "device" extra in the intent, /dev/ttyS1 is opened.
        openSerialPort(device != null ? device : "/dev/ttyS1");
    }

    private void openSerialPort(String device) {
        try {
            SerialReadThread.serialPort = new SerialPort(new File(device), 115200);
        } catch (IOException e) {
            LogPlus.e("打开串口失败：" + device, e);
            // On failure no thread is started and mReadThread stays null, so onDestroy skips
            // closing the port.
            return;
        }
        mReadThread = SerialReadThread.getInstance(SerialReadThread.serialPort.getInputStream());
        mReadThread.start();
        DataManagerThread.getInstance().start();
    }

    @Override
    protected void onDestroy() {
        if (mReadThread != null) {
            mReadThread.close();
            SerialReadThread.serialPort.close();
        }
        unbinder.unbind();
        super.onDestroy();
    }
}
