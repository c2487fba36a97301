// Stand-in for the RootEncoder streaming library (no registry serves it); see README.
package com.pedro.common

enum class VideoCodec { H264 }
