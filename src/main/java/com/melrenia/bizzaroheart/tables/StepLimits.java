/*
 * Public and non-final, so any code can change the limits at run time.
 */
package com.melrenia.bizzaroheart.tables;

/**
 * The range a daily step target is clamped to.
 */
public class StepLimits {
    public static int minSteps = 1000;
    public static int maxSteps = 50000;
}
