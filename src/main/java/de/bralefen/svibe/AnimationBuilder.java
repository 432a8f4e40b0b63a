/*
 * Builds and runs groups of property animations on views through static calls. Callers open a
 * group, set its duration and completion handler, queue animations, then commit. The groups live
 * on a static stack shared by all callers, so every setting and animation applies to the innermost
 * open group. Commit plays that group's animations together as one AnimatorSet and pops it from
 * the stack.
 */
package de.bralefen.svibe;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class AnimationBuilder {

    /**
     * Used as a stack: the last element is the current group, so nested beginGrouping/commit pairs
     * run innermost first.
     */
    static List<AnimationGroup> groups = new ArrayList<AnimationBuilder.AnimationGroup>();


    public static void beginGrouping() {
        groups.add(new AnimationGroup());
    }

    /**
     * Calling commit with no open group creates an empty group through currentAnimationGroup,
     * starts it with nothing in it, and removes it again.
     */
    public static void commit() {
        AnimationGroup g = currentAnimationGroup();
        g.performAnimations();
        // AnimationGroup does not override equals, so this removes exactly the group that was just
        // performed.
        groups.remove(currentAnimationGroup());
    }

    public static void setDuration(long duration) {
        currentAnimationGroup().duration = duration;
    }

    public static void setCompletionHandler(CompletionHandler handler) {
        currentAnimationGroup().completionHandler = handler;
    }

    public static void animate(View targetObject, String property, float sourceValue, float targetValue) {
        AnimationDefinition definition = new AnimationDefinition();
        definition.destValue = targetValue;
        definition.propertyName = property;
        definition.targetObject = targetObject;
        definition.sourceValue = sourceValue;
        currentAnimationGroup().addAnimationDefinition(definition);
    }

    /**
     * The start value is read from the view's current state, so the animation continues from where
     * the view is now. Property names that AnimationUtils does not handle start from 0.
     */
    public static void animate(View targetObject, String property, float targetValue) {

        float sourceValue = AnimationUtils.getPropertyValue(targetObject,property);
        animate(targetObject,property,sourceValue,targetValue);

    }

    /**
     * Creates a group on demand, so setDuration, setCompletionHandler and animate work even
     * without a prior beginGrouping.
     */
    public static AnimationGroup currentAnimationGroup() {
        if( groups.size() == 0 ) {
            beginGrouping();
        }
        return groups.get(groups.size() - 1);
    }

    interface CompletionHandler{
        void onCompletion();
    }

    static class AnimationGroup {
        private Interpolator interpolater;
        private long duration;
        private List<AnimationDefinition> animations;
        CompletionHandler completionHandler;



        public AnimationGroup() {
            super();
            interpolater = new AccelerateDecelerateInterpolator();
            // Default duration in milliseconds, used when setDuration is not called before commit.
            duration=300;
            animations = new ArrayList<AnimationDefinition>();
        }
        public void performAnimations() {

            AnimatorSet set = new AnimatorSet();

            for (AnimationDefinition definition : animations) {
                // Each play call leaves its animator with no ordering relative to the others, so
                // all animations in the group start at the same moment.
                set.play(definition.buildAnimation());
            }

            // An AnimatorSet duration overrides the duration of every child animator, so the whole
            // group shares one duration.
            set.setDuration(this.duration);
            set.setInterpolator(interpolater);

            if( this.completionHandler != null ) {
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                     // Android also calls onAnimationEnd after a cancel, so the handler runs
                     // whether the group finishes or is cancelled.
                     completionHandler.onCompletion();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            set.start();
        }
        public void addAnimationDefinition(AnimationDefinition d) {
            this.animations.add(d);
        }
    }

    static class AnimationDefinition {
        private View targetObject;
        private String propertyName;
        private float sourceValue;
        private float destValue;

        boolean noSourceValueSet = true;

        public View getTargetObject() {
            return targetObject;
        }

        public void setTargetObject(View targetObject) {
            this.targetObject = targetObject;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public void setPropertyName(String propertyName) {
            this.propertyName = propertyName;
        }

        public float getSourceValue() {
            return sourceValue;
        }

        public void setSourceValue(float sourceValue) {
            noSourceValueSet=false;
            this.sourceValue = sourceValue;
        }

        public float getDestValue() {
            return destValue;
        }

        public void setDestValue(float destValue) {
            this.destValue = destValue;
        }

        public ObjectAnimator buildAnimation() {
            // ObjectAnimator finds the setter by the property name on the view; for example
            // "alpha" drives setAlpha from sourceValue to destValue.
            return ObjectAnimator.ofFloat(targetObject, propertyName, sourceValue, destValue);
        }
    }
}
