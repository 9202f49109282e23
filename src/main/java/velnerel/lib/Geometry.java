/*
 * Stateless integer-coordinate helpers: point distance, an ellipse containment test, a bearing in
 * degrees between two points, and cosine and sine of a bearing shifted by 270 and wrapped to 360.
 */
package velnerel.lib;

public final class Geometry {
    public static double distance(int x1, int y1, int x2, int y2){
        int dx=Math.abs(x1-x2);
        int dy=Math.abs(y1-y2);
        return Math.sqrt(dx*dx+dy*dy);
    }

    public static boolean isInEllipse(int centerX,int centerY,int radiusX,int radiusY,int x,int y){
        return Math.pow(x-centerX,2)/(radiusX*radiusX)+Math.pow(y-centerY,2)/(radiusY*radiusY)<=1;
    }

    public static double angle(int x1,int y1,int x2,int y2){
        double dx,s=0.0;
        dx = x1-x2;
        int dy=y1-y2;
        // Axis-aligned pairs return early, which keeps dy nonzero for the atan division:
        // angle(0,0,10,0) has dy 0 and x1 < x2, so it returns 90.
        if(dx == 0) return y1 > y2 ? 0 : 180;
        if(dy == 0) return x1 > x2 ? 270: 90;
        s = Math.atan(dx/dy);
        s= Math.abs((s*57.29579143313326));
        // Each branch places the one-quadrant magnitude: angle(10,10,0,0) gives s of 45, which
        // becomes (90-45)+270 = 315.
        if(x1 > x2) {
            if(y1 > y2){
                s=(90-s)+270;
            }else{
                s+=180;
            }
        }else{
            if(y1 <= y2){
                s=(90-s)+90;
            }
        }
        return s;
    }

    public static double cosAngle(double angle){
        return Math.cos((((angle < 0) ? angle+360:angle)+270)%360*0.01745328888888889);
    }
    public static double sinAngle(double angle){
        angle = ((angle < 0) ? angle+360:angle)+270;
        angle%=360;
        if(angle<0)angle=Math.abs(angle);
        return Math.sin(angle*0.01745328888888889);
    }
}
