package android.support.v4.app;

/**
 * Stand-in for the old support library's Fragment, which no registry here serves. android-crop's Crop.start
 * has an overload that names this type, so javac needs the class to pick Crop.start(Activity, int); the app
 * never creates one.
 */
public class Fragment {
}
