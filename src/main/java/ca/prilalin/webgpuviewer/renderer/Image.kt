/*
 * Holds one bitmap of a page and turns it into what the draw code needs. That is a chain of GPU
 * textures halving in size, a uniform buffer for the corners of each draw, the rectangle the image
 * covers for a given page position and scale, and the mip level for a scale. The textures and the
 * buffer are created lazily on first use through the renderer's shared device, and are kept as
 * long as the image lives.
 */
package ca.prilalin.webgpuviewer.renderer

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.geometry.Rect
import androidx.webgpu.GPUBufferDescriptor
import androidx.webgpu.GPUColor
import androidx.webgpu.GPUExtent3D
import androidx.webgpu.GPUTexelCopyBufferLayout
import androidx.webgpu.GPUTexelCopyTextureInfo
import androidx.webgpu.GPUTexture
import androidx.webgpu.GPUTextureDescriptor
import ca.prilalin.webgpuviewer.WebGpuRenderer
import java.nio.ByteBuffer
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.roundToInt

/** One image of a page, drawn at its own pixel size at scale 1. */
class Image(private val bitmap: Bitmap, val position: Position = Position.SINGLE) {
    /**
     * LEFT and RIGHT mark the halves of a spread.
     */
    enum class Position { LEFT, RIGHT, SINGLE }

    val width = bitmap.width
    val height = bitmap.height

    /** The top-left pixel's colour, so that the fill around the image matches its background. */
    val backgroundColor = bitmap.getPixel(0, 0).let {
        // Scales each channel from 0–255 to 0–1. A pure green pixel gives r 0, g 1, b 0, a 1.
        GPUColor(Color.red(it) / 255.0, Color.green(it) / 255.0, Color.blue(it) / 255.0, Color.alpha(it) / 255.0)
    }

    /**
     * The bitmap's textures at full size and at each halving down to 1 px. Made on first draw, on
     * the renderer's shared thread.
     */
    val mipmaps: List<GPUTexture> by lazy {
        // Each step halves both sides by integer division, with a floor of 1 px. An 800 × 600
        // bitmap goes 400 × 300, 200 × 150, and so on down to 3 × 2 and then 1 × 1, for ten levels
        // in all.
        generateSequence(bitmap) {
            // The chain stops only at 1 × 1, so a 1 × 5 bitmap keeps halving its height.
            if (it.width == 1 && it.height == 1) null
            else Bitmap.createScaledBitmap(it, max(1, it.width / 2), max(1, it.height / 2), true)
        }.map(::upload).toList()
    }

    /** Where a draw of this image finds its rectangle: one buffer per image, since a frame sees only its last write. */
    internal val uniforms by lazy {
        // 16 bytes, the four corner floats that texture writes.
        WebGpuRenderer.device.createBuffer(GPUBufferDescriptor(usage = 8 or 64, size = 16))
    }

    /** The (left, top, right, bottom) that the image covers, in fractions of [dst]. */
    fun placement(dst: GPUTexture, x: Float, y: Float, scale: Float): Rect {
        // Half the drawn size as a fraction of the target. An 800 px image at scale 1 in a 400 px
        // target reaches 1 on each side of its centre.
        val halfWidth = 0.5f * scale * width / dst.width()
        val halfHeight = 0.5f * scale * height / dst.height()
        // The centre sits at 0.5 + scale·x. With x 0.25 at scale 1, that gives −0.25 to 1.75.
        return Rect(0.5f + scale * x - halfWidth, 0.5f + scale * y - halfHeight,
            0.5f + scale * x + halfWidth, 0.5f + scale * y + halfHeight)
    }

    /** The mip level whose size is closest to the image drawn at [scale]. */
    fun mipLevel(scale: Float) = log2(1f / scale).roundToInt().coerceIn(0, mipmaps.lastIndex)

    private fun upload(level: Bitmap): GPUTexture {
        val device = WebGpuRenderer.device
        val size = GPUExtent3D(level.width, level.height)
        // TextureBinding | CopyDst, RGBA8Unorm: ARGB_8888 bitmaps hold their pixels as RGBA bytes.
        val texture = device.createTexture(GPUTextureDescriptor(usage = 4 or 2, size = size, format = 22))
        // byteCount covers rowBytes × height, so the row pitch of this buffer matches the
        // bytesPerRow passed below.
        val pixels = ByteBuffer.allocateDirect(level.byteCount)
        level.copyPixelsToBuffer(pixels)
        // copyPixelsToBuffer advances the position, so rewinding makes writeTexture read from the
        // start.
        pixels.rewind()
        // Each level is a texture of its own rather than a mip level of one texture, so mipLevel
        // picks a whole texture to sample.
        device.queue().writeTexture(GPUTexelCopyTextureInfo(texture), pixels, size, GPUTexelCopyBufferLayout(bytesPerRow = level.rowBytes))
        return texture
    }
}
