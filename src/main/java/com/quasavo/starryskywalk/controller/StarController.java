/*
 * Reads two raw text resources of whitespace-separated degree values and turns every value into
 * radians, then registers the results with the StarWalkGL scene. Each row of the star file becomes
 * one GLTextureDisplay placed at its direction, and each row of the line file becomes one
 * GLLineDisplay polyline. read does the parsing for both files, while register reorders each row's
 * values into the {declination, right ascension} order that the display classes take.
 */
package com.quasavo.starryskywalk.controller;

import android.content.Context;

import com.quasavo.starryskywalk.R;
import com.quasavo.starryskywalk.StarWalkGL;
import com.quasavo.starryskywalk.display.GLLineDisplay;
import com.quasavo.starryskywalk.display.GLTextureDisplay;
import com.quasavo.starryskywalk.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/****************************************************************
*	恒星・星座線制御クラス
 ***************************************************************/
public class StarController {

    public StarController() {
    }

    /****************************************************************
    *	StarWalkへ恒星(R.raw.stars)と星座線(R.raw.constellation_lines)を登録
    ****************************************************************/
    public void register(Context context, StarWalkGL starWalkGL) {
        // 一行に一つの恒星: 赤経 赤緯(度)
        for (double[] star : read(context, R.raw.stars)) {
            GLTextureDisplay display = new GLTextureDisplay();
            display.setResourceId(R.drawable.ic_star);
            // Rows hold {RA, Dec}, so the indices are swapped for updateRadian(declination,
            // rightAscension). Any values after the second are ignored.
            display.updateRadian(star[1], star[0]);
            starWalkGL.registerTexture(display);
        }
        // 一行に一本の折れ線: 赤経 赤緯 赤経 赤緯 ...(度)
        for (double[] line : read(context, R.raw.constellation_lines)) {
            // Integer division drops an unpaired last value: a row of 5 values gives 2 points.
            double[][] points = new double[line.length / 2][];
            for (int i = 0; i < points.length; i++) {
                // 赤緯, 赤経の順
                points[i] = new double[]{line[i * 2 + 1], line[i * 2]};
            }
            starWalkGL.registerLine(new GLLineDisplay(points));
        }
    }

    /**
     * 各行の数値をラジアンにして返す
     */
    private List<double[]> read(Context context, int rawId) {
        List<double[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(rawId), "US-ASCII"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first keeps leading spaces from giving an empty first token. Each line
                // must hold only numbers: a blank line still yields one empty token, and
                // parseDouble then throws NumberFormatException, which is not caught here.
                String[] values = line.trim().split("\\s+");
                double[] row = new double[values.length];
                for (int i = 0; i < values.length; i++) {
                    row[i] = Math.toRadians(Double.parseDouble(values[i]));
                }
                rows.add(row);
            }
        } catch (IOException e) {
            Logger.e(e);
        }
        return rows;
    }
}
