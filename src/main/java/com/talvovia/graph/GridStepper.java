package com.talvovia.graph;

/**
 * Steps for grid lines and table rows: 1, 2 or 5 times a power of ten. The graph asks for the step
 * nearest a raw step, and the table zooms through the steps one at a time.
 */
class GridStepper {

    private static final double[] MANTISSAS = {1.0, 2.0, 5.0};

    /** Smallest and largest steps handed out, matching the graph's range limits (5e-15, 1e16). */
    private static final double MIN_STEP = 1e-14;
    private static final double MAX_STEP = 1e15;

    /**
     * Returns the step nearest rawStep on a log scale. Example: 1.43 gives 2, 3 gives 2, 4 gives 5.
     */
    double computeStep(double rawStep) {
        // Zero, negative, NaN and infinite steps come back unchanged, since the logarithm below
        // needs a finite positive value.
        if (!(rawStep > 0) || Double.isInfinite(rawStep)) {
            return rawStep;
        }

        // This is the power of ten at or below rawStep: 0.3 gives 0.1 and 30 gives 10.
        double power = Math.pow(10.0, Math.floor(Math.log10(rawStep)));
        double best = power;
        double bestDistance = Double.MAX_VALUE;

        // 10 is included so that 8 rounds up to the next power of ten
        for (int i = 0; i <= MANTISSAS.length; i++) {
            // The last pass stands for 10 times the power, the 1 of the next power up.
            double step = (i < MANTISSAS.length) ? MANTISSAS[i] * power : 10.0 * power;
            // Distance is a ratio, so 3 is nearer 2 (1.5 times) than 5 (1.67 times): |ln(2/3)| =
            // 0.41 and |ln(5/3)| = 0.51.
            double distance = Math.abs(Math.log(step / rawStep));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = step;
            }
        }

        return best;
    }

    /**
     * Returns the next step below the given one. Example: 0.1 gives 0.05, 0.15 gives 0.1. At the
     * smallest step the step is returned unchanged.
     */
    double zoomIn(double step) {
        double next = step;
        // Starts one power above. For 0.1 the first round tries 0.5, 0.2 and 0.1, none of which is
        // below, and the second round gives 0.05.
        double power = Math.pow(10.0, Math.floor(Math.log10(step)) + 1.0);

        // Walk down 10, 5, 2, 1 times each power until a step clearly below the given one is met
        while (next == step && power >= MIN_STEP) {
            for (int i = MANTISSAS.length - 1; i >= 0; i--) {
                double candidate = MANTISSAS[i] * power / 10.0;
                // The tolerance keeps a step equal to the given one, up to rounding in pow and
                // log10, from counting as below it.
                if (candidate < step * (1.0 - 1e-9)) {
                    next = candidate;
                    break;
                }
            }
            // If no candidate of this power was below, the next lower power is tried, until
            // MIN_STEP is passed.
            power /= 10.0;
        }

        return (next < MIN_STEP) ? step : next;
    }

    /**
     * Returns the next step above the given one. Example: 0.1 gives 0.2, 0.15 gives 0.2. At the
     * largest step the step is returned unchanged.
     */
    double zoomOut(double step) {
        double next = step;
        // For 0.15 the power is 0.1, so 0.1 fails the test and 0.2 is taken.
        double power = Math.pow(10.0, Math.floor(Math.log10(step)));

        while (next == step && power <= MAX_STEP) {
            for (int i = 0; i < MANTISSAS.length; i++) {
                double candidate = MANTISSAS[i] * power;
                // The tolerance keeps a candidate equal to step, up to rounding, from counting as
                // above it.
                if (candidate > step * (1.0 + 1e-9)) {
                    next = candidate;
                    break;
                }
            }
            power *= 10.0;
        }

        return (next > MAX_STEP) ? step : next;
    }
}
