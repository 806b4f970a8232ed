/*
 * At class load, uses javassist to patch a copy of javax.mail's MimeUtility and defines it under a
 * new name, so the original class is untouched. EmailAttachment calls encodeText on this copy by
 * reflection.
 */
package com.ralsarex.toptea.sysmgr.mail;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

/**
 * 生成MimeUtility的副本，其doEncode方法的第4个参数固定为10000，
 * 使编码后的文本不被折行。
 */
public class MyMimeUtility {

	private static Class myMimeUtility;

	static {
		try {
			ClassPool pool = ClassPool.getDefault();
			pool.appendClassPath(new ClassClassPath(EmailAttachment.class));
			CtClass ct = pool.get("javax.mail.internet.MimeUtility");
			
			CtClass cs=pool.get("java.lang.String");
			CtClass cb=pool.get("java.lang.StringBuffer");
						
			CtMethod method = ct.getDeclaredMethod("doEncode",
					new CtClass[] { cs,CtClass.booleanType, cs, CtClass.intType, cs ,
					CtClass.booleanType,CtClass.booleanType,cb});
					// In javassist, $4 is the fourth parameter. Inserting the assignment at the
					// start replaces the caller's value before any use.
					method.insertBefore("$4 = 10000;");
			
			// Renaming before toClass keeps the copy from clashing with the MimeUtility that is
			// already loaded.
			ct.setName("com.ralsarex.toptea.sysmgr.mail.MimeUtility");
			myMimeUtility = ct.toClass();
		} catch (Exception ex) {
			throw new Error("织入代码失败",ex);
		}
	}

	public static Class getOwnerClass() {
		return myMimeUtility;
	}
	
}
