/*
 * Plain public fields; ChatStore.save copies each one into the chat column of the same name.
 */
package com.melrenia.bizzaroheart.bean;

/**
 * One chat message as the chat server sends it.
 */
public class ChatInfo {
    public String c_from;
    public String c_from_nme;
    public String c_message;
}
