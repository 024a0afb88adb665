/*
 * Pairs a file URL result with an optional TinyException describing a failure.
 */
package com.evsarel.bundle.model

data class FileResponse(val fileUrl: String, val exception: TinyException?)
