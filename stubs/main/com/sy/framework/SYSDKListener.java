package com.sy.framework;

import java.util.Map;

/**
 * Stand-in for the SY SDK's callback interface: the SDK answers with a type code and a result map.
 */
public interface SYSDKListener {
    void onCallBack(int type, Map<String, String> result);
}
