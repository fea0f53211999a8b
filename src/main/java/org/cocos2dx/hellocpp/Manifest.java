/*
 * Exposes the app's C2D_MESSAGE permission name, prefixed with BuildConfig.APPLICATION_ID, as a
 * constant.
 */
package org.cocos2dx.hellocpp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.chillingo.puzzlecraft2.android.gplay.permission.C2D_MESSAGE";
  }
}
