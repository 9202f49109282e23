/*
 * Shared tunables, public and non-final, so any code may change them at runtime.
 */
package velnerel.lib;

public final class Constants
{
	public static int speedLimit = 250;
	public static float lineSpacing = 28.0f;
}
