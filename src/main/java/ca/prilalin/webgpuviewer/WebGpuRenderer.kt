/*
 * Draws frames with WebGPU onto an Android Surface. All renderers share one instance, adapter and
 * device, built once in the companion's static initializer, and one single-thread dispatcher. init
 * must come first: it stores the caller's scope and size, then, blocking on the render thread,
 * wraps the Surface and configures it with the shared device. Each render call queues a frame on
 * that thread that clears the texture, lets the caller record into the same encoder, then submits
 * and presents. cleanup closes the surface on the same thread, so frames run one at a time in the
 * order they reach the executor.
 */
package ca.prilalin.webgpuviewer

import android.view.Surface

import androidx.webgpu.GPU
import androidx.webgpu.GPUAdapter
import androidx.webgpu.GPUColor
import androidx.webgpu.GPUCommandEncoder
import androidx.webgpu.GPUDevice
import androidx.webgpu.GPUDeviceDescriptor
import androidx.webgpu.GPUInstance
import androidx.webgpu.GPUInstanceDescriptor
import androidx.webgpu.GPURenderPassColorAttachment
import androidx.webgpu.GPURenderPassDescriptor
import androidx.webgpu.GPURequestAdapterOptions
import androidx.webgpu.GPUSurface
import androidx.webgpu.GPUSurfaceConfiguration
import androidx.webgpu.GPUSurfaceDescriptor
import androidx.webgpu.GPUSurfaceSourceAndroidNativeWindow
import androidx.webgpu.GPUTexture
import androidx.webgpu.helper.Util
import androidx.webgpu.helper.WebGpuUtils

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class WebGpuRenderer {
    /**
     * Null before init and after cleanup; each frame reads it and draws nothing while it is null.
     */
    @Volatile private var surface: GPUSurface? = null

    /**
     * Recorded by init only; assigning these later does not reconfigure the surface.
     */
    var width: Int = 0
    var height: Int = 0

    /**
     * Until init sets this, render launches nothing because of the safe call.
     */
    private var scope: CoroutineScope? = null

    @Synchronized
    fun init(
        scope: CoroutineScope,
        surface: Surface,
        width: Int,
        height: Int
    ) {
        this.scope = scope
        this.width = width
        this.height = height

        // The caller waits here until the surface is configured, so a render issued right after
        // init finds it set.
        runBlocking(dispatcher) {
            val windowHdl = Util.windowFromSurface(surface)

            val gpuSurface = instance.createSurface(
                GPUSurfaceDescriptor(
                    surfaceSourceAndroidNativeWindow = GPUSurfaceSourceAndroidNativeWindow(windowHdl)
                )
            )

            gpuSurface.configure(
                GPUSurfaceConfiguration(
                    device = device,
                    width = width,
                    height = height,
                    format = 22,
                    usage = 16
                )
            )

            this@WebGpuRenderer.surface = gpuSurface
        }
    }

    fun render(fn: (GPUCommandEncoder, GPUTexture) -> Unit) {
        scope?.launch(dispatcher) {
            // Read on the render thread, so it reflects every init or cleanup queued before this
            // frame.
            val gpuSurface = surface ?: return@launch
            val texture = gpuSurface.getCurrentTexture().texture
            val encoder = device.createCommandEncoder()
            val view = texture.createView()

            // Empty render pass that clears the current texture
            val pass = encoder.beginRenderPass(
                GPURenderPassDescriptor(
                    colorAttachments = arrayOf(
                        GPURenderPassColorAttachment(
                            view = view,
                            clearValue = GPUColor(0.0, 0.0, 0.0, 0.0),
                            loadOp = 2,
                            storeOp = 1
                        )
                    )
                )
            )
            // The pass is ended before fn runs, so fn can open its own passes on the encoder and
            // draw over the cleared texture.
            pass.end()

            fn(encoder, texture)

            // Finishing after fn puts the clear and the caller's commands into one buffer that is
            // submitted once.
            val commandBuffer = encoder.finish()
            device.queue().submit(arrayOf(commandBuffer))

            gpuSurface.present()
        }
    }

    fun cleanup() {
        // Queued on the render thread, so frames already queued finish first and later ones see
        // null.
        runBlocking(dispatcher) {
            surface?.close()
            surface = null
        }
    }

    companion object {
        /**
         * One named thread serves every renderer, so all GPU work is serialized.
         */
        val dispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
            Thread(r, "WebGPU-Render-Thread")
        }.asCoroutineDispatcher()

        lateinit var instance: GPUInstance
        lateinit var adapter: GPUAdapter
        lateinit var device: GPUDevice

        // Shared WebGPU instance, adapter and device, created once for all renderers
        init {
            // Runs on whichever thread first initializes the class, blocking until the device
            // exists; the inline executors run callbacks on the calling thread.
            runBlocking {
                WebGpuUtils.initLibrary()
                instance = GPU.createInstance(GPUInstanceDescriptor())
                adapter = instance.requestAdapter(
                    GPURequestAdapterOptions(1)
                )
                device = adapter.requestDevice(
                    GPUDeviceDescriptor(
                        deviceLostCallbackExecutor = { it.run() },
                        deviceLostCallback = defaultDeviceLostCallback,
                        uncapturedErrorCallbackExecutor = { it.run() },
                        uncapturedErrorCallback = defaultUncapturedErrorCallback
                    )
                )
            }
        }
    }
}
