/*
 * Holds permission name strings as public constants, grouped under the nested class permission.
 */
package au.com.obvoria.logger;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE ="au.com.obvoria.logger.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE ="your_package_name.permission.MAPS_RECEIVE";
    }
}
