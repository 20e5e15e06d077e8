/*
 * Marks every slot of an id array as holding no texture.
 */
package com.mitaro.beyondscreenshot.glsl

object TextureUtils {
    fun setNoTexture(textureIds: IntArray) {
        textureIds.fill(OpenGlUtils.NO_TEXTURE)
    }
}
