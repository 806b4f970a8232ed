/*
 * fontFile and fontSize must be set before init, which reads the file, derives the base font, runs
 * one full pass over UIManager's defaults and then installs a listener that redoes the full pass
 * when a change has no property name, or else rewrites only the changed key; the stream is closed
 * in every case.
 */
package com.ralsarex.toptea.sysmgr.util;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>设置AWT默认字体</pre>
 * 用指定字体文件中的字体替换 UIManager 默认值中的所有字体,
 * 并监听默认值的变化以替换之后加入的字体。
 */
public class AwtFontInitializer {
	private Log logger = LogFactory.getLog(AwtFontInitializer.class);
	private String fontFile;
	private int fontSize;
	private Font font;
	public void setFontFile(String fontFile) {
		this.fontFile = fontFile;
	}

	public void init() throws FontFormatException, IOException {
		InputStream fontStream = new FileInputStream(fontFile);
		try {
			font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
			font = font.deriveFont((float) fontSize);
			// 处理默认字体
			initDefaults();
			UIManager.getDefaults().addPropertyChangeListener(
			new PropertyChangeListener(){
				public void propertyChange(PropertyChangeEvent evt)
				{
					if (evt.getPropertyName() == null) {
						// 刷新所有
						initDefaults();
					} else {
						// 局部刷新
						Object v = UIManager.getDefaults().get(evt.getPropertyName());
						// Skipping fonts that already carry the loaded font's name stops the put
						// below, which fires this listener again, from looping.
						if (v instanceof Font && !((Font)v).getName().equals(font.getName())) {
							if (logger.isDebugEnabled())
								logger.debug("init " + evt.getPropertyName());
							UIManager.getDefaults().put(evt.getPropertyName(), getMyFont((Font)v));
						}
					}
				}

			});
		} finally {
			fontStream.close();
		}
	}

	private Font getMyFont(Font aFont) {
		// 修改字体族
		Map att = aFont.getAttributes();
		att.remove(TextAttribute.FAMILY);
		// The attributes still carry the replaced font's size, weight and posture, so each
		// replacement keeps those and takes only the family of the loaded font.
		return font.deriveFont(att);
	}

	private void initDefaults() {
		java.util.List atts = null;
		if (logger.isDebugEnabled())
			logger.debug("UIManager.getDefaults() has " + UIManager.getDefaults().size());
		for (Enumeration it = UIManager.getDefaults().keys(); it.hasMoreElements(); ) {
			Object k = it.nextElement();
			Object v = UIManager.getDefaults().get(k);
			if (v instanceof Font && !((Font)v).getName().equals(font.getName())) {
				if (logger.isDebugEnabled())
					logger.debug("init " + k);
				if (atts == null)
					atts = new ArrayList();
				// Pairs are collected and written with one putDefaults call after the enumeration,
				// rather than changing the table while its keys are being enumerated.
				atts.add(k);
				atts.add(getMyFont((Font)v));
			}
		}
		if (atts != null) {
			UIManager.getDefaults().putDefaults(atts.toArray());
		}
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}


	/**
	 * Runs init with a fixed local font file at size 12.
	 */
	public static void main(String[] args) throws Exception {
		AwtFontInitializer init = new AwtFontInitializer();
		init.setFontFile("D:\\work\\programs\\toptea\\worktogether\\fonts\\simsun.ttc");
		init.setFontSize(12);
		init.init();
	}
}
