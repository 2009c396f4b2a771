/*
 * Records a finger-drawn signature as one Path of quadratic curves and draws it with a round black
 * stroke. Touch events extend the path, vide tracks whether anything has been drawn, and effacer
 * resets both. png crops to the path's bounds, scales down and encodes the result on a white
 * background.
 */
package com.velrenex.vento.inventaire

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/** Surface de signature tactile. Capture le tracé en chemin Bézier et l'exporte en PNG rogné. */
class SignatureView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val densite = resources.displayMetrics.density
    private val trait = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 3.5f * densite
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val chemin = Path()
    private var dernierX = 0f
    private var dernierY = 0f

    /** Vrai tant que rien n'a été tracé. */
    var vide = true
        private set

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(chemin, trait)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the stroke; this is released on
                // ACTION_UP.
                parent?.requestDisallowInterceptTouchEvent(true)
                chemin.moveTo(e.x, e.y)
                dernierX = e.x; dernierY = e.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Tracé lissé par quadratiques entre les points historiques (anti-saccades).
                for (i in 0 until e.historySize) ligne(e.getHistoricalX(i), e.getHistoricalY(i))
                ligne(e.x, e.y)
                vide = false
            }
            MotionEvent.ACTION_UP -> {
                // Un simple point (tap sans glissé) : on le fixe comme point.
                if (dernierX == e.x && dernierY == e.y) chemin.lineTo(e.x + 0.5f, e.y + 0.5f)
                else chemin.lineTo(e.x, e.y)
                vide = false
                parent?.requestDisallowInterceptTouchEvent(false)
                performClick()
            }
            else -> return false
        }
        invalidate()
        return true
    }

    override fun performClick() = super.performClick()

    private fun ligne(x: Float, y: Float) {
        // The previous point is the control point and the midpoint is the end, so the curves join
        // smoothly; from (0, 0) to (10, 4) the curve ends at (5, 2) and (10, 4) is stored.
        chemin.quadTo(dernierX, dernierY, (x + dernierX) / 2f, (y + dernierY) / 2f)
        dernierX = x; dernierY = y
    }

    fun effacer() {
        chemin.reset()
        vide = true
        invalidate()
    }

    /** Exporte la signature rognée en PNG (fond blanc), mise à l'échelle dans [largeurMax]. */
    fun png(largeurMax: Int = 600): ByteArray? {
        // Returns null when nothing has been drawn or the view has not been laid out.
        if (vide || width <= 0 || height <= 0) return null
        val limites = RectF()
        chemin.computeBounds(limites, true)
        // The margin is 8 dp plus the stroke width so the stroke's edges survive the crop; at
        // density 2 that is 16 + 7 = 23 px, then clamped to the view.
        val marge = 8f * densite + trait.strokeWidth
        limites.set(
            (limites.left - marge).coerceAtLeast(0f),
            (limites.top - marge).coerceAtLeast(0f),
            (limites.right + marge).coerceAtMost(width.toFloat()),
            (limites.bottom + marge).coerceAtMost(height.toFloat()),
        )
        if (limites.width() < 1f || limites.height() < 1f) return null

        // Only shrinks: a 900 px wide crop with largeurMax 600 gives ratio 0.667 and a 600 px
        // bitmap, while a 400 px crop keeps ratio 1.
        val ratio = minOf(1f, largeurMax / limites.width())
        val bmp = Bitmap.createBitmap(
            (limites.width() * ratio).roundToInt().coerceAtLeast(1),
            (limites.height() * ratio).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        c.scale(ratio, ratio)
        // Applied after scale, so the shift is in path units and the crop's corner lands at the
        // bitmap origin.
        c.translate(-limites.left, -limites.top)
        c.drawPath(chemin, trait)
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value is ignored.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        // The pixels are no longer needed once they are encoded into out.
        bmp.recycle()
        return out.toByteArray()
    }
}
