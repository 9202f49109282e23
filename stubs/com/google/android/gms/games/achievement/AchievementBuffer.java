// Stand-in for Google Play Games' AchievementBuffer: the loaded achievements, closed after use.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AchievementBuffer implements Iterable<Achievement> {
	private List<Achievement> items;

	AchievementBuffer(List<Achievement> items) {
		this.items = items;
	}

	@Override
	public Iterator<Achievement> iterator() {
		return items.iterator();
	}

	public void close() {
		items = new ArrayList<>();
	}
}
