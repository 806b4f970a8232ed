/*
 * Contract for storing byte buffers under string keys and retrieving them by key.
 */
package com.ralsarex.toptea.sysmgr.pm;

import java.io.ByteArrayOutputStream;

public  interface MapInfoManager {

    public  void addMapInfo(String key, ByteArrayOutputStream mapInfo);

    public  ByteArrayOutputStream getMapInfo(String key);
    public  int size();
}
