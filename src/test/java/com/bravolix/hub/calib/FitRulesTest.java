/*
 * Checks DataSeries.computeValues on hand-built points: exact and least-squares fits are compared
 * with coefficients worked out by hand, and too few distinct readings must give no coefficients.
 */
package com.bravolix.hub.calib;

import com.bravolix.hub.app.calibration.DataPoint;
import com.bravolix.hub.app.calibration.DataSeries;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The calibration fit: least squares of the loads over the raw readings, lowest order first. */
public class FitRulesTest {

    /**
     * The arguments after power come in value, index pairs, and each index is truncated to int;
     * computeValues then fills values with the fitted coefficients.
     */
    static DataSeries series(int power, double... valueIndex) {
        DataSeries s = new DataSeries(power);
        for (int i = 0; i < valueIndex.length; i += 2)
            s.points.add(new DataPoint(valueIndex[i], (int) valueIndex[i + 1]));
        s.computeValues();
        return s;
    }

    @Test
    public void quadraticThroughExactPointsIsThatPolynomial() {
        // y = 2 + 0.5 x + 0.01 x^2; the unmeasured point (index -1) takes no part
        DataSeries s = series(2, 2, 0, 152, 100, 502, 200, 1052, 300, 999, -1);
        // Worked: x=100 gives 2+50+100=152, and x=300 gives 2+150+900=1052.
        assertEquals(3, s.values.size());
        assertEquals(2, s.values.get(0), 1e-6);
        assertEquals(0.5, s.values.get(1), 1e-8);
        assertEquals(0.01, s.values.get(2), 1e-10);
    }

    @Test
    public void lineThroughScatteredPointsIsTheLeastSquaresOne() {
        // Points (0,1), (1,3), (2,4): mean x is 1 and mean y is 8/3, so the slope is 3/2 and the
        // intercept is 8/3 − 3/2 = 7/6.
        DataSeries s = series(1, 1, 0, 3, 1, 4, 2);
        assertEquals(7 / 6.0, s.values.get(0), 1e-12);
        assertEquals(1.5, s.values.get(1), 1e-12);
    }

    @Test
    public void noFitWithoutEnoughDistinctReadings() {
        // In the first case both readings are 150, one distinct x for a line; in the second no
        // point is measured at all. Either way values stays empty.
        assertTrue("one reading for a line", series(1, 98.1, 150, 196.2, 150).values.isEmpty());
        assertTrue("nothing measured", series(1, 98.1, -1, 196.2, -1).values.isEmpty());
    }
}
