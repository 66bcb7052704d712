/*
 * Equalizer wizard values: a device name and a profile variant id.
 */
package com.ralnotra.music.ui.screens.equalizer.wizard

data class DeviceModel(val name: String)
data class EQProfileVariant(val id: String)
