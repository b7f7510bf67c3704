package com.ea.android.eadroid.plugin.gcf.util;

/**
 * A message of a message connection, with the address it goes to ("sms://number").
 */
public interface Entity {
    String getAddress();

    void setAddress(String address);
}
