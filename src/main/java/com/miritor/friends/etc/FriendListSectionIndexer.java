/*
 * Maps between list rows and sections from per-section row counts by summing those counts; each
 * lookup takes time linear in the number of sections.
 */
package com.miritor.friends.etc;

import android.widget.SectionIndexer;

/**
 * counts[i] rows belong to sections[i], in row order. Input out of range gives -1.
 */
public class FriendListSectionIndexer implements SectionIndexer {

	private final String[] sections;
	private final int[] counts;

	public FriendListSectionIndexer(String[] sections, int[] counts) {
		this.sections = sections;
		this.counts = counts;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	/** the first row of the section */
	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= counts.length) {
			return -1;
		}
		int position = 0;
		// Example: counts {3, 2, 4} give section 2 the start 3 + 2 = 5.
		for (int i = 0; i < section; i++) {
			position += counts[i];
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		int end = 0;
		// With counts {3, 2, 4}, position 4 is not below end 3 but is below end 5, so it is in
		// section 1. A position of 9 or more, or a negative one, gives -1.
		for (int i = 0; position >= 0 && i < counts.length; i++) {
			end += counts[i];
			if (position < end) {
				return i;
			}
		}
		return -1;
	}
}
