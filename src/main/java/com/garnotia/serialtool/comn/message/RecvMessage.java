/*
 * Immutable holder for the command text of one received message.
 */
package com.garnotia.serialtool.comn.message;

/**
 * 收到的消息
 */
public class RecvMessage {

    private final String command;

    public RecvMessage(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
