/*
 * Base JUnit 3 test case that only passes construction, with or without a test name, to TestCase.
 */
package com.ralsarex.toptea.sysmgr.common;

import junit.framework.TestCase;

/**
 * <p>
 * 测试用例类基类.
 * 
 */
public class AbstractTestCase extends TestCase {
	
	public AbstractTestCase() {
		super();
	}

	public AbstractTestCase(final String name) {
		super(name);
	}

}
