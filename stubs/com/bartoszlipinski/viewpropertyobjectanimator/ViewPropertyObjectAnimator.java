/* Stand-in for ViewPropertyObjectAnimator (com.bartoszlipinski), which FloatingSearchView needs and no registry serves, written for this project: one ObjectAnimator of a view's properties. */
package com.bartoszlipinski.viewpropertyobjectanimator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.util.Property;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class ViewPropertyObjectAnimator {
    private final View view;
    private final List<PropertyValuesHolder> values = new ArrayList<>();
    private final List<Animator.AnimatorListener> listeners = new ArrayList<>();
    private long duration = -1;
    private Interpolator interpolator;

    private ViewPropertyObjectAnimator(View view) {
        this.view = view;
    }

    public static ViewPropertyObjectAnimator animate(View view) {
        return new ViewPropertyObjectAnimator(view);
    }

    public ViewPropertyObjectAnimator alpha(float value) {
        return to(View.ALPHA, value);
    }

    public ViewPropertyObjectAnimator rotation(float value) {
        return to(View.ROTATION, value);
    }

    public ViewPropertyObjectAnimator scaleX(float value) {
        return to(View.SCALE_X, value);
    }

    public ViewPropertyObjectAnimator scaleY(float value) {
        return to(View.SCALE_Y, value);
    }

    public ViewPropertyObjectAnimator translationX(float value) {
        return to(View.TRANSLATION_X, value);
    }

    public ViewPropertyObjectAnimator translationXBy(float value) {
        return to(View.TRANSLATION_X, view.getTranslationX() + value);
    }

    public ViewPropertyObjectAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewPropertyObjectAnimator setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public ViewPropertyObjectAnimator addListener(Animator.AnimatorListener listener) {
        listeners.add(listener);
        return this;
    }

    public ObjectAnimator get() {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, values.toArray(new PropertyValuesHolder[0]));
        if (duration >= 0) animator.setDuration(duration);
        if (interpolator != null) animator.setInterpolator(interpolator);
        for (Animator.AnimatorListener listener : listeners) animator.addListener(listener);
        return animator;
    }

    private ViewPropertyObjectAnimator to(Property<View, Float> property, float value) {
        values.add(PropertyValuesHolder.ofFloat(property, value));
        return this;
    }
}
