/*
 * Loads one stage's packed resources, trying a file named by the stage number first and the
 * bundled asset "txtStage/" plus that number second. loadStage fills this instance with the raw
 * level bytes, a decoded name and two images, which it holds until release. The static helpers
 * open the same source for a single image or text entry and close it again.
 */
package velnerel.game.td_google;

import java.io.UnsupportedEncodingException;

import velnerel.lib.PackedImageReader;
import velnerel.lib.SpriteImage;

// 关卡资源
public final class StageData
{
	private String name;
	private SpriteImage image;
	private SpriteImage icon;
	private byte[] data;
	
	public final boolean loadStage(int stage)
	{
		boolean result = true;
		PackedImageReader loader = new PackedImageReader();
		// A file with this name takes precedence over the bundled asset; false is returned only
		// when neither opens.
		if (loader.openFile(String.valueOf(stage)))
		{
			readStage(loader);
			loader.close();
		}
		else if (loader.openAsset("txtStage/" + stage))
		{
			readStage(loader);
			loader.close();
		}
		else
		{
			result = false;
		}		
		return result;
	}
	
	private static SpriteImage loadImage(int stage, int index)
	{
		SpriteImage image = null;
		PackedImageReader loader = new PackedImageReader();
		if (loader.openFile(String.valueOf(stage)))
		{
			image = loader.loadImage(index);
			loader.close();
		}
		else if (loader.openAsset("txtStage/" + stage))
		{
			image = loader.loadImage(index);
			loader.close();
		}
		return image;
	}

	private static String loadText(int stage)
	{
		byte[] bytes = null;
		PackedImageReader loader = new PackedImageReader();
		if (loader.openFile(String.valueOf(stage)))
		{
			// The stage text lives in entry 6 of the pack.
			bytes = loader.readBytes(6);
			loader.close();
		}
		else if (loader.openAsset("txtStage/" + stage))
		{
			bytes = loader.readBytes(6);
			loader.close();
		}
		if (bytes != null)
		{
			// Decoded in place, then read as UTF-8; an empty string comes back when neither source
			// opens.
			GameUtil.decrypt(bytes, bytes.length);
			String text = "";
			try
			{
				text = new String(bytes, 0, bytes.length, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			return text;
		}
		return "";
	}
	
	public static SpriteImage stageImage(int stage)
	{
		// Entry 5, while entries 2 and 3 are the ones loadStage keeps.
		return loadImage(stage, 5);
	}
	
	public static SpriteImage stageIcon(int stage)
	{
		return loadImage(stage, 4);
	}

	public static String stageText(int stage)
	{
		return loadText(stage);
	}
	
	private void readStage(PackedImageReader loader)
	{
		// Entry 0 is kept raw. Entry 1 is decoded in place and turned into the name with the
		// platform default charset, not the UTF-8 that loadText uses.
		data = loader.readBytes(0);
		byte[] bytes = loader.readBytes(1);
		GameUtil.decrypt(bytes, bytes.length);
		name = new String(bytes);
		image = loader.loadImage(2);
		icon = loader.loadImage(3);
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final SpriteImage getImage()
	{
		return image;
	}
	
	public final SpriteImage getIcon()
	{
		return icon;
	}
	
	/** 关卡数据 */
	public final byte[] getData()
	{
		return data;
	}
	
	public final void release()
	{
		// Each field is nulled after use, so a second release does nothing more.
		if (data != null)
		{
			data = null;
		}
		if (name != null)
		{
			name = null;
		}
		if (icon != null)
		{
			icon.recycle();
			icon = null;
		}
		if (image != null)
		{
			image.recycle();
			image = null;
		}
	}
}
