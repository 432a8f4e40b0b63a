/*
 * Reads the current value of a view's scale, rotation, alpha or translation property by name, so
 * that an animation can start from the view's present state.
 */
package de.bralefen.svibe;

import android.view.View;

public class AnimationUtils {
    public static float getPropertyValue(View object, String propertyName) {

        // Names are compared exactly and are case-sensitive, and a null name throws a
        // NullPointerException.
        if( propertyName.equals("scaleX")){
            return object.getScaleX();
        }
        else if( propertyName.equals("scaleY")) {
            return object.getScaleY();
        }
        else if( propertyName.equals("rotationX")) {
            return object.getRotationX();
        }
        else if( propertyName.equals("rotationY")) {
            return object.getRotationY();
        }
        else if( propertyName.equals("rotation")) {
            return object.getRotation();
        }
        else if( propertyName.equals("alpha")) {
            return object.getAlpha();
        }
        else if( propertyName.equals("translationX")) {
            return object.getTranslationX();
        }
        else if( propertyName.equals("translationY")) {
            return object.getTranslationY();
        }

        // Any other name, including a misspelled one, falls through to 0, so an animation of that
        // name starts from 0.
        return 0.0f;
    }
}
