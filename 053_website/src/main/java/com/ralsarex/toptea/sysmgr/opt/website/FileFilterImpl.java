package com.ralsarex.toptea.sysmgr.opt.website;

import java.io.File;
import java.io.FileFilter;

/**
 * 按正则模式过滤文件（文件名完全匹配任一模式）；目录总是通过，供递归扫描
 */
public class FileFilterImpl implements FileFilter {
	private String[] patterns;

	public FileFilterImpl(String[] patterns) {
		this.patterns = patterns;
	}

	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		for (int i = 0; i < patterns.length; i++) {
			if (file.getName().matches(patterns[i])) {
				return true;
			}
		}
		return false;
	}
}
