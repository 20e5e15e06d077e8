/*
 * Compiles a vertex and fragment shader into one GL program and draws a texture through it. The
 * constructor creates, links and looks up attribute and uniform locations, so it needs a current
 * GL context. switchTo makes the program current and must be called before draw, because draw sets
 * the sampler uniform and the attributes without selecting the program itself. draw binds the two
 * vertex buffers and the texture, then renders four vertices as a triangle strip.
 */
package com.mitaro.beyondscreenshot.glsl

import android.opengl.GLES20

import java.nio.FloatBuffer

/**
 * Draws one texture over a 4-vertex triangle strip, blending it over what is already drawn.
 */
class GLSLProgramNormal {

    private val programId: Int
    private val attribPosition: Int
    private val attribTextureCoordinate: Int
    private val uniformTexture: Int

    init {
        programId = GLES20.glCreateProgram()
        GLES20.glAttachShader(programId, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(programId, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        // Attribute and uniform locations can only be queried after linking, so the lookups below
        // must follow this call.
        GLES20.glLinkProgram(programId)

        attribPosition = GLES20.glGetAttribLocation(programId, "position")
        attribTextureCoordinate = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate")
        uniformTexture = GLES20.glGetUniformLocation(programId, "inputImageTexture")
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    fun switchTo() {
        GLES20.glUseProgram(programId)
    }

    fun draw(textureId: Int, vertexBuffer: FloatBuffer, textureCoordBuffer: FloatBuffer) {
        if (textureId == OpenGlUtils.NO_TEXTURE) {
            return
        }

        GLES20.glEnable(GLES20.GL_BLEND)
        // The source colour is added in full and what is already drawn is scaled by one minus
        // source alpha, which suits colours already multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // glVertexAttribPointer reads from the buffer's current position, so both buffers are
        // rewound first.
        vertexBuffer.position(0)
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        GLES20.glEnableVertexAttribArray(attribPosition)
        textureCoordBuffer.position(0)
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer)
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(uniformTexture, 0)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        GLES20.glDisableVertexAttribArray(attribPosition)
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    companion object {
        private const val VERTEX_SHADER = """
attribute vec4 position;
attribute vec4 inputTextureCoordinate;
varying vec2 textureCoordinate;
void main() {
    gl_Position = position;
    textureCoordinate = inputTextureCoordinate.xy;
}"""

        private const val FRAGMENT_SHADER = """
precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
void main() {
    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
}"""
    }
}
