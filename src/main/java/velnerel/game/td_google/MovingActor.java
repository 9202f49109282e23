/*
 * Base for timed actors. setMove and startMove record a start point, a type and a duration, and
 * set expireTime to the game-clock time plus that duration. Subclasses such as Missile2 use phase
 * and expireTime and override draw, which draws nothing here.
 */
package velnerel.game.td_google;

import velnerel.lib.BitmapCanvas;
import velnerel.lib.anim.AnimationPlayer;

public class MovingActor
{
    long expireTime;
    public Tower effect;
    AnimationPlayer shapeStyle;
    public int phase;
    int actorType;
    int overlayType;
    int moveFromX;
    int moveFromY;
    int moveDuration;
    int history[];

    public MovingActor()
    {
        effect = null;
        shapeStyle = null;
        phase = 0;
        actorType = -1;
        overlayType = -1;
        moveFromX = 0;
        moveFromY = 0;
        moveDuration = 0;
        history = new int[5];
    }

    /**
     * overlayType keeps its previous value, which is -1 initially. startMove sets it as well.
     */
    final void setMove(int fromX, int fromY, int actorType, int duration)
    {
        moveFromX = fromX;
        moveFromY = fromY;
        this.actorType = actorType;
        moveDuration = duration;
        expireTime = GameClock.getElapsedTime() + duration;
    }

    final void startMove(int fromX, int fromY, int actorType, int overlayType, int duration)
    {
        setMove(fromX, fromY, actorType, duration);
        this.overlayType = overlayType;
    }

    void draw(BitmapCanvas canvas)
    {
    }
}
