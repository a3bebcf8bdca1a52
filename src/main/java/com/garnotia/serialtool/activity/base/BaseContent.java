/*
 * Process-wide static switches for sending and receiving behaviour; SerialReadThread reads
 * bHexData to choose whether received bytes are posted as hex or as text.
 */
package com.garnotia.serialtool.activity.base;

public class BaseContent {

    public static boolean bAutoSendMsg = false;      // 是否循环自动发送消息
    public static boolean bSendMsg2UI = true;        // 是否发送消息到UI窗口
    public static boolean bSendMsg2Log = true;       // 是否发送消息到Log日志
    public static boolean bReadMsg2UI = false;       // 是否显示接收到的消息
    public static boolean bReadMsg2Log = true;       // 是否记录接收到的消息
    public static boolean bsendISmena = false;       // 是否后缀进行发消息
    public static boolean bHexData = false;         // 是hex发送数据还是，文本发送数据
        public static boolean Whethernewline = false;    //是否换行
}
