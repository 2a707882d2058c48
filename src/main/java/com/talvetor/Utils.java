package com.talvetor;

class Utils {

    /**
     * Returns angles in radians, with roll stored at [0], pitch at [1] and yaw at [2]. For the
     * identity quaternion (0,0,0,1) this gives {0,0,0}.
     */
    static double[] quaternionToEulerAngles(double qx, double qy, double qz, double qw) {
        double[] angles = new double[3];

        double roll = Math.atan2(2 * (qw * qx + qy * qz), 1 - 2 * (qx * qx + qy * qy));
        angles[0] = roll;

        double pitch;
        double sinp = 2 * (qw * qy - qz * qx);

        // When |sinp| reaches 1 at gimbal lock, pitch is clamped to ±π/2 because rounding could
        // push asin out of its domain and yield NaN.
        if (Math.abs(sinp) >= 1) {
            pitch = Math.copySign(Math.PI / 2, sinp);
        } else {
            pitch = Math.asin(sinp);
        }
        angles[1] = pitch;

        double yaw = Math.atan2(2 * (qw * qz + qx * qy), 1 - 2 * (qy * qy + qz * qz));
        angles[2] = yaw;

        return angles;
    }
}
