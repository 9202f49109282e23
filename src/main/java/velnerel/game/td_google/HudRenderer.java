/*
 * Draws overlay pieces. drawEffect animates a frame or image over successive steps and reports
 * when it reaches full size. The number routines blit digits from a strip sprite. setText fills a
 * template from an "@n" marker, drawWrapped breaks text at 300px or at newlines, and drawBadge
 * draws a value and adds a button to a scene once. imageBank must be set before drawEffect types 2
 * and 3 or drawBadge, and sprite must be set before type 0.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.GameView;
import velnerel.lib.PackedImageReader;
import velnerel.lib.SpriteImage;

public final class HudRenderer
{
    GameScreen owner;
    ImageBank imageBank;
    PackedImageReader fontBank;
    String text;
    SpriteImage sprite;
    boolean visible;

    public HudRenderer()
    {
        sprite = null;
        visible = false;
    }

    /**
     * scale is 100 - (4 - min(step,4)) * 10, so steps 0 to 4 give 60, 70, 80, 90 and 100. Every
     * type except 2 replaces step with scale and returns true from step 4 on.
     */
    final boolean drawEffect(BitmapCanvas canvas, int x, int y, int width, int height, 
            int step, int type)
    {
        int clamped = step > 4 ? 4 : step;
        int centerX = width / 2 + x;
        int centerY = height / 2 + y;
        int scale = 100 - (4 - clamped) * 10;
        switch(type)
        {
        case 0:
            drawScaled(canvas, scale);
            step = scale;
            break;

        case 1:
        {
            // The inner white area is the panel scaled around its center, with a 22px four-color
            // border. For example, width 400 at scale 70 gives an inner width of 280 and a box 324
            // wide.
            int left = centerX - (width * scale) / 200;
            int top = centerY - (height * scale) / 200;
            int boxX = left - 22;
            int boxY = top - 22;
            int boxWidth = (width * scale) / 100 + 44;
            int boxHeight = (height * scale) / 100 + 44;
            canvas.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 8, 0x18470f);
            canvas.fillRoundRect(boxX + 6, boxY + 6, boxWidth - 12, boxHeight - 12, 8, 0x66cd3e);
            canvas.fillRoundRect(boxX + 16, boxY + 16, boxWidth - 32, boxHeight - 32, 8, 0xb9f06a);
            canvas.fillRoundRect(boxX + 22, boxY + 22, boxWidth - 44, boxHeight - 44, 8, 0xffffff);
            step = scale;
            break;
        }

        case 2:
        {
            int level;
            // Type 2 keeps the raw step, capped at 140, and fades alpha in over it; for example
            // level 100 gives alpha 182.
            if(step > 140)
                level = 140;
            else
                level = step;
            canvas.setAlpha((level * 255) / 140);
            // grows to 120%, then shrinks back
            if(level >= 120)
                level = 120 - (level - 120);
            SpriteImage spriteimage = imageBank.getImage(8, 6);
            int imageWidth = spriteimage.bitmap.getWidth();
            int imageHeight = spriteimage.bitmap.getHeight();
            spriteimage.resize((imageWidth * level) / 100, (level * imageHeight) / 100);
            spriteimage.drawAt(canvas, x, y, 3);
            canvas.setAlpha(255);
            break;
        }

        case 3:
        {
            // Unlike the other types, this image is centered on the screen, not on x and y.
            SpriteImage spriteimage = imageBank.getImage(18, 22);
            int imageWidth = spriteimage.bitmap.getWidth();
            int imageHeight = spriteimage.bitmap.getHeight();
            spriteimage.resize((imageWidth * scale) / 100, (imageHeight * scale) / 100);
            spriteimage.drawAt(canvas, GameView.centerX, GameView.centerY, 3);
        }
            // falls through

        default:
            step = scale;
            break;
        }
        return step == 100;
    }

    final void drawScaled(BitmapCanvas canvas, int scale)
    {
        int imageWidth = sprite.bitmap.getWidth();
        int imageHeight = sprite.bitmap.getHeight();
        sprite.resize((imageWidth * scale) / 100, (imageHeight * scale) / 100);
        sprite.drawAt(canvas, GameView.centerX, GameView.centerY, 3);
    }

    static int drawNumber(BitmapCanvas canvas, SpriteImage spriteimage, int x, int y, int digitWidth, 
            int digitHeight, int value, int anchor)
    {
        return drawNumberSpaced(canvas, spriteimage, x, y, digitWidth, digitHeight, value, 1 + digitWidth, anchor);
    }

    /**
     * Anchor bits: 8 aligns right, 1 centers horizontally, 0x20 aligns bottom and 2 centers
     * vertically. Each character minus '0' selects a digit column in the strip. For example, 42
     * with digitWidth 20, anchor 1 and x 100 gives left 80, and with drawNumber's spacing of 21
     * the digits land at 80 and 101.
     */
    static int drawNumberSpaced(BitmapCanvas canvas, SpriteImage spriteimage, int x, int y, int digitWidth, 
            int digitHeight, int value, int spacing, int anchor)
    {
        String s = String.valueOf(value);
        // Alignment uses digitWidth, not spacing, so a spacing different from the digit width
        // shifts the centered or right-aligned result.
        int totalWidth = s.length() * digitWidth;
        int left;
        int top;
        if((anchor & 8) == 8)
            left = x - totalWidth;
        else
        if((anchor & 1) == 1)
            left = x - totalWidth / 2;
        else
            left = x;
        if((anchor & 0x20) == 32)
            top = y - digitHeight;
        else
        if((anchor & 2) == 2)
            top = y - digitHeight / 2;
        else
            top = y;
        for(int i = 0; i < s.length(); i++)
            canvas.drawSpriteClipped(spriteimage, left + i * spacing, top, (s.charAt(i) - 48) * digitWidth, digitWidth, digitHeight);

        return left;
    }

    /**
     * Format 1 shows thousandths as a decimal, so 1500 becomes "1.5" plus localized string 12.
     * Format 2 prefixes "+" to positive values and format 5 prefixes "-", so 5 becomes "-5" while
     * 0 stays "0".
     */
    private static String formatValue(int value, int format)
    {
        String s;
        switch(format)
        {
        case 0:
            s = (new StringBuilder(String.valueOf(""))).append(value).append(GameUtil.localizedString(11)).toString();
            break;

        case 1:
            s = (new StringBuilder(String.valueOf(""))).append((double)value / 1000D).append(GameUtil.localizedString(12)).toString();
            break;

        case 2:
            s = (new StringBuilder(String.valueOf(value > 0 ? "+" : ""))).append(value).toString();
            break;

        case 3:
            s = (new StringBuilder(String.valueOf(""))).append(value).append("Gold").toString();
            break;

        case 4:
            s = (new StringBuilder(String.valueOf(""))).append(value).append("%").toString();
            break;

        case 5:
            s = (new StringBuilder(String.valueOf(value > 0 ? "-" : ""))).append(value).toString();
            break;

        default:
            s = (new StringBuilder(String.valueOf(""))).append(value).toString();
            break;
        }
        return s;
    }

    final void setText(String s, int current, int max)
    {
        // "@n" marks where the value, formatted by type n, goes
        int at = s.indexOf('@', 0);
        if(at >= 0)
        {
            String prefix = s.substring(0, at);
            // A character other than a digit after '@' makes Integer.valueOf throw
            // NumberFormatException.
            int format = Integer.valueOf(s.substring(at + 1, at + 2));
            String line;
            if(current == max)
            {
                line = (new StringBuilder(String.valueOf(prefix))).append("Max: ").append(formatValue(current, format)).toString();
            } else
            {
                String first = (new StringBuilder(String.valueOf(prefix))).append(GameUtil.localizedString(23)).append(" ").append(formatValue(current, format)).toString();
                line = (new StringBuilder(String.valueOf(first))).append("\n").append(GameUtil.localizedString(24)).append(" ").append(formatValue(max, format)).toString();
            }
            text = (new StringBuilder(String.valueOf(line))).append(s.substring(at + 2, s.length())).toString();
        } else
        {
            text = s;
        }
    }

    /**
     * end grows one character at a time until a newline, a width of 300px or the end of the
     * string. A newline is drawn without the newline itself, which is then skipped. A width break
     * drops the character that crossed the limit, so it starts the next line. Each line adds 32px,
     * and the total height is returned; an empty string draws nothing and returns 0.
     */
    static int drawWrapped(BitmapCanvas canvas, String s, int x, int y)
    {
        int length = s.length();
        int lineOffset = 0;
        int end = 1;
        int start = 0;
        while(length != start)
        {
            float lineWidth = canvas.measureText(s.substring(start, end));
            int breakType;
            if(s.charAt(end - 1) == '\n')
                breakType = 2;
            else
            if(lineWidth >= 300F)
                breakType = 1;
            else
            if(end == length)
                breakType = 3;
            else
                breakType = 0;
            if(breakType > 0)
            {
                end--;
                if(breakType == 3)
                    end++;
                canvas.drawText3(s.substring(start, end), x, y + lineOffset);
                if(breakType == 2)
                    end++;
                lineOffset += 32;
                start = end;
            }
            end++;
        }
        return lineOffset;
    }

    final void drawBadge(BitmapCanvas canvas, BaseScene scene, int value, int x, int y, int anchor)
    {
        SpriteImage spriteimage = imageBank.getImage(18, 2);
        // The width allows 32px per digit plus the icon. The vertical offsets are fixed at 70 and
        // 35 whatever the icon height.
        int totalWidth = String.valueOf(value).length() * 32 + (int)spriteimage.getWidth();
        if((anchor & 8) == 8)
            x -= totalWidth;
        else
        if((anchor & 1) == 1)
            x -= totalWidth / 2;
        if((anchor & 0x20) == 32)
            y -= 70;
        else
        if((anchor & 2) == 2)
            y -= 35;
        if(scene == null)
            canvas.drawSprite(spriteimage, x, y);
        // Anchor 20 sets none of the alignment bits, so the digits are drawn top-left at the fixed
        // offset.
        drawNumberSpaced(canvas, imageBank.getImage(8, 9), x + 187, y + 28, 32, 41, value, 28, 20);
        // Tag 1000 marks the button, so a scene gets it only once however often the badge is
        // drawn.
        if(scene != null && scene.findChildByTag(1000) == null)
        {
            Button button = new Button(x, y, imageBank.getImage(18, 26));
            button.fullscreen = true;
            button.tag = 1000;
            button.action = new ClickAction(scene, 5000);
            scene.addChild(button);
        }
    }
}
