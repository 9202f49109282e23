/*
 * Caches sprite images loaded from packed assets. Each key packs a group number, or a name's hash,
 * in the upper 16 bits and an image index in the lower 16. Every draw or get looks the key up
 * first. On a miss it opens the asset, loads the image, appends it and marks the table unsorted.
 * The next lookup with 8 or more entries re-sorts the table in descending key order before a
 * binary search. setLoader must supply the reader before anything loads.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.PackedImageReader;
import velnerel.lib.SpriteImage;

// 图像资源管理器
public final class ImageBank
{
	public velnerel.lib.PackedImageReader loader;
	
	// 图像资源表
	static int capacity = 50;
	/**
	 * Live entries fill slots 0..count-1 and later slots are null.
	 */
	Entry[] entries = new Entry[capacity];
	int count = 0;
	
	/**
	 * Set by each append to tell findIndex the descending order may be broken.
	 */
	boolean dirty = false;

	// 图像分包名称
	public static final String[] imageNames = {
			"imgTitle",
			"imgGame",
			"imgGameBG",
			"imgUI",
			"imgCmdUI",
			"imgSkillUI",
			"imgMonInfo",
			"imgEffect",
			"imgArea",
			"imgCmdUI2",
			"imgMastery",
			"imgResult",
			"imgTowerInfo",
			"imgMenu",
			"imgIntro",
			"imgLoading",
			"imgAchieve",
			"imgAchieveIcons",
			"imgItemShop",
			"imgIntro2",
			"imgEncyclopedia",
			"imgMonsters",
			"imgGift",
			"imgBanner",
			"imgBuffText",
			"imgEnding",
			"imgChallenge",
			"imgOption",
			"imgIntroText" };

	final void setLoader(velnerel.lib.PackedImageReader l)
	{
		loader = l;
	}
	
	final void removeImage(int id)
	{
		// Key 0xf0000 | id is the same key getImage builds for group 15.
		removeAt(findIndex(0xf0000 | id));
	}
	
	final void removeImageNamed(String name, int index)
	{
		// Builds the same key as getImageByName and drawImageNamed, so the same name and index
		// frees the image loaded through them.
		int key = (name.hashCode() << 16) | index;
		removeAt(findIndex(key));
	}

	private void removeAt(int index)
	{
		// A negative index means not found and is ignored. Shifting the tail down keeps the sort
		// order, and the freed last slot is nulled.
		if (index >= 0)
		{
			// 移除资源
			(entries[index]).release();
			System.arraycopy(entries, index + 1, entries, index, entries.length
					- index - 1);
			entries[--count] = null;
		}
	}

	// 移除所有
	public final void clear()
	{
		for (int i = 0; i < entries.length; i++)
		{
			if (entries[i] != null)
				(entries[i]).release();
		}
		// The table goes back to its initial capacity, discarding any growth.
		entries = new Entry[capacity];
		count = 0;
	}

	// 按键值降序排序
	private void quickSort(int min, int max)
	{
		// Sorts entries[min..max] from largest key to smallest. A three-way partition around the
		// middle key puts greater keys first, equal keys next and smaller keys last. It recurses
		// on the greater part and loops on the part with smaller keys.
		while (min < max)
		{ // 确定分界点
			int key = entries[(min + max) >> 1].key;
			int itr = min;
			int tmp = max;
			for (int i = itr; i <= tmp;)
			{
				if (entries[tmp].key < key)
					tmp--;
				else
				{
					Entry temp = entries[i];
					entries[i] = entries[tmp];
					entries[tmp] = temp;
					if (entries[i].key > key)
					{
						temp = entries[itr];
						entries[itr] = entries[i];
						entries[i] = temp;
						itr++;
					}
					i++;
				}
			}
			itr--;
			// 递归调用
			quickSort(min, itr);
			min = tmp + 1;
		}
	}

	private int findIndex(int key)
	{
		if (count != 0)
		{
			// Below 8 entries a linear scan is used, which needs no sort, so dirty stays set until
			// a larger table is searched.
			if (count < 8)
			{
				for (int i = 0; i < count; i++)
				{
					if ((entries[i]).key == key)
					{
						return i;
					}
				}
			}
			else
			{
				if (dirty)
				{
					quickSort(0, count - 1);
					dirty = false;
				}
				// Binary search over descending keys: a middle key smaller than the target means
				// the target lies in the lower half of the indexes.
				int high = count - 1;
				int low = 0;
				do
				{
					int t = (low + high) >> 1;
					int value = (entries[t]).key;
					if (value == key)
					{
						return t;
					}
					else if (value < key)
					{
						high = t - 1;
					}
					else
					{
						low = t + 1;
					}
				}
				while (low <= high);
			}
		}
		return -1;
	}
	
	private SpriteImage createImage(PackedImageReader loader, int index, int key)
	{
		SpriteImage sp = loader.loadImage(index);
		Entry entry = new Entry(key, sp);
		// Grows by 50 when only one free slot would remain. For example, with capacity 50 the
		// append at count 49 grows the table to 99.
		if (count == entries.length - 1)
		{
			// 扩充资源表
			Entry[] newEntries = new Entry[count + 50];
			System.arraycopy(entries, 0, newEntries, 0, count);
			entries = newEntries;
		}
		entries[count++] = entry;
		dirty = true;
		return sp;
	}

	// 清除对象
	public final void dispose()
	{
		// Frees every entry, closes the reader and requests garbage collection.
		clear();
		loader.close();
		System.gc();
	}

	private boolean drawCached(BitmapCanvas c, int key, int x, int y, int anchor)
	{
		int index = findIndex(key);
		if (index >= 0)
		{
			SpriteImage sp = (entries[index]).acquire();
			c.drawSprite(sp, x, y, anchor);
			return true;
		}
		return false;
	}
	
	private SpriteImage getCached(int key)
	{
		int index = findIndex(key);
		return (index >= 0) ? entries[index].acquire() : null;	
	}

	public final SpriteImage getImage(int index,int id)
	{
		// Example: group 3 and image 17 give key 0x30011, and on a miss the group indexes
		// imageNames to choose the asset.
		int key = (index << 16) | id;
		SpriteImage image = getCached(key);
		if (image == null)
		{
			loader.openAsset(imageNames[index]);
			image = createImage(loader, id, key);
		}
		return image;
	}
	
	public final SpriteImage getImageByName(String name,int id)
	{
		int key = (name.hashCode() << 16) | id;
		SpriteImage image = getCached(key);
		if (image == null)
		{
			loader.openAsset(name);
			image = createImage(loader, id, key);
		}
		return image;
	}
	
	public final void drawImage(BitmapCanvas c, int dir, int id, int x, int y)
	{
		// Anchor 20 is drawImage's default, passed unchanged to drawSprite.
		drawImageAlpha(c, dir, id, x, y, 20);
	}

	public final void drawImageAlpha(BitmapCanvas c, int dir, int id, int x,
			int y, int anchor)
	{
		SpriteImage sp;
		int key = (dir << 16) | id;
		boolean result = drawCached(c, key, x, y, anchor);
		if (!result)
		{
			loader.openAsset(imageNames[dir]);
			sp = createImage(loader, id, key);
			c.drawSprite(sp, x, y, anchor);
		}
	}

	public final void drawImageNamed(BitmapCanvas c, String name, int id,
			int x, int y)
	{
		int key = (name.hashCode() << 16) | id;
		SpriteImage sp;
		boolean result = drawCached(c, key, x, y, 20);
		if (!result)
		{
			loader.openAsset(name);
			sp = createImage(loader, id, key);
			c.drawSprite(sp, x, y, 20);
		}
	}
	
	public final void drawUiBar(BitmapCanvas c, int x, int y)
	{
		boolean handled = false;
		// Same key as getImage(3, 17), so this shares that cache entry but draws it through
		// drawSpriteFlipY.
		final int key = (3 << 16) | 17;
		int idx = findIndex(key);
		if (idx >= 0)
		{
			SpriteImage sp = entries[idx].acquire();
			c.drawSpriteFlipY(sp, x, y);
			handled = true;
		}
		if (!handled)
		{
			loader.openAsset(imageNames[3]);
			SpriteImage sp = createImage(loader, 17, key);
			c.drawSpriteFlipY(sp, x, y);
		}
	}

	public final static void drawVisual(BitmapCanvas c, SpriteImage img,
			int x, int y, int width, int height)
	{
		if (img != null)
		{
			img.resize(width, height);
			img.drawAt(c, x, y, 3);
		}
	}

	public final void drawFrameAt(BitmapCanvas c, int i, int frame, int x, int y,
			int width, int height, int anchor)
	{
		int key = (i << 16) | frame;
		int idx = findIndex(key);
		boolean drawn = false;
		if(idx >= 0)
		{
			SpriteImage sp2 = entries[idx].acquire();
			// The cached image is resized before each draw at the requested size.
			sp2.resize(width, height);
			sp2.drawAt(c, x, y, anchor);
			drawn = true;
		}
		if(!drawn)
		{
			loader.openAsset(imageNames[i]);
			SpriteImage sp2 = createImage(loader, frame, key);
			sp2.resize(width, height);
			sp2.drawAt(c, x, y, anchor);
		}
	}

	public final void drawScaled(BitmapCanvas c, int i, int frame, int x, int y,
			int degree)
	{
		boolean handled = false;
		int k = (i << 16) | frame;
		int idx = findIndex(k);
		if (idx >= 0)
		{
			SpriteImage sp = (entries[idx]).acquire();
			sp.drawRotated(c, (float) x, (float) y, (float) degree);
			handled = true;
		}
		if (!handled)
		{
			loader.openAsset(imageNames[i]);
			SpriteImage sp = createImage(loader, frame, k);
			sp.drawRotated(c, (float) x, (float) y, (float) degree);
		}
	}

	// 封装游戏位图
	final class Entry
	{
		public int key;
		private SpriteImage image;
		/**
		 * Incremented by each acquire and not decremented in this class.
		 */
		int useCount;

		Entry(int key, SpriteImage img)
		{
			image = img;
			this.key = key;
			useCount = 0;
		}

		final SpriteImage acquire()
		{
			useCount++;
			return image;
		}

		final void release()
		{
			// Recycles the image only when its enabled flag is false, and always drops the
			// reference, so acquire afterwards returns null.
			if (!image.enabled)
				image.recycle();
			image = null;
		}
	}
}
