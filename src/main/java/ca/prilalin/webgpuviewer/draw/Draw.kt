/*
 * Issues each draw as its own render pass, which loads the target's current contents and is
 * scissored to one rectangle, so draws layer in the order the caller encodes them. Both pipelines
 * share one shader module. Its vertex stage covers the whole target with a single triangle, and
 * the scissor limits what shows. rect fills through the fill pipeline with the blend constant as
 * the colour. texture writes the rectangle's pixel corners into a uniform buffer and samples the
 * texture across them. clippedPass rounds and clamps the rectangle and returns null when it is
 * empty, in which case both callers draw nothing.
 */
package ca.prilalin.webgpuviewer.draw

import androidx.webgpu.GPUBindGroupDescriptor
import androidx.webgpu.GPUBindGroupEntry
import androidx.webgpu.GPUBlendComponent
import androidx.webgpu.GPUBlendState
import androidx.webgpu.GPUBuffer
import androidx.webgpu.GPUColor
import androidx.webgpu.GPUColorTargetState
import androidx.webgpu.GPUCommandEncoder
import androidx.webgpu.GPUFragmentState
import androidx.webgpu.GPURenderPassColorAttachment
import androidx.webgpu.GPURenderPassDescriptor
import androidx.webgpu.GPURenderPassEncoder
import androidx.webgpu.GPURenderPipelineDescriptor
import androidx.webgpu.GPUSamplerDescriptor
import androidx.webgpu.GPUShaderModuleDescriptor
import androidx.webgpu.GPUShaderSourceWGSL
import androidx.webgpu.GPUTexture
import androidx.webgpu.GPUVertexState
import ca.prilalin.webgpuviewer.WebGpuRenderer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

// A triangle that covers the whole target; each pass clips it with its scissor rect. The fill
// writes ones that the blend multiplies by the blend constant; the image samples its texture at
// where the fragment falls in the rectangle (in pixels) that the uniform holds.
private const val SHADER = """
@vertex fn cover(@builtin(vertex_index) i: u32) -> @builtin(position) vec4f {
    let p = vec2f(f32((i << 1u) & 2u), f32(i & 2u));
    return vec4f(p * 2.0 - 1.0, 0.0, 1.0);
}

@fragment fn fill() -> @location(0) vec4f {
    return vec4f(1.0);
}

@group(0) @binding(0) var<uniform> rect: vec4f;
@group(0) @binding(1) var smp: sampler;
@group(0) @binding(2) var tex: texture_2d<f32>;

@fragment fn image(@builtin(position) pos: vec4f) -> @location(0) vec4f {
    return textureSample(tex, smp, (pos.xy - rect.xy) / (rect.zw - rect.xy));
}
"""

/** The GPU pipelines, made once on the shared device, on the render thread. */
object Draw {
    /**
     * The vertex stage maps indices 0, 1 and 2 to (0, 0), (2, 0) and (0, 2), and then into clip
     * space as (−1, −1), (3, −1) and (−1, 3). That gives one triangle that reaches past every edge
     * of the target.
     */
    private val module by lazy {
        WebGpuRenderer.device.createShaderModule(GPUShaderModuleDescriptor(shaderSourceWGSL = GPUShaderSourceWGSL(SHADER)))
    }

    // Constant × 1 + destination × 0: the blend constant replaces what is there.
    internal val fill by lazy {
        // The same component is passed for both arguments of GPUBlendState.
        val constant = GPUBlendComponent(operation = 1, srcFactor = 12, dstFactor = 1)
        pipeline("fill", GPUBlendState(constant, constant))
    }

    /**
     * No blend state, so sampled texels overwrite the target inside the scissor, alpha included.
     */
    internal val image by lazy { pipeline("image", null) }

    /**
     * One sampler, shared by every image draw.
     */
    internal val sampler by lazy { WebGpuRenderer.device.createSampler(GPUSamplerDescriptor(magFilter = 2, minFilter = 2)) }

    /**
     * No pipeline layout is given, so texture asks the image pipeline itself for its bind group
     * layout at index 0.
     */
    private fun pipeline(fragment: String, blend: GPUBlendState?) = WebGpuRenderer.device.createRenderPipeline(
        GPURenderPipelineDescriptor(
            vertex = GPUVertexState(module, "cover"),
            fragment = GPUFragmentState(module, fragment, targets = arrayOf(GPUColorTargetState(22, blend))),
        )
    )
}

/** Fills the rectangle (fractions of [dst], clipped to it) with [color], keeping what was drawn before. */
fun rect(
    draw: Draw, encoder: GPUCommandEncoder, dst: GPUTexture,
    left: Float, top: Float, right: Float, bottom: Float,
    color: GPUColor = GPUColor(0.0, 0.0, 0.0, 1.0),
) {
    // An empty rectangle, or one wholly off the target, encodes no pass at all.
    val pass = clippedPass(encoder, dst, left, top, right, bottom) ?: return
    pass.setPipeline(draw.fill)
    // The fill shader outputs ones, so with the fill pipeline's blend the constant decides the
    // colour.
    pass.setBlendConstant(color)
    // Three vertices make the covering triangle, and the scissor clips it to the rectangle.
    pass.draw(3)
    // WebGPU requires this pass to end before the next pass begins on the same encoder.
    pass.end()
}

/**
 * Draws [texture] stretched over the rectangle (fractions of [dst], which may reach outside it),
 * keeping what was drawn before. [uniforms] is the drawn image's own 16-byte buffer.
 */
fun texture(
    draw: Draw, encoder: GPUCommandEncoder, dst: GPUTexture, texture: GPUTexture, uniforms: GPUBuffer,
    left: Float, top: Float, right: Float, bottom: Float,
) {
    val pass = clippedPass(encoder, dst, left, top, right, bottom) ?: return
    val device = WebGpuRenderer.device
    // Four little-endian floats, 16 bytes, matching the shader's vec4f uniform and the size of the
    // image's buffer.
    val corners = ByteBuffer.allocateDirect(16).order(ByteOrder.LITTLE_ENDIAN)
    // The corners are in pixels and left unclamped, so an image reaching past the target still
    // maps its texture correctly. For example, 800 px wide at scale 1 with x 0.25 gives −100 to
    // 700 in a 400 px target.
    floatArrayOf(left * dst.width(), top * dst.height(), right * dst.width(), bottom * dst.height()).forEach { corners.putFloat(it) }
    // Rewinds so that writeBuffer reads from the first float.
    corners.rewind()
    // This write goes on the queue ahead of the command buffer that this encoder has not yet
    // submitted.
    device.queue().writeBuffer(uniforms, 0, corners)
    // Builds a new bind group and texture view on every draw, joining this image's buffer, the
    // shared sampler and the chosen mip level.
    val group = device.createBindGroup(
        GPUBindGroupDescriptor(
            layout = draw.image.getBindGroupLayout(0),
            entries = arrayOf(
                GPUBindGroupEntry(0, buffer = uniforms),
                GPUBindGroupEntry(1, sampler = draw.sampler),
                GPUBindGroupEntry(2, textureView = texture.createView()),
            ),
        )
    )
    pass.setPipeline(draw.image)
    pass.setBindGroup(0, group)
    pass.draw(3)
    pass.end()
}

/** A pass that loads what is there, scissored to the rectangle within [dst]; null when none of it shows. */
private fun clippedPass(
    encoder: GPUCommandEncoder, dst: GPUTexture,
    left: Float, top: Float, right: Float, bottom: Float,
): GPURenderPassEncoder? {
    // Rounds, then clamps to the target. The spread test's 112.5 rounds to 113, and a rectangle
    // wholly outside the target clamps to zero width or height.
    val x0 = (left * dst.width()).roundToInt().coerceIn(0, dst.width())
    val y0 = (top * dst.height()).roundToInt().coerceIn(0, dst.height())
    val x1 = (right * dst.width()).roundToInt().coerceIn(0, dst.width())
    val y1 = (bottom * dst.height()).roundToInt().coerceIn(0, dst.height())
    // Callers skip drawing on null, so no empty pass is encoded.
    if (x1 <= x0 || y1 <= y0) return null
    // Takes a fresh view of dst for each pass. The load keeps the output of earlier passes instead
    // of clearing it.
    val pass = encoder.beginRenderPass(
        GPURenderPassDescriptor(
            colorAttachments = arrayOf(GPURenderPassColorAttachment(view = dst.createView(), loadOp = 1, storeOp = 1))
        )
    )
    // The scissor takes x, y, width and height in pixels, which is why the far edges are turned
    // into sizes.
    pass.setScissorRect(x0, y0, x1 - x0, y1 - y0)
    return pass
}
