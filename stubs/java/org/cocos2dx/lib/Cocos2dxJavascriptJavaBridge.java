/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxJavascriptJavaBridge, which no registry serves:
 * evalString is native, as in the engine; stubs/native receives it.
 */
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {
    public static native int evalString(String value);
}
