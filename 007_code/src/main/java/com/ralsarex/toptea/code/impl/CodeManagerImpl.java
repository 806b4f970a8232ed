/*
 * Serves code lookups from an in-memory cache, a map from category to a map from value to Code,
 * which init fills from the database. init must run first: the cache starts empty, and lookups on
 * a category it lacks throw IllegalArgumentException. defineCategory and undefineCategory write to
 * the database through Hibernate, then replace or drop that category's cache entry.
 */
package com.ralsarex.toptea.code.impl;

import com.ralsarex.toptea.code.CodeManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.type.Type;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * <p>标题: 系统代码管理器</p>
 * <p>实现: 根据数据库中的配置应用编码</p>
 */

public class CodeManagerImpl extends HibernateDaoSupport implements
		CodeManager {
	private HashMap categories = new HashMap();

	private Log logger = LogFactory.getLog(CodeManagerImpl.class);

	public CodeManagerImpl() {
		super();
	}

	public void init() {
		// Sorting by path loads each parent before its children, since a parent's path is a prefix
		// of the child's, so the parent is already in c when the child arrives.
		List codes = getHibernateTemplate().find(
				"from " + Code.class.getName() + " as a order by a.path");
		for (Iterator iterator = codes.iterator(); iterator.hasNext();) {
			Code code = (Code) iterator.next();
			HashMap c = (HashMap) categories.get(code.getCategory());
			if (c == null) {
				c = new HashMap();
				categories.put(code.getCategory(), c);
			} // end if
			// A path such as color/red/dark splits into three parts whose next-to-last, red, names
			// the parent; a top-level color/red has two parts and gets no parent.
			String pecs[] = code.getPath().split("[/]");
			if (pecs.length > 2) {
				Code parent = (Code) c.get(pecs[pecs.length - 2]);
				// An orphan is logged and skipped, so it never enters the cache.
				if (parent == null) {
					logger.warn("无效的子编码：category="+code.getCategory()+", value="+code.getValue());
					continue;
				}
				parent.addChild(code);
			} // end if
            c.put(code.getValue(), code);
		} // end for
    } // end init

	/**
	 * Throws rather than returning null, so every public lookup fails with
	 * IllegalArgumentException on an unknown category or value.
	 */
	private Code getCode(String category, String type) {
		HashMap c = (HashMap) categories.get(category);
		if (c == null) {
            System.out.println(categories);
            throw new IllegalArgumentException("无效的编码类型:" + category);
		}
		Code code = (Code) c.get(type);
		if (code == null) {
			throw new IllegalArgumentException("无效的编码: category="+category+", code="+type);
		}
		return code;
	} // end getCode

	public String getCodeCaption(String category, String type) {
        return getCode(category, type).getCaption();
	} // end getCodeCaption

    /**
     * Returns the cache's key set view, so later define and undefine calls show through it.
     */
    public Collection getCategorys() {
		return categories.keySet();
	}

	public boolean isBaseCode(String category, String type, String basetype) {
		Code code = getCode(category, type);
        Code top = getCode(category, basetype);
        // Climbs from basetype through its parents comparing values, so the result is true when
        // type is basetype or one of its ancestors; if dark's parent is red, isBaseCode(c, "red",
        // "dark") returns true.
        while (top != null) {
			if (top.getValue().equals(code.getValue())) {
				return true;
			} // end if

            top = top.getParent();
        }
		return false;
	} // end isBaseCode

	public String[][] getCodeList(String category) {
		return getCodeList(category, null);
	} // end getCodeList

    private static String[][] EMPTY_ARRAY = new String[0][2];

    public String[][] getCodeList(String category, String basetype) {
		HashMap c = (HashMap) categories.get(category);
		if (c == null) {
			throw new IllegalArgumentException("无效的编码类型:" + category);
		}
        Code base = null;

        // A null basetype leaves base null, which getCodeList(category) relies on to select the
        // top-level codes.
        if (basetype != null) {
			base = (Code) c.get(basetype);
			if (base == null) {
				throw new IllegalArgumentException("无效的编码: category="+category+", code="+basetype);
			}
		} // end if
        ArrayList ret = null;

        for (Iterator iterator = c.values().iterator(); iterator.hasNext();) {
			Code code = (Code) iterator.next();
			if (BeanUtil.equals(code.getParent(), base)) {
				if (ret == null) {
                    ret = new ArrayList(c.size());
                }
				ret.add(code);
			}
		}
		if (ret == null) {
			return EMPTY_ARRAY;
		}
		// Rows are {value, caption} pairs in HashMap iteration order.
		String result[][] = new String[ret.size()][2];
		for (int i = 0; i < result.length; i++) {
			Code code = (Code) ret.get(i);
			result[i][0] = code.getValue();
			result[i][1] = code.getCaption();
		}
		return result;
	} // end getCodeList

    public void defineCategory(Code[] codes) {
		HashMap map = new HashMap();
		if (codes.length == 0) {
			throw new IllegalArgumentException("无可用编码");
		}

        for (int i = 0; i < codes.length; i++) {
			if (i != 0 && !codes[i].getCategory().equals(codes[0].getCategory())) {
				throw new IllegalArgumentException("编码类型不一致");
			}

            if (map.put(codes[i].getValue(), codes[i]) != null) {
				throw new IllegalArgumentException("编码有重复:"+codes[i].getValue());
			} // end if
		}

        // The three maps split codes using Code.equals, which compares path and caption:
        // removeable keeps cached codes absent from the request, updateable keeps requested codes
        // matching a cached one, and newers keeps the rest. A code whose caption changed, say red
        // from Red to Crimson, matches nothing, so it is deleted and saved anew rather than
        // updated.
        HashMap updateable = new HashMap(map);
		HashMap newers = new HashMap(map);
		HashMap cate = (HashMap) categories.get(codes[0].getCategory());
		if (cate != null) {
			HashMap removeable = new HashMap(cate);
			HashMap temp = new HashMap(cate);
			removeable.values().removeAll(map.values());
			updateable.values().retainAll(temp.values());
			newers.values().removeAll(cate.values());
			for (Iterator i = removeable.values().iterator(); i.hasNext();) {
				getHibernateTemplate().delete(i.next());
			} // end for

            for (Iterator i = updateable.values().iterator(); i.hasNext();) {
				getHibernateTemplate().update(i.next());
			} // end for
        } // end if

		// With no cached entry for the category, every code lands here and is saved.
		for (Iterator i = newers.values().iterator(); i.hasNext();) {
			getHibernateTemplate().save(i.next());
		} // end for
        // The cache now holds the passed-in Code objects, replacing the ones init loaded.
        categories.put(codes[0].getCategory(), map);
	} // end defineCategory

    public void undefineCategory(String category) {
		getHibernateTemplate().delete(
				"from " + Code.class.getName() + " a where a.category = ?",
				new Object[] { category }, new Type[] { Hibernate.STRING });
		categories.remove(category);
	} // end undefineCategory
} // end CodeManagerImpl
