// Stand-in for the gifimageview library (not served here): an ImageView that shows the GIF given
// to setBytes and, after startAnimation(), plays its frames.
package com.felipecsl.gifimageview.library

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class GifImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    private var movie: Movie? = null
    private var animating = false
    private var started = 0L

    fun setBytes(bytes: ByteArray?) {
        if (bytes == null) return
        setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        // Frames here come from android.graphics.Movie and are drawn in onDraw, unlike the
        // library, whose own GIF decoder and thread produce them.
        movie = try { Movie.decodeByteArray(bytes, 0, bytes.size) } catch (e: Throwable) { null }
        invalidate()
    }

    fun startAnimation() {
        animating = true
        started = SystemClock.uptimeMillis()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val frames = movie
        if (!animating || frames == null || frames.duration() <= 0) return super.onDraw(canvas)
        frames.setTime(((SystemClock.uptimeMillis() - started) % frames.duration()).toInt())
        frames.draw(canvas, 0f, 0f)
        postInvalidateOnAnimation()
    }
}
