/*
 * A static helper with no state besides the earth radius; the private constructor keeps it from
 * being instantiated.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.PureFunction;

/**
 * great_circle_distance(lat1, lon1, lat2, lon2): the distance in kilometres along the surface of
 * the earth (a sphere of radius 6371 km) between two points given by latitude and longitude in
 * degrees.
 */
public class GreatCircleDistance {

    /** Mean radius of the earth in kilometres. */
    private static final double EARTH_RADIUS_KM = 6371.0;

    private GreatCircleDistance() {
    }

    /**
     * The haversine formula, which stays accurate for points close together.
     */
    @PureFunction
    public static double greatCircleDistance(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double sinDPhi = Math.sin((phi2 - phi1) / 2);
        double sinDLambda = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        double h = sinDPhi * sinDPhi + Math.cos(phi1) * Math.cos(phi2) * sinDLambda * sinDLambda;
        // The min clamps sqrt(h) to 1, since rounding can push h just above 1 for nearly antipodal
        // points and asin would then return NaN. Example: (0, 0) to (0, 90) gives h = 0.5 and
        // asin(0.7071) = pi/4, so about 10007.5 km.
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
