package com.calrodex.partizan;

/**
 * The build's constants, as Android's build would generate them.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.calrodex.partizan";
    public static final int VERSION_CODE = 44;
}
