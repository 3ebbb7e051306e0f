package com.alvafen.util;

import android.animation.ArgbEvaluator;

/**
 * Interpolates over three colours: start to middle for the first half of the fraction, middle to
 * end for the second.
 */
public class TripleArgbEvaluator {

    private final ArgbEvaluator evaluator = new ArgbEvaluator();

    public TripleArgbEvaluator() {
    }

    public Object evaluate(float fraction, int startValue, int middleValue, int endValue) {
        float f = Math.max(0f, Math.min(1f, fraction));
        if (f <= 0.5f) {
            return evaluator.evaluate(f * 2f, startValue, middleValue);
        }
        return evaluator.evaluate((f - 0.5f) * 2f, middleValue, endValue);
    }
}
