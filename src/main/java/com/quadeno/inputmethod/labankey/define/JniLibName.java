package com.quadeno.inputmethod.labankey.define;

/**
 * Native library names kept in one place for shared use.
 */
public final class JniLibName {
	public static final String JNI_VIET_LIB_NAME = "vietime";	
    public static final String JNI_MAIN_LIB_NAME = "jni_labanime";
    public static final String JNI_STL_LIB_NAME = "gnustl_shared";

    private JniLibName() {
    	// This utility class is not publicly instantiable.
    }
}
