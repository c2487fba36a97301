// Stand-in for the RootEncoder streaming library (no registry serves it); see README.
package com.pedro.encoder.utils.gl

/** Where an overlay sits in the video. */
enum class TranslateTo { TOP }
