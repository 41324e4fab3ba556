/*
 * An empty class. The tests construct one only as a non-null receiver.
 */
package surface

class SurfaceHolderHelper
