/*
 * Holds a shared counter; each reset() bumps it, so every BookCore sees a new generation and
 * recuts on its next ensureLayout.
 */
package com.qq.reader.readengine.helper;

/**
 * Layout generation shared by the book cores: reset() after the typography settings were
 * (re)loaded makes every core cut its pages again at its current position.
 */
public class EngineHelper {

    private static volatile int generation;

    public static void reset() {
        generation++;
    }

    public static int getGeneration() {
        return generation;
    }
}
