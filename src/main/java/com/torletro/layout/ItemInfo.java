package com.torletro.layout;

final class ItemInfo
{

    /**
     * Starts at 8; nothing in this class counts it down or bounds it.
     */
    int retryCount = 8;
    String message = "";
    int errorCode = 0;
}
