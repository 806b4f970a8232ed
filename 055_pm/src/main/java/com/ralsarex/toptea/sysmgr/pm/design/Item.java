/*
 * Base of report columns. Each column holds a name, a caption, the object type it belongs to and a
 * cached value class. Subclasses say how that class is found, and convert uses it to coerce raw
 * cell values into that class.
 */
package com.ralsarex.toptea.sysmgr.pm.design;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.util.StringUtil;

import java.text.ParseException;
import java.util.Date;

/**
 * 出表项基类
 */
public abstract class Item {

    protected String name;
    protected String caption;
    protected String ownerType;
    /**
     * Cache of the value class; it is filled by setValueClass, by a subclass lookup or by the
     * first convert call.
     */
    protected Class valueClass;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 条件列属于的对象类型
     */
    public String getOwnerType() {
        return ownerType;
    }

    /**
     * 设置条件列所属的对象类型
     */
    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    /**
     * 构造函数
     *
     * @param name 名称
     */
    public Item(String name) {
        this.name = name;
    }

    /**
     * 取类型
     *
     * @return 类型
     */
    public abstract Class getValueClass();

    /**
     * @param valueClass
     *            The valueClass to set.
     */
    public void setValueClass(Class valueClass) {
        this.valueClass = valueClass;
    }

    /**
     * 数据类型转换
     *
     * @param value
     * @return
     */
    public Object convert(Object value) {
        if (valueClass == null)
            valueClass = getValueClass();
        // BaseException is thrown from a method with no throws clause, so it must be unchecked and
        // reaches the caller.
        try {
            if (value == null)
                return value;
            else if (valueClass == null)
                throw new BaseException("不支持的类型:" + valueClass);
            else if (valueClass.isAssignableFrom(value.getClass()))
                return value;
            else if (valueClass.equals(Double.class))
                return Double.valueOf(value.toString());
            else if (valueClass.equals(Integer.class)) {
                // Goes through Double so decimal text works, for example "3.7" becomes 3 by
                // truncation.
                return new Integer(Double.valueOf(value.toString()).intValue());
            } else if (valueClass.equals(String.class))
                return value.toString();
            else if (valueClass.equals(Date.class))
                return StringUtil.getDateFormatter().parse(value.toString());
            else
                throw new BaseException("不支持的类型:" + valueClass);
        } catch (ParseException e) {
            // Text that cannot be parsed, such as "abc" for a Double column, yields null rather
            // than an exception.
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
