/*
 * Stores byte buffers in a HashMap under string keys, each handed out once.
 */
package com.ralsarex.toptea.sysmgr.pm;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class MapInfoManagerImpl implements MapInfoManager {
    private HashMap mapInfo = new HashMap();

    public void addMapInfo(String key, ByteArrayOutputStream info) {
        mapInfo.put(key, info);
    }

    /**
     * Retrieval removes the entry, so a repeated lookup of the same key returns null.
     */
    public ByteArrayOutputStream getMapInfo(String key) {
        ByteArrayOutputStream info = (ByteArrayOutputStream) mapInfo.get(key);
        mapInfo.remove(key);
        return info;
    }

    public int size() {
        return mapInfo.size();
    }
}
