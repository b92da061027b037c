/*
 * Static helpers that clean ContentValues and read ContactAction columns. removeSentinelValues
 * strips every entry that isValidValue rejects, meaning null or Integer.MIN_VALUE in the value's
 * own numeric type. readEnumValue decodes an action column with -1 mapped to 1.
 */
package com.galmelin.instamessage.free.account.db.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.galmelin.instamessage.free.data.sync.model.ContactAction;
import com.eltevia.db.query.Column;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * 联系人数据库操作工具类
 */
public class ContactUtil {

    /**
     * 对一行数据中的内容进行有效性检查，去除无效数据<br/>
     * <p>遍历values中的每一个字段，如果其对应值无效，则将其字段从values中删除</p>
     *
     * @param values ContentValues，其中可能包含无效的值
     * @return 移除无效值后的ContentValues
     */
    public static ContentValues removeSentinelValues(ContentValues values) {
        // Keys are gathered first and removed after the loop, so the entry set is not changed
        // while it is being iterated. The same ContentValues instance is modified and returned.
        Iterator<Map.Entry<String, Object>> iter = values.valueSet().iterator();
        ArrayList<String> removedKeys = new ArrayList<String>();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            Object value = values.get(entry.getKey());
            if (!isValidValue(value)) {
                removedKeys.add(entry.getKey());
            }
        }
        for (String key : removedKeys) {
            values.remove(key);
        }
        return values;
    }

    /**
     * 判断数据值是否有效<br/>
     * <p>null以及等于Integer.MIN_VALUE的数值被视为无效值</p>
     *
     * @param value ContentValues中一个字段的值
     * @return true表示包含的值有效，false表示是无效值
     */
    public static boolean isValidValue(Object value) {
        boolean ok = true; // defaults to true, so strings are OK.
        if (value == null) {
            ok = false;
        } else if (value instanceof Number) {
            // Each numeric type is checked in its own form: a Long against -2147483648L, a Float
            // and a Double against their own literals, and every other Number through
            // Integer.parseInt of its text. So an Integer equal to Integer.MIN_VALUE is invalid,
            // while Long -2147483647 is kept. Strings, byte arrays and Booleans are not Numbers
            // and always pass.
            if (value instanceof Long) {
                if ((Long) value == -2147483648L) {
                    ok = false;
                }
            } else if (value instanceof Float) {
                if (Float.parseFloat(value.toString()) == -2.1474836E9f) {
                    ok = false;
                }
            } else if (value instanceof Double) {
                if (Double.parseDouble(value.toString()) == -2.147483648E9) {
                    ok = false;
                }
            } else {
                if (Integer.parseInt(value.toString()) == Integer.MIN_VALUE) {
                    ok = false;
                }
            }
        }
        return ok;
    }

    public static ContactAction readEnumValue(Cursor cursor, Column column) {
        int value = column.getInt(cursor);
        // A stored -1 is read as code 1, so ContactAction.fromCode never receives -1 from this
        // helper. Other values, such as 3, pass through unchanged.
        if (value == -1) {
            value = 1;
        }
        return ContactAction.fromCode(value);
    }

}
