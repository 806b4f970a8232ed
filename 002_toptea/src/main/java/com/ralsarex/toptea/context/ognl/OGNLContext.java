/*
 * Evaluates OGNL expressions with the current Context as the root object, so each property name in
 * an expression is read through Context.getAttribute by an accessor registered once when the class
 * loads. Each instance parses an expression string once and keeps the parsed form in a cache keyed
 * by its text. The OGNL context is built on first use, and parse or evaluation errors are rethrown
 * as RuntimeException.
 */
package com.ralsarex.toptea.context.ognl;

import com.ralsarex.toptea.context.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ognl.Ognl;
import ognl.OgnlContext;
import ognl.OgnlException;
import ognl.OgnlRuntime;
import ognl.PropertyAccessor;

public class OGNLContext {
	private OgnlContext ctx;
	private Map ognlExpressions;

	static {
		// The accessor is registered for Context.class, so any property read on a Context becomes
		// an attribute lookup by name; any write throws UnsupportedOperationException, which makes
		// expressions read-only.
		OgnlRuntime.setPropertyAccessor(Context.class, new PropertyAccessor() {
			@Override
			public Object getProperty(Map context, Object target, Object name) throws OgnlException {
				return ((Context) target).getAttribute((String) name);
			}

			@Override
			public void setProperty(Map context, Object target, Object name, Object value) throws OgnlException {
				throw new UnsupportedOperationException();
			}
		});
	}

	private OgnlContext getOgnlContext() {
		if (ctx == null)
			ctx = (OgnlContext) Ognl.createDefaultContext(null);
		return ctx;
	}

	private Object getExpression(String expr) {
		try {
			if (ognlExpressions == null) {
				ognlExpressions = Collections.synchronizedMap(new HashMap());
			}
			Object exp = ognlExpressions.get(expr);
			if (exp == null) {
				exp = Ognl.parseExpression(expr);
				ognlExpressions.put(expr, exp);
			}
			return exp;
		} catch (OgnlException e) {
			throw new RuntimeException(e);
		}
	}

	public Object get(String ognlExpression) {
		try {
			return Ognl.getValue(getExpression(ognlExpression), getOgnlContext(), Context.getContext());
		} catch (OgnlException e) {
			throw new RuntimeException(e);
		}
	}

}
