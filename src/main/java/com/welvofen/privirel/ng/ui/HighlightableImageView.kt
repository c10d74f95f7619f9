/*
 * Image view that, when highlighted, draws its image through drawMatrix and then a rounded stroke
 * border around the view bounds. The border is red unless setHighlightBorderColor changes it. The
 * margin and stroke sizes are read from dimension resources when the view is constructed.
 */
package com.welvofen.privirel.ng.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet

import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView

import com.welvofen.privirel.tv.R

class HighlightableImageView : AppCompatImageView {

    private var isHighlighted = false

    private val borderPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.RED
    }

    private var drawMatrix: Matrix = Matrix()

    private val widthIncrease: Float
    private val strokeMinWidth: Float
    private val strokeMaxWidth: Float

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context, attrs, 0) {
        widthIncrease =
            context.resources.getDimension(R.dimen.episode_highlight_margin)
        strokeMinWidth =
            context.resources.getDimension(R.dimen.episode_highlight_border_narrow)
        strokeMaxWidth =
            context.resources.getDimension(R.dimen.episode_highlight_border_wide)
    }

    fun setHighlightBorderColor(@ColorInt color: Int) {
        borderPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        } else if (!isHighlighted) {
            super.onDraw(canvas)
            return
        }

        // A stroke is centred on its path, so pushing each edge out by half the width puts the
        // stroke's inner edge on the view bounds. For example, a width of 4 gives an offset of 2
        // and a rectangle from -2 to width+2.
        val borderOffset = borderPaint.strokeWidth / 2

        // save and restore bracket the concat, so the matrix does not affect drawing after this
        // view.
        canvas.save()
        canvas.concat(drawMatrix)
        super.onDraw(canvas)

        canvas.drawRoundRect(
            -borderOffset,
            -borderOffset,
            (width + borderOffset).toFloat(),
            (height + borderOffset).toFloat(),
            strokeMinWidth,
            strokeMinWidth,
            borderPaint
        )

        canvas.restore()
    }
}
