/*
 * Five named error categories; the enum carries no data or behavior.
 */
package com.torletro.layout;

enum ErrorType
{

    CLOUD_STORAGE, NETWORK_ISSUE, ACESS_TOKEN, LICENSE_EXPIRED, DEVICE_STORAGE;
}
