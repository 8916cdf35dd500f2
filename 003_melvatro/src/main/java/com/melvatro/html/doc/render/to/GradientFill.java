/*
 * Holds two FillRegion values and two RgbColor values in public mutable fields, all four set
 * together by the constructor.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.html.doc.RgbColor;

public class GradientFill {
    public FillRegion first, second;
    public RgbColor firstBox, secondBox;

    public GradientFill(FillRegion first, FillRegion second, RgbColor firstBox, RgbColor secondBox) {
        this.first = first;
        this.second = second;
        this.firstBox = firstBox;
        this.secondBox = secondBox;
    }
}
