package com.ralsarex.toptea.sysmgr.ovsd;

import org.apache.commons.codec.binary.Base64;

/**
 * The password of an OVSD account as the OVSD account table (rep_accounts.acc_password) keeps
 * it. The real service desk's form is not known here; the OVSD stand-in keeps it as Base64 of
 * its UTF-8 bytes, which is what this reads.
 */
public class Passwd {

	public static String DeCrypt(String password) throws Exception {
		return new String(Base64.decodeBase64(password.getBytes("UTF-8")), "UTF-8");
	}
}
