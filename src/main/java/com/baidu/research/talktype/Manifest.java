/*
 * Declares the app's C2D_MESSAGE permission name as a string constant for code.
 */
package com.baidu.research.talktype;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.baidu.research.talktype.permission.C2D_MESSAGE";
    }
}
