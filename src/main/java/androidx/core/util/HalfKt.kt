/*
 * Each function passes its arguments unchanged to one platform constructor or cast and returns the
 * result, so the object holds no state and needs no call order.
 */
package androidx.core.util

import android.content.ClipData
import android.graphics.ImageDecoder
import android.graphics.Insets
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowInsetsAnimation
import android.view.animation.Interpolator

/** Static helpers that wrap platform API calls so callers avoid direct references to newer classes. */
object `HalfKt$$ExternalSyntheticApiModelOutline0` {
    /**
     * Because every overload is named m, an argument statically typed as TextPaint or ContentInfo
     * resolves to its more specific overload, not this Any? one.
     */
    @JvmStatic
    fun m(
      value: Any?
    ): ImageDecoder.OnHeaderDecodedListener? {
      // A null value casts to null; a non-null value that is not this listener throws
      // ClassCastException.
      return value as ImageDecoder.OnHeaderDecodedListener?
    }

    @JvmStatic
    fun m(paint: TextPaint?): PrecomputedText.Params.Builder {
      return PrecomputedText.Params.Builder(paint)
    }

    @JvmStatic
    fun m(clip: ClipData?, source: Int): ContentInfo.Builder {
      return ContentInfo.Builder(clip, source)
    }

    @JvmStatic
    fun m(contentInfo: ContentInfo?): ContentInfo.Builder {
      return ContentInfo.Builder(contentInfo)
    }

    @JvmStatic
    fun m(
      lowerBound: Insets?,
      upperBound: Insets?,
    ): WindowInsetsAnimation.Bounds {
      return WindowInsetsAnimation.Bounds(lowerBound, upperBound)
    }

    @JvmStatic
    fun m(
      typeMask: Int,
      interpolator: Interpolator?,
      durationMillis: Long,
    ): WindowInsetsAnimation {
      // Arguments keep the constructor's order: type mask, interpolator, then duration in
      // milliseconds.
      return WindowInsetsAnimation(typeMask, interpolator, durationMillis)
    }

    @JvmStatic
    fun m() {}

    @JvmStatic
    fun `m$1`(
    ) {
    }
}
