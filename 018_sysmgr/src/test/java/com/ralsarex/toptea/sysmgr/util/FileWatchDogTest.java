package com.ralsarex.toptea.sysmgr.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWatchDogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class Dog extends FileWatchDog {
		List<String> seen = new ArrayList<String>();

		Dog(String home) {
			super(home, 0);
		}

		protected void onInit(File file, Properties mt) {
			seen.add("init " + file.getName());
		}

		protected boolean accept(File file) {
			return true;
		}

		protected void onAdd(File file, Properties properties) {
			seen.add("add " + file.getName());
		}

		protected void onModify(File file, Properties properties) {
			seen.add("modify " + file.getName());
		}

		protected void onRemove(File file, Properties properties) {
			seen.add("remove " + file.getName());
		}
	}

	/** home set to a single file: that file alone is added, and known again on the next start */
	@Test
	public void singleFileHomeIsWatched() throws Exception {
		File file = tmp.newFile("a.xml");
		tmp.newFile("b.xml");
		Dog dog = new Dog(file.getAbsolutePath());
		dog.start();
		assertEquals(Arrays.asList("add a.xml"), dog.seen);
		Dog again = new Dog(file.getAbsolutePath());
		again.start();
		assertEquals(Arrays.asList("init a.xml"), again.seen);
	}
}
