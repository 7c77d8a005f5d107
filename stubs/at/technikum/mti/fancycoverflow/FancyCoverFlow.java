/*
 * Stand-in for FancyCoverFlow, which no registry here serves: a small working cover flow on
 * Android's Gallery. Items away from the centre are scaled down towards unselectedScale, faded
 * towards unselectedSaturation (as alpha) and turned by up to maxRotation degrees; the stand-in
 * draws no reflection.
 */
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {
    private final Camera mCamera = new Camera();
    private float mUnselectedSaturation = 1f;
    private float mUnselectedScale = 1f;
    private float mScaleDownGravity = 0.5f;
    private int mMaxRotation = 0;

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    public void setUnselectedSaturation(float saturation) {
        mUnselectedSaturation = saturation;
    }

    public void setUnselectedScale(float scale) {
        mUnselectedScale = scale;
    }

    public void setMaxRotation(int degrees) {
        mMaxRotation = degrees;
    }

    public void setScaleDownGravity(float gravity) {
        mScaleDownGravity = gravity;
    }

    /** The stand-in draws no reflection. */
    public void setReflectionEnabled(boolean enabled) {
    }

    /** The stand-in draws no reflection. */
    public void setReflectionRatio(float ratio) {
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        float centre = getWidth() / 2f;
        float childCentre = child.getLeft() + child.getWidth() / 2f;
        float effect = centre == 0 ? 0 : Math.min(1f, Math.abs(childCentre - centre) / centre);
        float scale = 1f - (1f - mUnselectedScale) * effect;
        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        t.setAlpha(1f - (1f - mUnselectedSaturation) * effect);
        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.rotateY(Math.signum(centre - childCentre) * mMaxRotation * effect);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() * mScaleDownGravity);
        matrix.postScale(scale, scale);
        matrix.postTranslate(child.getWidth() / 2f, child.getHeight() * mScaleDownGravity);
        return true;
    }
}
