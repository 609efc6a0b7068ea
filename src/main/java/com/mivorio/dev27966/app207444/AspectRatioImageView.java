package com.mivorio.dev27966.app207444;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that can scale up or down to fill available space while maintaining the aspect ratio of the image.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Bit 1 of the adjust attribute sets adjustWidth and bit 2 sets adjustHeight, so a value of 3
     * sets both and an unset attribute clears both.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * These scale the reference view's size. With both at 1.0, the reference lookup in onMeasure
     * is skipped even when an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * -1 means no reference view was given.
     */
    private final int referenceViewId;

    /**
     * Constructs an instance with no default style.
     *
     * @param context The context containing the current theme.
     * @param attrs   The attribute set containing the initial XML attribute values.
     */
    public AspectRatioImageView( final Context context, final AttributeSet attrs )
    {
        this ( context, attrs, 0 );
    }

    /**
     * Constructs an instance. The {@code adjustWidth} and {@code adjustHeight} fields are set from the flag bits of the adjust attribute
     * ({@code false} when it is not set). They are used in {@link #onMeasure(int, int)} to adjust the {@code ImageView}'s desired
     * dimension values by using the image's width/height ratio to ensure the aspect ratio of the image is maintained.
     *
     * @param context      The context containing the current theme.
     * @param attrs        The attribute set containing the initial XML attribute values.
     * @param defStyleAttr The default style to apply to this view. If 0 (zero), no style is applied.
     */
    public AspectRatioImageView( final Context context, final AttributeSet attrs, final int defStyleAttr )
    {
        super ( context, attrs, defStyleAttr );
        TypedArray aspectRatioTypedArray = context.obtainStyledAttributes ( attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0 );
        adjustWidth = ( aspectRatioTypedArray.getInt ( R.styleable.AspectRatioImageView_adjust, 0 ) & 1 ) == 1;
        adjustHeight = ( aspectRatioTypedArray.getInt ( R.styleable.AspectRatioImageView_adjust, 0 ) & 2 ) == 2;
        referenceViewId = aspectRatioTypedArray.getResourceId ( R.styleable.AspectRatioImageView_referenceView, -1 );
        widthRatio = aspectRatioTypedArray.getFloat ( R.styleable.AspectRatioImageView_widthRatio, 1.0f );
        heightRatio = aspectRatioTypedArray.getFloat ( R.styleable.AspectRatioImageView_heightRatio, 1.0f );
        // All values are read before recycling, because the array must not be used after this
        // call.
        aspectRatioTypedArray.recycle ();
    }

    /**
     * Adjusts desired width and/or height to maintain width/height ratio of the {@code ImageView}'s drawable, based on the values
     * of {@code adjustWidth} and {@code adjustHeight}.
     *
     * @param widthMeasureSpec  The currently suggested width.
     * @param heightMeasureSpec The currently suggested height.
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        final int widthMode = MeasureSpec.getMode ( widthMeasureSpec );
        final int heightMode = MeasureSpec.getMode ( heightMeasureSpec );
        final int desiredWidth = MeasureSpec.getSize ( widthMeasureSpec );
        final int desiredHeight = MeasureSpec.getSize ( heightMeasureSpec );
        final int paddingLeftRight = getPaddingLeft () + getPaddingRight ();
        final int paddingTopBottom = getPaddingTop () + getPaddingBottom ();
        // Available space excludes padding, and padding is added back to every computed size
        // below.
        double availableWidth = MeasureSpec.getSize ( widthMeasureSpec ) - paddingLeftRight;
        double availableHeight = MeasureSpec.getSize ( heightMeasureSpec ) - paddingTopBottom;

        if ( referenceViewId != -1 && ( widthRatio != 1.0 || heightRatio != 1.0 ) )
        {
            // Navigate up the view hierarchy to find the reference view. First, get the parent
            ViewParent parentView = getParent ();

            // Loop until either the reference view is found (in which case the loop will exit on the break statement) or there
            // is no more to the navigation and the loop exits on a parent that is not a view (null or the window root).
            while ( parentView instanceof View )
            {
                // Check if the current parent view is the reference view
                if ( ( ( View )parentView ).getId () == referenceViewId )
                {
                    // Current parent view is the reference view, so break out of the loop
                    ViewGroup.LayoutParams refViewLayoutParams = ( ( View )parentView ).getLayoutParams ();

                    if ( refViewLayoutParams != null )
                    {
                        // A fixed layout size wins. For MATCH_PARENT, WRAP_CONTENT or 0, the last
                        // measured size is used, which can still be 0 before the reference view's
                        // first layout pass.
                        double refViewWidth = refViewLayoutParams.width > 0 ? refViewLayoutParams.width : ( ( View )parentView ).getMeasuredWidth ();
                        double refViewHeight = refViewLayoutParams.height > 0 ? refViewLayoutParams.height : ( ( View )parentView ).getMeasuredHeight ();
                        // Example: reference width 400, ratio 0.5 and padding 20 give 180.
                        double refAvailableWidth = refViewWidth * widthRatio - paddingLeftRight;
                        double refAvailableHeight;

                        if ( refViewLayoutParams.height > 0 )
                        {
                            refAvailableHeight = refViewHeight * heightRatio - paddingTopBottom;
                        }
                        else
                        {
                            refAvailableHeight = refViewHeight * heightRatio - paddingTopBottom;
                        }

                        // The reference only ever shrinks the space offered by the spec.
                        // Non-positive results are ignored.
                        if ( refAvailableWidth > 0 && availableWidth > refAvailableWidth )
                        {
                            availableWidth = refAvailableWidth;
                        }

                        if ( refAvailableHeight > 0 && availableHeight > refAvailableHeight )
                        {
                            availableHeight = refAvailableHeight;
                        }
                    }
                    // The search stops at the nearest ancestor with a matching id, whether or not
                    // it has layout params.
                    break;
                }
                // Current parent view is not the reference view so get its parent and continue navigating up the hierarchy
                parentView = ( ( View )parentView ).getParent ();
            }
        }

        Drawable d = getDrawable ();

        if ( d != null )
        {
            if ( adjustWidth && adjustHeight )
            {
                double intrinsicWidth = d.getIntrinsicWidth ();
                double intrinsicHeight = d.getIntrinsicHeight ();

                // Drawables without an intrinsic size, such as a plain colour, report -1 here.
                if ( intrinsicWidth > 0 && intrinsicHeight > 0 )
                {
                    // The scale from intrinsic size to available space.
                    double widthScale = availableWidth / intrinsicWidth;
                    double heightScale = availableHeight / intrinsicHeight;

                    // Use the smaller ratio so the image will fit vertically and horizontally
                    double newRatio = Math.min ( Math.abs ( widthScale ), Math.abs ( heightScale ) );

                    // Example: 300x300 available and a 100x50 image give scales 3 and 6. The
                    // minimum, 3, yields 300x150 plus padding. Adding 0.5 before the cast rounds
                    // to the nearest pixel.
                    int newWidth = ( int )( ( newRatio * intrinsicWidth ) + 0.5 ) + paddingLeftRight;
                    int newHeight = ( int )( ( newRatio * intrinsicHeight ) + 0.5 ) + paddingTopBottom;

                    // EXACTLY makes super use the computed size regardless of the parent's
                    // original mode.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec ( newWidth, MeasureSpec.EXACTLY );
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec ( newHeight, MeasureSpec.EXACTLY );

                    super.onMeasure ( widthMeasureSpec, heightMeasureSpec );
                }
                else
                {
                    // Intrinsic size returned by drawable is not valid, so adjusting won't work; just use the
                    // original specifications.
                    super.onMeasure ( widthMeasureSpec, heightMeasureSpec );
                }
            }
            else if ( adjustWidth )
            {
                double intrinsicWidth = d.getIntrinsicWidth ();

                if ( intrinsicWidth > 0 )
                {
                    // The width stays as specified and only the height is derived. Example: a
                    // 100x50 image with 300 available width gives height 150.
                    double newHeight = d.getIntrinsicHeight () * availableWidth / intrinsicWidth;
                    int newHeightInt = ( int )( newHeight + 0.5 ) + paddingTopBottom;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec ( newHeightInt, MeasureSpec.EXACTLY );

                    super.onMeasure ( widthMeasureSpec, heightMeasureSpec );
                }
                else
                {
                    // Intrinsic size returned by drawable is not valid, so adjusting won't work; just use the
                    // original specifications.
                    super.onMeasure ( widthMeasureSpec, heightMeasureSpec );
                }
            }
            else if ( adjustHeight )
            {
                double intrinsicHeight = d.getIntrinsicHeight ();

                if ( intrinsicHeight > 0 )
                {
                    // The height stays as specified and only the width is derived. Example: a
                    // 100x50 image with 150 available height gives width 300.
                    double newWidth = d.getIntrinsicWidth () * availableHeight / intrinsicHeight;
                    int newWidthInt = ( int )( newWidth + 0.5 ) + paddingLeftRight;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec ( newWidthInt, MeasureSpec.EXACTLY );

                    super.onMeasure ( widthMeasureSpec, heightMeasureSpec );
                }
                else
                {
                    // Intrinsic size returned by drawable is not valid, so adjusting won't work; just use the
                    // original specifications.
                    super.onMeasure ( widthMeasureSpec, heightMeasureSpec );
                }
            }
            else
            {
                super.onMeasure ( widthMeasureSpec, heightMeasureSpec );
            }
        }
        else
        {
            // No drawable, so there is nothing to adjust
            super.onMeasure ( widthMeasureSpec, heightMeasureSpec );
        }
    }
}
