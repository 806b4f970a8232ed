/*
 * Finds the file names missing from a numbered sequence. Each name is read at fixed character
 * positions taken from a model string: a run of '#' marks the sequence number, and MMDD or
 * YYYYMMDD marks a date. Names are grouped by their MMDD text, and the numbers in each group are
 * walked in input order. Each skipped number is rebuilt into a full name from the model, with that
 * group's date filled in.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.continuity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * continuity number checker
 */
public class ContinuityChecker {
	private static final int RANGE_CHECK_NUMBER = 100;
	private static final String DATE_TAG = "MMDD";
	private static final String FULL_DATE_TAG = "YYYYMMDD";
	private static final char CONTINUITY_NUMBER_TAG = '#';

	/**
	 * get lost file from a certain file name array
	 */
	public static String[] getLostElements(String[] fileNames, String nameModel) {
		// Null or empty input returns null rather than an empty array. Otherwise the result is an
		// array, which is empty when nothing is missing.
		if (fileNames == null || fileNames.length == 0)
			return null;

		List lostTemp = new ArrayList();

		/**
		 * position of continuity number
		 */
		int continuityNumberStartIndex = nameModel.indexOf(CONTINUITY_NUMBER_TAG);
		// For a model such as F###.dat the number spans index 1 up to 4 (end exclusive), so its
		// length is 3. Every name must have its digits at exactly these positions.
		int continuityNumberEndIndex = nameModel.lastIndexOf(CONTINUITY_NUMBER_TAG) + 1;
		/**
		 * length of continuity number
		 */
		final int continuityNumberLength = continuityNumberEndIndex - continuityNumberStartIndex;

		/**
		 * the first date tag index in format string
		 */
		int DATE_TAG_INDEX = nameModel.indexOf(DATE_TAG);
		Map fileMap = new HashMap();
		// With a YYYYMMDD model, indexOf finds the MMDD at offset 4 inside it, so groups are keyed
		// by month and day only.
		if (DATE_TAG_INDEX != -1) {
			/**
			 * the length of date tag
			 */
			final int DATE_TAG_LENGTH = DATE_TAG.length();
			String dateStr;
			for (int i = 0; i < fileNames.length; i++) {
				dateStr = fileNames[i];
				dateStr = dateStr.substring(DATE_TAG_INDEX, DATE_TAG_INDEX + DATE_TAG_LENGTH); // MMDD
				List list;
				/**
				 * files of the same date form a group.
				 */
				if (fileMap.containsKey(dateStr)) {
					list = (List) fileMap.get(dateStr);
				} else {
					list = new ArrayList();
					fileMap.put(dateStr, list);
				}
				// add file to list
				list.add(fileNames[i]);
			}
		} else {
			List list = new ArrayList();
			for (int i = 0; i < fileNames.length; i++) {
				list.add(fileNames[i]);
			}
			// Without a date tag, all names form one group under the key "-1".
			fileMap.put(-1 + "", list);
		}

		List list;
		// Groups are visited in HashMap order, so lost names from different dates come out in no
		// fixed order.
		for (Iterator iterator = fileMap.values().iterator(); iterator.hasNext();) {
			list = (List) iterator.next();

			/**
			 * get file group model with full date tag
			 */
			String firstFile = (String) list.get(0);
			String fullDateModel = nameModel;
			String replaceString;
			// The date placeholder in the model is replaced by the date read from the group's
			// first name, so rebuilt names carry that group's date.
			if (nameModel.indexOf(FULL_DATE_TAG) != -1) {
				DATE_TAG_INDEX = nameModel.indexOf(FULL_DATE_TAG);
				replaceString = firstFile.substring(DATE_TAG_INDEX, DATE_TAG_INDEX + FULL_DATE_TAG.length());
				fullDateModel = nameModel.replaceAll(FULL_DATE_TAG, replaceString);
			} else if (nameModel.indexOf(DATE_TAG) != -1) {
				DATE_TAG_INDEX = nameModel.indexOf(DATE_TAG);
				replaceString = firstFile.substring(DATE_TAG_INDEX, DATE_TAG_INDEX + DATE_TAG.length());
				fullDateModel = nameModel.replaceAll(DATE_TAG, replaceString);
			}
			// skip the group when first and last numbers span exactly its size
			int firstNumber = Integer.parseInt(((String) list.get(0)).substring(continuityNumberStartIndex,
					continuityNumberEndIndex));
			int endNumber = Integer.parseInt(((String) list.get(list.size() - 1)).substring(continuityNumberStartIndex,
					continuityNumberEndIndex));
			// Names 005 to 009 give 9 - 5 + 1 = 5, which equals a group of five, so the group is
			// not searched.
			if (endNumber - firstNumber + 1 == list.size()) {
				continue;
			}

			// -1 means no earlier number has been seen, so the first name never counts as a gap.
			// Numbers are compared in the order given, so the caller's ordering decides what is a
			// gap.
			int lastNumber = -1;
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				String string = (String) iter.next();
				int currentNumber = Integer.parseInt(string.substring(continuityNumberStartIndex,
						continuityNumberEndIndex));
				if (lastNumber != -1 && currentNumber != lastNumber + 1) {
					// current - last + 1 must be below 100, so one gap adds at most 97 names. For
					// example, last 1 and current 99 give 99 and add 2 to 98, while current 100
					// gives 100 and adds nothing.
					if(currentNumber-lastNumber+1<RANGE_CHECK_NUMBER){
						// lost at least one match
						for (int i = lastNumber + 1; i < currentNumber; i++) {
							String lostFile = i + "";
							// Left-pads with zeros to the width of the '#' run, so 7 under ###
							// becomes 007. A wider number is kept as it is.
							while (lostFile.length() < continuityNumberLength) {
								lostFile = "0" + lostFile;
							}
							// The padded number is spliced between the model text before and after
							// the '#' run.
							lostFile = fullDateModel.substring(0, continuityNumberStartIndex) + lostFile
									+ fullDateModel.substring(continuityNumberEndIndex, fullDateModel.length());
							lostTemp.add(lostFile);
						}
					}
				}
				lastNumber = currentNumber;
			}
		}

		return (String[]) lostTemp.toArray(new String[lostTemp.size()]);
	}
}
