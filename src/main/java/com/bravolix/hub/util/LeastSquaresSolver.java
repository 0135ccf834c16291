/*
 * Fits a polynomial to sample points by ordinary least squares. It builds the normal equations
 * from the samples and solves them by Gauss-Jordan elimination with full pivoting. Arrays are
 * indexed from 1 and slot 0 is unused, so the fixed sizes allow power of at most 8. For points (0,
 * 1) and (1, 3) with power 1, the equations are 2a0 + a1 = 4 and a0 + a1 = 3, giving a = [1.0,
 * 2.0]. Any failure returns false and leaves a empty.
 */
package com.bravolix.hub.util;

import java.util.ArrayList;

public class LeastSquaresSolver
{
    /**
     * Fits a polynomial of the given power to the points (x, y) by least squares;
     * the coefficients are stored in a, lowest order first.
     */
    public static boolean solve(int power, ArrayList<Double> x, ArrayList<Double> y, ArrayList<Double> a)
    {
        double[] coef = new double[MATRIX_MAX_PLUS_1];
        double[][] c = new double[MATRIX_MAX_PLUS_1][MATRIX_MAX_PLUS_1];
        double[][] m = new double[MATRIX_MAX_PLUS_1][MATRIX_MAX_PLUS_1];
        boolean[] check = new boolean[] {true, true, true, true, true, true, true, true, true, true};
        a.clear();

        int n = x.size();
        int np1 = power + 1;

        //Step 1: Construct m matrix = XT.X and c the vector = XT.Y
        for (int i = 1; i <= MATRIX_DIM; i++)
        {
            for (int j = 1; j <= MATRIX_DIM; j++)
            {
                m[i][j] = 0.0;
                c[i][j] = 0.0;
            }
        }

        // mdim counts the flagged coefficients; with every flag true it equals np1, the number of
        // unknowns.
        int mdim = 0;

        for(int i = 1 ; i <= np1 ; i++)
        {
            if (check[i])
            {
                mdim++;
            }
        }

        if( mdim == 0 ) return false;

        for(int i = 1 ; i <= mdim; i++)
        {
            for(int j = 1 ; j <= mdim ; j++)
            {
                m[i][j] = 0.0;
            }

            c[i][1] = 0.0;
        }

        // For each sample, adds x^(p-1) times x^(j-1) into the lower triangle of m (p up to j) and
        // x^(j-1) times y into c. With no samples both stay zero, and the first pivot check then
        // returns false.
        for(int k = 1 ; k <= n; k++)
        {
            double predictedY=y.get(k-1);

            if (mdim < np1)
            {
                for(int j = 1 ; j <= np1; j++)
                {
                    if (!check[j])
                    {
                        predictedY = predictedY - coef[j] * power(j-1, x.get(k-1));
                    }
                }
            }

            int l = 0;

            for(int j = 1 ; j <= np1 ; j++)
            {
                if (check[j])
                {
                    double v = 1.0 * power(j-1, x.get(k-1));
                    l++;
                    int s = 0;

                    for(int p = 1 ; p <= j ; p++)
                    {
                        if (check[p])
                        {
                            s++;
                            m[l][s] = m[l][s] + power(p-1, x.get(k-1)) * v;
                        }
                    }

                    c[l][1] = c[l][1] + v * predictedY;
                }
            }
        }

        // Copies the lower triangle into the upper one, since only the lower one was summed.
        for(int i = 2 ; i <= mdim; i++)
        {
            for (int j = 1 ; j < i ; j++)
            {
                m[j][i] = m[i][j];
            }
        }

        //Step 2 : construct m cannonical
        int colm[] = new int[MATRIX_DIM_PLUS_1];
        int irow[] = new int[MATRIX_DIM_PLUS_1];
        int indx[] = new int[MATRIX_DIM_PLUS_1];

        int irow1 = 0;
        int icol1 = 0;

        for ( int i= 1 ; i <= mdim ; i++)
        {
            indx[i] = 0;
        }

        // Each pass takes the largest remaining entry in rows and columns not yet pivoted (indx
        // 0), swaps its row onto the diagonal and records the swap in irow and colm.
        for( int i = 1 ; i <= mdim; i++)
        {
            double xmax = 0.0;

            for(int j = 1 ; j <= mdim; j++)
            {
                if (indx[j] != 1)
                {
                    for(int k = 1 ; k <= mdim ; k++)
                    {
                        if (indx[k] == 0)
                        {
                            if( Math.abs(m[j][k]) >= xmax)
                            {
                                xmax = Math.abs(m[j][k]);
                                irow1 = j;
                                icol1 = k;
                            }
                        }
                        else if (indx[k] > 1)
                        {
                            // A column already used as a pivot more than once ends the fit with
                            // false.
                            return false;
                        }
                    }
                }
            }

            ++(indx[icol1]);

            if( irow1 != icol1)
            {
                for( int l=1 ; l <= mdim ; l++)
                {
                    double temp = m[irow1][l];
                    m[irow1][l] = m[icol1][l];
                    m[icol1][l] = temp;
                }

                for( int l=1 ; l <= 1 ; l++ )
                {
                    double temp = c[irow1][l];
                    c[irow1][l] = c[icol1][l];
                    c[icol1][l] = temp;
                }
            }

            irow[i] = irow1;
            colm[i] = icol1;

            // An exactly zero pivot, as with no samples, stops the fit with false.
            if(m[icol1][icol1] == 0.0)
            {
                return false;
            }

            // Scales the pivot row so the pivot becomes 1, then subtracts multiples of it from
            // every other row; after all passes c holds the solution.
            double pivinv = 1.0 / m[icol1][icol1] ;
            m[icol1][icol1] = 1.0;

            for ( int l = 1 ; l <= mdim ; l++)
            {
                m[icol1][l] = m[icol1][l]*pivinv;
            }

            for ( int l = 1 ; l <= 1 ; l++)
            {
                c[icol1][l] =  c[icol1][l]*pivinv;
            }

            for( int ll = 1 ; ll <= mdim ; ll++)
            {
                if (ll != icol1)
                {
                    double dum = m[ll][icol1];
                    m[ll][icol1] = 0.0;

                    for ( int l = 1 ; l <= mdim ; l++)
                    {
                        m[ll][l] = m[ll][l] - m[icol1][l]*dum;
                    }

                    for ( int l = 1 ; l <= 1 ; l++)
                    {
                        c[ll][l] =  c[ll][l] - c[icol1][l]*dum;
                    }
                }
            }
        }

        // Undoes the recorded column swaps in reverse order so the inverse left in m is back in
        // its original column order; c needs no reordering.
        for( int l=mdim ; l >= 1 ; l--)
        {
            if( irow[l] != colm[l])
            {
                for ( int k = 1; k <= mdim ; k++)
                {
                    double temp = m[k][irow[l]];
                    m[k][irow[l]] = m[k][colm[l]];
                    m[k][colm[l]] = temp;
                }
            }
        }

        //Update with method results
        int l = 1;

        for(int i = 1 ; i <= np1 ; i++)
        {
            if (check[i])
            {
                coef[i] = c[l][1];
            }

            l++;
        }

        //Update results
        for (int i = 1; i <= np1; i++)
        {
            a.add(coef[i]);
        }

        return true;
    }

    /**
     * Raises b to the power a by repeated multiplication; an a of 0 or less gives 1, which
     * supplies the constant term.
     */
    static double power(int a,double b)
    {
        double c=1;
        int d=0;

        while( d < a)
        {
            c = c * b;
            d++;
        }

        return c;
    }

    private static final int MATRIX_MAX = 9;
    private static final int MATRIX_DIM = 9;
    private static final int MATRIX_DIM_PLUS_1 = MATRIX_DIM + 1;
    private static final int MATRIX_MAX_PLUS_1 = MATRIX_MAX + 1;
}
