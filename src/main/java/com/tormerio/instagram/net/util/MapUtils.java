package com.tormerio.instagram.net.util;

import java.util.Map;

public class MapUtils
{
    public static boolean isEmpty(Map map)
    {
        if (map == null)
            return true;
        return map.isEmpty();
    }
}
