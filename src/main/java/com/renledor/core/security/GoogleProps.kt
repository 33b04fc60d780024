package com.renledor.core.security

/**
 * SALT is one shared mutable array, so a write to its bytes is seen by every reader.
 */
object   GoogleProps {
    // Placeholder salt; supply the real value at build time
    val SALT = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
}
