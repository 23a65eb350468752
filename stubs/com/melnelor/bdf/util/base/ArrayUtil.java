// Stand-in for ArrayUtil of the base library, which no registry serves: only what this tool calls.
package com.melnelor.bdf.util.base;

public class ArrayUtil {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
