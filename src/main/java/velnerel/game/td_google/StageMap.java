/*
 * Holds one point list per enemy route; the array index selects the route.
 */
package velnerel.game.td_google;

import java.util.ArrayList;

import velnerel.lib.anim.PathPoint;

/**
 * The stage's enemy routes, each a list of at least two points.
 */
public final class StageMap {
	ArrayList<PathPoint>[] routes;
}
