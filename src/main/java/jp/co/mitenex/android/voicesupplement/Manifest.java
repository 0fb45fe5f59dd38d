package jp.co.mitenex.android.voicesupplement;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * The permission name is the app package plus ".permission.C2D_MESSAGE". It must match the
     * manifest entry character for character.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.mitenex.android.voicesupplement.permission.C2D_MESSAGE";
    }
}
