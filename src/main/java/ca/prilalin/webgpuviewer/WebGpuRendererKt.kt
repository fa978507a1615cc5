/*
 * Defines device callbacks that turn uncaptured WebGPU errors and device loss into thrown
 * exceptions, used by the shared device.
 */
@file:JvmName("WebGpuRendererKt")

package ca.prilalin.webgpuviewer

import androidx.webgpu.DeviceLostCallback
import androidx.webgpu.DeviceLostException
import androidx.webgpu.UncapturedErrorCallback
import androidx.webgpu.WebGpuRuntimeException

internal val defaultUncapturedErrorCallback =
    UncapturedErrorCallback { _, type, message ->
        throw WebGpuRuntimeException.create(type, message)
    }

internal val defaultDeviceLostCallback = DeviceLostCallback {
        device, reason, message ->
    throw DeviceLostException(device, reason, message)
}
