/*
 * Looks up a resource id by name at run time; getIdentifier returns 0 when nothing matches.
 */
package com.fensatec.util;

import android.content.Context;

public class ResourceUtil {
    /** 按类型与名字查找 context 所在包的资源 id */
    public static int getResourcesIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
