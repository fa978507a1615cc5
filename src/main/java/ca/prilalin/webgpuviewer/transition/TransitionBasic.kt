/*
 * Finds where each textured image of a page lands on a target texture and fills rectangles behind
 * those images; placeImages computes placements for a callback, which drawBackground uses to
 * record fills into the encoder.
 */
package ca.prilalin.webgpuviewer.transition

import androidx.compose.ui.geometry.Rect
import androidx.webgpu.GPUCommandEncoder
import androidx.webgpu.GPUTexture

import ca.prilalin.webgpuviewer.draw.Draw
import ca.prilalin.webgpuviewer.draw.rect
import ca.prilalin.webgpuviewer.renderer.Image
import ca.prilalin.webgpuviewer.viewer.ImagePage

/** Calls [block] with each image of [page] that has textures, and the placement it is drawn at on [dst]. */
fun placeImages(dst: GPUTexture, page: ImagePage, block: (Image, Rect) -> Unit) {
    val renderImages = if (page.images.size == 1) listOf(page.image) else page.images

    // Null images and images without mipmaps are skipped, so block may run zero times.
    renderImages.forEach { image ->
        if (image == null || image.mipmaps.isEmpty()) return@forEach

        // Example: a LEFT image 800 wide on a 1600-wide target adds -0.5*800/1600 = -0.25 to
        // page.x.
        val imgOffsetX = when (image.position) {
            Image.Position.LEFT -> -0.5f * image.width / dst.width()
            Image.Position.RIGHT -> 0.5f * image.width / dst.width()
            Image.Position.SINGLE -> 0.0f
        }

        block(image, image.placement(
            dst = dst,
            x = page.x + imgOffsetX,
            y = page.y,
            scale = page.scale))
    }
}

fun drawBackground(
    encoder: GPUCommandEncoder, dst: GPUTexture,
    page: ImagePage, offsetX: Float, offsetY: Float) {

    // Only horizontal edges are used: SINGLE images fill 0 to 1, side images their own span,
    // always one unit tall from offsetY.
    placeImages(dst, page) { image, (left, _, right, _) ->
        // background color to match image background
        rect(
            Draw,
            encoder,
            dst,
            offsetX + if (image.position == Image.Position.SINGLE) 0.0f else left,
            offsetY,
            offsetX + if (image.position == Image.Position.SINGLE) 1.0f else right,
            offsetY + 1.0f,
            color = image.backgroundColor)
    }
}
