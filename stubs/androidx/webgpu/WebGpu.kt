// Stand-in for the androidx.webgpu library (no registry reached here serves it) and for the GPU
// behind it: only the members this project calls, spelled as its callers spell them. It does no GPU
// work. Texture and buffer writes keep their bytes, and each submitted command buffer is recorded
// on the queue as readable lines, so a run can read what a frame drew.
package androidx.webgpu

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.Executor

data class GPUColor(val r: Double, val g: Double, val b: Double, val a: Double)

class GPUExtent3D(val width: Int, val height: Int = 1)

class GPUInstanceDescriptor

class GPURequestAdapterOptions(val powerPreference: Int)

class GPUSurfaceSourceAndroidNativeWindow(val window: Long)

class GPUSurfaceDescriptor(val surfaceSourceAndroidNativeWindow: GPUSurfaceSourceAndroidNativeWindow)

class GPUSurfaceConfiguration(val device: GPUDevice, val width: Int, val height: Int, val format: Int, val usage: Int)

fun interface DeviceLostCallback {
    fun onDeviceLost(device: GPUDevice, reason: Int, message: String)
}

fun interface UncapturedErrorCallback {
    fun onUncapturedError(device: GPUDevice, type: Int, message: String)
}

class GPUDeviceDescriptor(
    val deviceLostCallbackExecutor: Executor,
    val deviceLostCallback: DeviceLostCallback,
    val uncapturedErrorCallbackExecutor: Executor,
    val uncapturedErrorCallback: UncapturedErrorCallback,
)

open class WebGpuRuntimeException(val type: Int, message: String) : RuntimeException(message) {
    companion object {
        fun create(type: Int, message: String) = WebGpuRuntimeException(type, message)
    }
}

class DeviceLostException(val device: GPUDevice, val reason: Int, message: String) : RuntimeException(message)

object GPU {
    fun createInstance(descriptor: GPUInstanceDescriptor) = GPUInstance()
}

class GPUInstance {
    fun createSurface(descriptor: GPUSurfaceDescriptor) = GPUSurface()

    suspend fun requestAdapter(options: GPURequestAdapterOptions) = GPUAdapter()
}

class GPUAdapter {
    // The stand-in device has no errors to report, so its callbacks are never called.
    suspend fun requestDevice(descriptor: GPUDeviceDescriptor) = GPUDevice()
}

class GPUSurface {
    private var texture: GPUTexture? = null

    fun configure(configuration: GPUSurfaceConfiguration) {
        texture = GPUTexture(configuration.width, configuration.height)
    }

    fun getCurrentTexture() = GPUSurfaceTexture(checkNotNull(texture) { "surface not configured or closed" })

    /**
     * This does nothing here, whereas in WebGPU it shows the surface's current texture on screen.
     */
    fun present() {}

    fun close() {
        texture = null
    }
}

class GPUSurfaceTexture(val texture: GPUTexture)

class GPUTextureDescriptor(val usage: Int, val size: GPUExtent3D, val format: Int)

class GPUTexture(private val width: Int, private val height: Int) {
    var bytes = ByteArray(0)

    fun width() = width

    fun height() = height

    fun createView() = GPUTextureView(this)
}

class GPUTextureView(val texture: GPUTexture)

class GPUBufferDescriptor(val usage: Int, val size: Long)

class GPUBuffer(size: Long) {
    val bytes = ByteArray(size.toInt())
}

class GPUSamplerDescriptor(val magFilter: Int, val minFilter: Int)

class GPUSampler

class GPUShaderSourceWGSL(val code: String)

class GPUShaderModuleDescriptor(val shaderSourceWGSL: GPUShaderSourceWGSL)

class GPUShaderModule(val code: String)

class GPUVertexState(val module: GPUShaderModule, val entryPoint: String)

class GPUBlendComponent(val operation: Int, val srcFactor: Int, val dstFactor: Int)

class GPUBlendState(val color: GPUBlendComponent, val alpha: GPUBlendComponent)

class GPUColorTargetState(val format: Int, val blend: GPUBlendState? = null)

class GPUFragmentState(val module: GPUShaderModule, val entryPoint: String, val targets: Array<GPUColorTargetState>)

class GPURenderPipelineDescriptor(val vertex: GPUVertexState, val fragment: GPUFragmentState)

class GPURenderPipeline(val descriptor: GPURenderPipelineDescriptor) {
    /**
     * This returns a new, empty layout for any index, without checking the index against the
     * pipeline as WebGPU does.
     */
    fun getBindGroupLayout(index: Int) = GPUBindGroupLayout()
}

class GPUBindGroupLayout

class GPUBindGroupEntry(
    val binding: Int,
    val buffer: GPUBuffer? = null,
    val sampler: GPUSampler? = null,
    val textureView: GPUTextureView? = null,
)

class GPUBindGroupDescriptor(val layout: GPUBindGroupLayout, val entries: Array<GPUBindGroupEntry>)

class GPUBindGroup(val descriptor: GPUBindGroupDescriptor)

class GPUTexelCopyTextureInfo(val texture: GPUTexture)

class GPUTexelCopyBufferLayout(val bytesPerRow: Int)

class GPUDevice {
    private val queue = GPUQueue()

    fun queue() = queue

    fun createCommandEncoder() = GPUCommandEncoder()

    fun createShaderModule(descriptor: GPUShaderModuleDescriptor) = GPUShaderModule(descriptor.shaderSourceWGSL.code)

    fun createRenderPipeline(descriptor: GPURenderPipelineDescriptor): GPURenderPipeline {
        val code = descriptor.fragment.module.code
        // This checks only that both entry-point names appear as functions in the fragment
        // module's source text, whereas WebGPU compiles and validates the shaders and the whole
        // pipeline.
        require("fn ${descriptor.vertex.entryPoint}(" in code && "fn ${descriptor.fragment.entryPoint}(" in code) {
            "entry point missing from the shader module"
        }
        return GPURenderPipeline(descriptor)
    }

    fun createBindGroup(descriptor: GPUBindGroupDescriptor) = GPUBindGroup(descriptor)

    fun createSampler(descriptor: GPUSamplerDescriptor) = GPUSampler()

    fun createTexture(descriptor: GPUTextureDescriptor) = GPUTexture(descriptor.size.width, descriptor.size.height)

    fun createBuffer(descriptor: GPUBufferDescriptor) = GPUBuffer(descriptor.size)
}

class GPUQueue {
    /** One entry per submitted command buffer: the lines that it recorded, read at submit. */
    val submitted: MutableList<List<String>> = Collections.synchronizedList(mutableListOf())

    /**
     * The texture's whole contents are replaced with bytesPerRow times height bytes, read from
     * data's position; the write width is ignored and there is no origin, whereas WebGPU copies
     * into a region of the texture.
     */
    fun writeTexture(destination: GPUTexelCopyTextureInfo, data: ByteBuffer, writeSize: GPUExtent3D, dataLayout: GPUTexelCopyBufferLayout) {
        val bytes = ByteArray(dataLayout.bytesPerRow * writeSize.height)
        data.duplicate().get(bytes)
        destination.texture.bytes = bytes
    }

    fun writeBuffer(buffer: GPUBuffer, bufferOffset: Long, data: ByteBuffer) {
        data.duplicate().get(buffer.bytes, bufferOffset.toInt(), data.remaining())
    }

    // Lines are read here, so a draw shows what its buffer holds when the frame runs, as on a GPU.
    fun submit(commands: Array<GPUCommandBuffer>) {
        commands.forEach { buffer -> submitted += buffer.lines.map { it() } }
    }
}

class GPUCommandBuffer(val lines: List<() -> String>)

class GPURenderPassColorAttachment(
    val view: GPUTextureView,
    val clearValue: GPUColor = GPUColor(0.0, 0.0, 0.0, 0.0),
    val loadOp: Int,
    val storeOp: Int,
)

class GPURenderPassDescriptor(val colorAttachments: Array<GPURenderPassColorAttachment>)

class GPUCommandEncoder {
    private val lines = mutableListOf<() -> String>()

    fun beginRenderPass(descriptor: GPURenderPassDescriptor): GPURenderPassEncoder {
        // Only one color attachment is accepted here, since single() throws otherwise, whereas
        // WebGPU allows several.
        val attachment = descriptor.colorAttachments.single()
        val load = if (attachment.loadOp == 2) "clear ${attachment.clearValue}" else "load"
        lines += { "pass $load" }
        return GPURenderPassEncoder(lines)
    }

    fun finish() = GPUCommandBuffer(lines.toList())
}

class GPURenderPassEncoder(private val lines: MutableList<() -> String>) {
    fun setPipeline(pipeline: GPURenderPipeline) {
        lines += { "pipeline ${pipeline.descriptor.fragment.entryPoint}" }
    }

    fun setScissorRect(x: Int, y: Int, width: Int, height: Int) {
        lines += { "scissor $x $y $width $height" }
    }

    fun setBlendConstant(color: GPUColor) {
        lines += { "blend $color" }
    }

    fun setBindGroup(groupIndex: Int, group: GPUBindGroup) {
        lines += {
            group.descriptor.entries.mapNotNull { entry ->
                entry.textureView?.texture?.let { "texture ${it.width()}x${it.height()}" }
                    ?: entry.buffer?.let { buffer ->
                        val floats = ByteBuffer.wrap(buffer.bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
                        "buffer " + FloatArray(floats.remaining()) { floats[it] }.joinToString(" ")
                    }
            }.joinToString(", ", "bind $groupIndex: ")
        }
    }

    fun draw(vertexCount: Int) {
        lines += { "draw $vertexCount" }
    }

    /**
     * This records nothing and leaves the pass open, whereas in WebGPU it closes the pass, which
     * must happen before the encoder's finish().
     */
    fun end() {}
}
