package com.mivorio.dev455392.app938495;

/**
 * Attribute arrays of the project's custom views, as declared in res/values/attrs_view.xml.
 */
public class ViewAttrs {

    static class Styleable {
        // [0] flags (aspectMode), [1] heightRatio, [2] parentId, [3] widthRatio
        static int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
